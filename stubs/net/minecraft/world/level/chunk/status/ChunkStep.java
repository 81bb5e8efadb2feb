// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStep (one generation stage and its task); not the game's code.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

public record ChunkStep(ChunkStatus targetStatus, ChunkStatusTask task) {
    /** Runs the task unless the chunk already reached the status, then marks it as reached. */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        if (chunk.getPersistedStatus().isOrAfter(targetStatus)) return CompletableFuture.completedFuture(chunk);
        return task.doWork(context, this, cache, chunk).thenApply(result -> {
            if (result instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(targetStatus))
                proto.setPersistedStatus(targetStatus);
            return result;
        });
    }
}
