// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (where and how a feature is placed); not the game's code.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record FeaturePlaceContext<FC extends FeatureConfiguration>(Optional<ConfiguredFeature<?, ?>> topFeature, WorldGenLevel level,
        ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin, FC config) {
}
