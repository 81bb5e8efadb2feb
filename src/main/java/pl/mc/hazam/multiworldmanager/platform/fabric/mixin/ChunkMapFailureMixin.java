/*
 * Gives ChunkMap the ManagedChunkMap hooks that the generation mixins use: its level, a way to
 * cancel pending generation on every holder being updated, and a wrapper that turns chunk load
 * failures in tracked levels into a recorded generation failure followed by an
 * IllegalStateException.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.List;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedChunkMap;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedGenerationHolder;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftWorldRuntimeAdapter;

@Mixin(ChunkMap.class)
public abstract class ChunkMapFailureMixin implements ManagedChunkMap {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap;

    @Override
    public ServerLevel hazam$level() { return level; }

    @Override
    public void hazam$cancelPendingGeneration() {
        // Iterates a copy of the holders so that changes to updatingChunkMap while futures are
        // being failed cannot disturb the loop. Each cast relies on the generation-holder mixin
        // being applied to the holder's class.
        for (ChunkHolder holder : List.copyOf(updatingChunkMap.values())) {
            ((ManagedGenerationHolder) holder).hazam$cancelPending();
        }
    }

    @WrapMethod(method = "handleChunkLoadFailure")
    private ChunkAccess hazam$readFailure(Throwable failure, ChunkPos pos, Operation<ChunkAccess> original) {
        Throwable root = failure;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        // Failures whose root cause is an Error, and any failure in an untracked level, go to the
        // original handler. All other failures are reported and rethrown, with pos included in the
        // message.
        if (MinecraftWorldRuntimeAdapter.containsGenerationFailure(level) && !(root instanceof Error)) {
            MinecraftWorldRuntimeAdapter.generationFailed(level, Messages.english(
                    "messages.chunk_map_failure_mixin.b47e26a231", pos), failure);
            throw new IllegalStateException(Messages.english(
                    "messages.chunk_map_failure_mixin.4781fc6fb4", pos), failure);
        }
        return original.call(failure, pos);
    }
}
