// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatusTasks (the generation stages' work); not the game's code.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }

    static CompletableFuture<ChunkAccess> passThrough(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** Places structure starts when the server's worldgen settings generate structures. */
    static CompletableFuture<ChunkAccess> generateStructureStarts(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ServerLevel level = context.level();
        if (level.getServer().getWorldGenSettings().options().generateStructures()) {
            context.generator().createStructures(level.registryAccess(), level.getChunkSource().getGeneratorState(),
                    level.structureManager(), chunk, context.structureManager(), level.dimension());
        }
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateBiomes(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(context.generator().getBiomeSource(),
                context.level().getChunkSource().randomState().sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateNoise(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ServerLevel level = context.level();
        // Noise gets an empty blender and the level's own structure manager, whereas the game
        // builds a region around the chunk here and passes a blender and structure manager made
        // from it.
        return context.generator().fillFromNoise(Blender.empty(), level.getChunkSource().randomState(),
                level.structureManager(), chunk);
    }

    /** Places the structures' pieces and the biomes' features, seeing neighbouring chunks through a region. */
    static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ServerLevel level = context.level();
        WorldGenRegion region = new WorldGenRegion(level, cache, step, chunk);
        // Heightmaps are not primed before decoration here, unlike the game, which primes them
        // first.
        context.generator().applyBiomeDecoration(region, chunk, level.structureManager().forWorldGenRegion(region));
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> full(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk instanceof ProtoChunk proto ? new LevelChunk(context.level(), proto) : chunk);
    }
}
