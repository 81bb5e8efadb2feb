// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature (a feature with where it goes); not the game's code.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * In one chunk out of {@code rarity}, one spot at a random x and z of the chunk: on the surface, or at
 * a random height in {@code minY..maxY} (clamped to the level).
 */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, int rarity, int minY, int maxY, boolean surface) {
    /** Places at the spot worked out from {@code origin}, the chunk's lowest corner. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(level, generator, random, origin, false);
    }

    /** As {@link #place}, but only where the biome at the spot lists this feature. */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(level, generator, random, origin, true);
    }

    private boolean placeWithContext(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, boolean biomeCheck) {
        if (random.nextInt(rarity) != 0) return false;
        int x = origin.getX() + random.nextInt(16);
        int z = origin.getZ() + random.nextInt(16);
        int low = Math.max(minY, level.getMinY());
        int high = Math.min(maxY, level.getMaxY());
        int y = surface ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) : high < low ? low : low + random.nextInt(high - low + 1);
        if (!surface && high < low) return false;
        BlockPos pos = new BlockPos(x, y, z);
        if (biomeCheck && generator.getBiomeGenerationSettings(level.getBiome(pos)).features().stream()
                .noneMatch(step -> step.stream().anyMatch(holder -> holder.value() == this)))
            return false;
        return feature.value().place(level, generator, random, pos);
    }
}
