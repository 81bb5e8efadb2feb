// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (a level seen by world code); not the game's code.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor extends LevelReader, LevelWriter {
    MinecraftServer getServer();
}
