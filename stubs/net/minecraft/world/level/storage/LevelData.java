// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData (a level's basic data); not the game's code.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

public interface LevelData {
    RespawnData getRespawnData();

    long getGameTime();

    boolean isHardcore();

    Difficulty getDifficulty();

    boolean isDifficultyLocked();

    /** Where players spawn: a block position in a dimension, with the facing they get. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
    }
}
