// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (the saved data of one level); not the game's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.DataResult;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Each kind is read on first use from {@code <folder>/<namespace>/<path>.dat}, a compressed tag
 * {@code {data: ..., DataVersion: n}}, and written back by {@link #saveAndJoin} when dirty.
 */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    /** The stored data of this kind, or null when there is none yet. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        T cached = (T) cache.get(type);
        // A missing file is checked on disk again at every call, where Minecraft caches the
        // absence after the first look.
        if (cached != null || !Files.isRegularFile(file(type))) {
            return cached;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file(type), NbtAccounter.create(104_857_600L));
            // The stored DataVersion is ignored and the type's data fixer never runs, unlike
            // Minecraft, which upgrades old data first; a bad or unreadable file throws here,
            // where Minecraft logs the error and returns null.
            T loaded = type.codec().parse(NbtOps.INSTANCE, root.getCompoundOrEmpty("data"))
                    .getOrThrow(message -> new IOException("Bad saved data " + type.id() + ": " + message));
            cache.put(type, loaded);
            return loaded;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) {
                return;
            }
            DataResult<Tag> encoded = ((SavedDataType<SavedData>) type).codec().encodeStart(NbtOps.INSTANCE, data);
            CompoundTag root = new CompoundTag();
            root.put("data", encoded.getOrThrow());
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            try {
                Path target = file(type);
                Files.createDirectories(target.getParent());
                Path part = target.resolveSibling(target.getFileName() + ".part");
                NbtIo.writeCompressed(root, part);
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                data.setDirty(false);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
    }
}
