// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput (saved values written to NBT); not the game's code.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * Writes only top-level ints, floats, int arrays and codec values; Minecraft's TagValueOutput also
 * writes strings, child objects and lists.
 */
public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output = new CompoundTag();

    private TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops) {
        this.reporter = reporter;
        this.ops = ops;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, registries.createSerializationContext(NbtOps.INSTANCE));
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        try {
            output.put(key, codec.encodeStart(ops, value).getOrThrow());
        } catch (RuntimeException failure) {
            reporter.report(() -> "Failed to encode " + key + ": " + failure.getMessage());
        }
    }

    @Override
    public void putInt(String key, int value) {
        output.putInt(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        output.putFloat(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        output.putIntArray(key, value);
    }

    public CompoundTag buildResult() {
        return output;
    }
}
