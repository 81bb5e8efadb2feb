/*
 * A faulted ServerLevel skips its normal tick. Instead it ticks only its chunk source and then
 * cancels pending generation on its chunk map on every tick. Levels that are not faulted tick
 * normally.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedChunkMap;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftWorldRuntimeAdapter;

@Mixin(ServerLevel.class)
public abstract class FaultedLevelTickMixin {
    @WrapMethod(method = "tick")
    private void hazam$stopFaultedLevel(BooleanSupplier timeLeft, Operation<Void> original) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (!MinecraftWorldRuntimeAdapter.faulted(level)) {
            original.call(timeLeft);
            return;
        }
        // The chunk source is ticked with its second argument false. The casts in the next
        // statement rely on both the chunk source accessor mixin and ChunkMapFailureMixin being
        // applied.
        level.getChunkSource().tick(timeLeft, false);
        ((ManagedChunkMap) ((ServerChunkCacheAccess) level.getChunkSource()).hazam$chunkMap())
                .hazam$cancelPendingGeneration();
    }
}
