// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem (a dimension's type and generator); not the game's code.
package net.minecraft.world.level.dimension;

public final class LevelStem {
}
