// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (the noise terrain generator, much simplified); not the game's code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Terrain is the default block up to a surface that follows the climate's continentalness (sea level
 * +- 24 blocks), with the default fluid above it up to sea level.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(i, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** The top terrain block's Y, kept inside the generator's and the level's range. */
    private int surface(int x, int z, LevelHeightAccessor height, RandomState random) {
        NoiseGeneratorSettings values = settings.value();
        long continentalness = random.sampler().sample(x >> 2, 0, z >> 2).continentalness();
        int top = values.seaLevel() + Math.round(continentalness * 24 / 10000.0F);
        int low = Math.max(height.getMinY(), values.noiseSettings().minY());
        int high = Math.min(height.getMaxY(), values.noiseSettings().minY() + values.noiseSettings().height() - 1);
        return Math.max(low, Math.min(top, high));
    }

    private BlockState stateAt(int y, int surface) {
        NoiseGeneratorSettings values = settings.value();
        if (y <= surface) return values.defaultBlock();
        return y < values.seaLevel() ? values.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    /**
     * The fill runs synchronously and ignores the blender and structure manager. The game fills on
     * a background executor, shapes terrain around structures and updates the worldgen heightmaps
     * as it goes.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Math.max(settings.value().seaLevel() - 1, 0);
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                int surface = surface(x, z, chunk, random);
                for (int y = chunk.getMinY(); y <= Math.min(Math.max(surface, top), chunk.getMaxY()); y++) {
                    BlockState state = stateAt(y, surface);
                    if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        int surface = surface(x, z, height, random);
        BlockState[] column = new BlockState[height.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = stateAt(height.getMinY() + i, surface);
        return new NoiseColumn(height.getMinY(), column);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        int surface = surface(x, z, height, random);
        for (int y = Math.max(surface, settings.value().seaLevel() - 1); y >= height.getMinY(); y--)
            if (type.isOpaque().test(stateAt(y, surface))) return y + 1;
        return height.getMinY();
    }
}
