// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions (the level stems of a world); not the game's code.
package net.minecraft.world.level.levelgen;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
}
