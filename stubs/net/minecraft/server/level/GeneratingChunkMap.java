// Stand-in for Minecraft's net.minecraft.server.level.GeneratingChunkMap (runs generation steps); not the game's code.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

public interface GeneratingChunkMap {
    CompletableFuture<ChunkAccess> applyStep(GenerationChunkHolder chunk, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache);
}
