// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage (the player files of a save); not the game's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

/** {@code <uuid>.dat} per player, the previous file kept as {@code <uuid>.dat_old}. */
public class PlayerDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerDataStorage.class);

    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir;
    }

    public void save(Player player) {
        try {
            TagValueOutput output = TagValueOutput.createWithContext(new ProblemReporter.Collector(),
                    player.registryAccess());
            player.saveWithoutId(output);
            Files.createDirectories(playerDir);
            String id = player.getUUID().toString();
            Path temp = Files.createTempFile(playerDir, id + "-", ".dat");
            NbtIo.writeCompressed(output.buildResult(), temp);
            Path file = playerDir.resolve(id + ".dat");
            if (Files.exists(file)) {
                Files.copy(file, playerDir.resolve(id + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception failure) {
            LOGGER.warn("Failed to save player data for {}", player.getUUID(), failure);
        }
    }

    /** The player's saved tag, from the backup when the main file cannot be read; empty for a new player. */
    public Optional<CompoundTag> load(NameAndId player) {
        for (String suffix : new String[] {".dat", ".dat_old"}) {
            Path file = playerDir.resolve(player.id() + suffix);
            if (Files.isRegularFile(file)) {
                try {
                    // The tag comes back as stored: unlike Minecraft, no data fixer upgrades it by
                    // its DataVersion first.
                    return Optional.of(NbtIo.readCompressed(file, NbtAccounter.create(104_857_600L)));
                } catch (IOException failure) {
                    LOGGER.warn("Failed to load player data for {}", player.name(), failure);
                }
            }
        }
        return Optional.empty();
    }
}
