// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource (the folder of saves); not the game's code.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
    private LevelStorageSource() {
    }

    /** One save folder: the main level at its root, the others in their own folders. */
    public static class LevelStorageAccess {
        private final Path levelDirectory;

        /** Creates the folder if needed; paths are given under its real path (no symbolic links). */
        public LevelStorageAccess(Path levelDirectory) throws IOException {
            this.levelDirectory = Files.createDirectories(levelDirectory).toRealPath();
        }

        public String getLevelId() {
            return levelDirectory.getFileName().toString();
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id());
        }

        /** The overworld at the root, the nether in DIM-1, the end in DIM1, others in dimensions/namespace/path. */
        public Path getDimensionPath(ResourceKey<Level> dimension) {
            if (dimension == Level.OVERWORLD) {
                return levelDirectory;
            }
            if (dimension == Level.NETHER) {
                return levelDirectory.resolve("DIM-1");
            }
            if (dimension == Level.END) {
                return levelDirectory.resolve("DIM1");
            }
            return levelDirectory.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                    .resolve(dimension.identifier().getPath());
        }
    }
}
