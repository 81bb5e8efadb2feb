// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel (the level seen by generation); not the game's code.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();
}
