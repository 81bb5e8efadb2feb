// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DebugLevelSource (every block laid out in a grid); not the game's code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Each registered block's default state at y 70, one every second block along x and z from the origin. */
public class DebugLevelSource extends ChunkGenerator {
    /** No fields: the plains biome comes from the biome registry of the {@link RegistryOps}. */
    public static final MapCodec<DebugLevelSource> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<DebugLevelSource> decode(DynamicOps<T> ops, Map<String, T> input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "The debug generator needs registry access");
            return registryOps.<Biome>getter(Registries.BIOME).flatMap(biomes -> biomes.get(Biomes.PLAINS))
                    .map(plains -> DataResult.success(new DebugLevelSource(plains)))
                    .orElseGet(() -> DataResult.error(() -> "Missing element " + Biomes.PLAINS));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(DebugLevelSource input, DynamicOps<T> ops, Map<String, T> fields) {
            return DataResult.success(fields);
        }
    };

    public DebugLevelSource(Holder<Biome> plains) {
        super(new FixedBiomeSource(plains));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // Only each block's default state is placed here, and during the noise step. The game's
        // debug generator lays out every state of every block, plus a barrier floor at y 60,
        // during feature placement.
        List<Block> blocks = BuiltInRegistries.BLOCK.listElements().map(Holder::value).toList();
        int side = (int) Math.ceil(Math.sqrt(blocks.size()));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                if (x < 0 || z < 0 || x % 2 != 1 || z % 2 != 1) continue;
                int index = (x / 2) * side + z / 2;
                if (x / 2 < side && z / 2 < side && index < blocks.size())
                    chunk.setBlockState(pos.set(x, 70, z), blocks.get(index).defaultBlockState());
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        return new NoiseColumn(0, new BlockState[0]);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return 0;
    }
}
