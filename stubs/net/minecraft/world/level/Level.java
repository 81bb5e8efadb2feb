// Stand-in for Minecraft's net.minecraft.world.level.Level; not the game's code.
package net.minecraft.world.level;

public abstract class Level {
}
