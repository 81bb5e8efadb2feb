/*
 * Takes over each chunk generation step in levels that the runtime adapter tracks for generation
 * failure, provided the level's map is a ManagedChunkMap; all other holders run the original step
 * unchanged. A step that throws is either reported through generationFailed or, when its root
 * cause is an Error, relayed as a delayed crash. Once a level is faulted, new steps and steps that
 * finish afterwards fail every pending status future of their holder and yield an error result.
 * hazam$cancelPending exposes the same clearing to ChunkMapFailureMixin.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.CrashReport;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.GeneratingChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedChunkMap;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedGenerationHolder;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftWorldRuntimeAdapter;

@Mixin(GenerationChunkHolder.class)
public abstract class ChunkGenerationFailureMixin implements ManagedGenerationHolder {
    /**
     * Mixin binds these declarations to the holder's private methods with the same signatures, so
     * their own bodies are never executed.
     */
    @Shadow private boolean isStatusDisallowed(ChunkStatus status) { throw new AssertionError(); }
    @Shadow private boolean acquireStatusBump(ChunkStatus status) { throw new AssertionError(); }
    @Shadow private CompletableFuture<ChunkResult<ChunkAccess>> getOrCreateFuture(ChunkStatus status) { throw new AssertionError(); }
    @Shadow private void completeFuture(ChunkStatus status, ChunkAccess chunk) { throw new AssertionError(); }
    @Shadow private void failAndClearPendingFuturesBetween(ChunkStatus from, ChunkStatus to) { throw new AssertionError(); }

    /**
     * Clears pending futures over the same range the wrapped step uses on failure, so an outside
     * cancel and a failed step leave the holder in the same state.
     */
    @Override
    public void hazam$cancelPending() { failAndClearPendingFuturesBetween(null, ChunkStatus.FULL); }

    @WrapMethod(method = "applyStep")
    private CompletableFuture<ChunkResult<ChunkAccess>> hazam$generate(
            ChunkStep step,
            GeneratingChunkMap map,
            StaticCache2D<GenerationChunkHolder> cache,
            Operation<CompletableFuture<ChunkResult<ChunkAccess>>> original
    ) {
        if (!(map instanceof ManagedChunkMap managed)
                || !MinecraftWorldRuntimeAdapter.containsGenerationFailure(managed.hazam$level())) {
            return original.call(step, map, cache);
        }
        ServerLevel level = managed.hazam$level();
        // A faulted level starts no new work, and the pending futures are cleared before returning
        // so no caller keeps waiting on them.
        if (MinecraftWorldRuntimeAdapter.faulted(level)) {
            failAndClearPendingFuturesBetween(null, ChunkStatus.FULL);
            return CompletableFuture.completedFuture(ChunkResult.error(Messages.english(
                    "messages.chunk_generation_failure_mixin.0129f1411e")));
        }
        // A disallowed status returns the shared unloaded future. If the status bump cannot be
        // acquired, the caller gets the existing future for that status instead of starting a
        // second step.
        if (this.isStatusDisallowed(step.targetStatus())) {
            return GenerationChunkHolder.UNLOADED_CHUNK_FUTURE;
        }
        if (!this.acquireStatusBump(step.targetStatus())) {
            return this.getOrCreateFuture(step.targetStatus());
        }
        CompletableFuture<ChunkAccess> operation;
        try {
            // The cast through Object is needed because the mixin class is not statically a
            // GenerationChunkHolder. A synchronous throw becomes a failed future, so it reaches
            // the same handler as an asynchronous failure.
            operation = map.applyStep((GenerationChunkHolder) (Object) this, step, cache);
        } catch (Exception failure) {
            operation = CompletableFuture.failedFuture(failure);
        }
        return operation.handle((chunk, failure) -> {
            // The fault flag is checked again because the level may have faulted while the step
            // ran. In that case the produced chunk is discarded and the error path runs even
            // though failure is null.
            if (failure == null && !MinecraftWorldRuntimeAdapter.faulted(level)) {
                this.completeFuture(step.targetStatus(), chunk);
                return ChunkResult.of(chunk);
            }
            if (failure != null) {
                Throwable root = failure;
                // Walks to the innermost cause. For example, a CompletionException wrapping a
                // RuntimeException caused by an OutOfMemoryError ends at the Error, which is
                // relayed as a crash instead of being recorded as a generation failure.
                while (root.getCause() != null) {
                    root = root.getCause();
                }
                if (root instanceof Error) {
                    BlockableEventLoop.relayDelayCrash(CrashReport.forThrowable(failure, Messages.english(
                            "messages.chunk_generation_failure_mixin.3c8c6bf582")));
                } else {
                    MinecraftWorldRuntimeAdapter.generationFailed(level, Messages.english(
                                    "messages.chunk_generation_failure_mixin.e304a50029",
                                    step.targetStatus().getName(),
                                    ((GenerationChunkHolder) (Object) this).getPos()), failure);
                }
            }
            this.failAndClearPendingFuturesBetween(null, ChunkStatus.FULL);
            return ChunkResult.<ChunkAccess>error(Messages.english(
                    "messages.chunk_generation_failure_mixin.aa22ee331d"));
        });
    }
}
