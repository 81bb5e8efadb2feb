// Stand-in for Minecraft's net.minecraft.world.level.GameType (game mode); not the game's code.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
