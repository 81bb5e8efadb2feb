// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings (a biome's placed features); not the game's code.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** One feature list per decoration step, placed in order. */
public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
}
