// Stand-in for Minecraft's net.minecraft.server.level.GenerationChunkHolder (one chunk's generation progress); not the game's code.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.CrashReport;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

/**
 * Keeps one future per status. A step runs once: the first caller for a status "bumps" the
 * started work to it and completes its future; later callers get that future.
 */
public abstract class GenerationChunkHolder {
    public static final ChunkResult<ChunkAccess> UNLOADED_CHUNK = ChunkResult.error("Unloaded chunk");
    public static final CompletableFuture<ChunkResult<ChunkAccess>> UNLOADED_CHUNK_FUTURE = CompletableFuture.completedFuture(UNLOADED_CHUNK);

    protected final ChunkPos pos;
    private volatile ChunkStatus highestAllowedStatus = ChunkStatus.FULL;
    private final AtomicReference<ChunkStatus> startedWork = new AtomicReference<>();
    private final AtomicReferenceArray<CompletableFuture<ChunkResult<ChunkAccess>>> futures =
            new AtomicReferenceArray<>(ChunkStatus.maxIndex() + 1);
    private volatile ChunkAccess latestChunk;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The chunk at the furthest status reached so far; null before anything ran. */
    public ChunkAccess getLatestChunk() {
        return latestChunk;
    }

    /** The chunk if it reached the status; null otherwise. */
    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        CompletableFuture<ChunkResult<ChunkAccess>> future = futures.get(status.getIndex());
        return future == null || !future.isDone() ? null : future.join().orElse(null);
    }

    /** Generates up to the status through the map; a run that stops short leaves the future failed. */
    public CompletableFuture<ChunkResult<ChunkAccess>> scheduleChunkGenerationTask(ChunkStatus status, ChunkMap map) {
        if (isStatusDisallowed(status)) return UNLOADED_CHUNK_FUTURE;
        CompletableFuture<ChunkResult<ChunkAccess>> future = getOrCreateFuture(status);
        if (!future.isDone()) {
            map.generate(this, status);
            if (!future.isDone()) failAndClearPendingFuturesBetween(null, status);
        }
        return future;
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> applyStep(ChunkStep step, GeneratingChunkMap map,
            StaticCache2D<GenerationChunkHolder> cache) {
        if (isStatusDisallowed(step.targetStatus())) return UNLOADED_CHUNK_FUTURE;
        if (!acquireStatusBump(step.targetStatus())) return getOrCreateFuture(step.targetStatus());
        return map.applyStep(this, step, cache).handle((chunk, failure) -> {
            if (failure != null) {
                BlockableEventLoop.relayDelayCrash(CrashReport.forThrowable(failure, "Exception chunk generation/loading"));
                return ChunkResult.<ChunkAccess>error(String.valueOf(failure));
            }
            completeFuture(step.targetStatus(), chunk);
            return ChunkResult.of(chunk);
        });
    }

    /** Stops all generation: pending futures fail and no status is allowed any more. */
    protected void unload() {
        highestAllowedStatus = null;
        failAndClearPendingFuturesBetween(null, ChunkStatus.FULL);
    }

    private boolean isStatusDisallowed(ChunkStatus status) {
        ChunkStatus allowed = highestAllowedStatus;
        return allowed == null || status.isAfter(allowed);
    }

    private boolean acquireStatusBump(ChunkStatus status) {
        ChunkStatus parent = status == ChunkStatus.EMPTY ? null : status.getParent();
        ChunkStatus previous = startedWork.compareAndExchange(parent, status);
        if (previous == parent) return true;
        if (previous != null && !status.isAfter(previous)) return false;
        throw new IllegalStateException("Unexpected last startedWork status: " + previous + " while trying to start: " + status);
    }

    private CompletableFuture<ChunkResult<ChunkAccess>> getOrCreateFuture(ChunkStatus status) {
        int index = status.getIndex();
        CompletableFuture<ChunkResult<ChunkAccess>> existing = futures.get(index);
        if (existing != null) return existing;
        CompletableFuture<ChunkResult<ChunkAccess>> created = new CompletableFuture<>();
        return futures.compareAndSet(index, null, created) ? created : futures.get(index);
    }

    private void completeFuture(ChunkStatus status, ChunkAccess chunk) {
        latestChunk = chunk;
        ChunkResult<ChunkAccess> result = ChunkResult.of(chunk);
        int index = status.getIndex();
        if (!futures.compareAndSet(index, null, CompletableFuture.completedFuture(result))) futures.get(index).complete(result);
    }

    /** Fails the futures after {@code from} (all when null) up to {@code to}, and forgets them. */
    private void failAndClearPendingFuturesBetween(ChunkStatus from, ChunkStatus to) {
        int start = from == null ? 0 : from.getIndex() + 1;
        for (int index = start; index <= to.getIndex(); index++) {
            CompletableFuture<ChunkResult<ChunkAccess>> future = futures.getAndSet(index, null);
            if (future != null) future.complete(UNLOADED_CHUNK);
        }
    }
}
