// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (a dimension's fixed traits); not the game's code.
package net.minecraft.world.level.dimension;

/** Heights are in blocks; the build range is minY .. minY + height - 1. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, double coordinateScale, int minY, int height) {
}
