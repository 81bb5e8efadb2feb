/*
 * Lets NativeMainSaveHooks.suppressStatistics skip the statistics file write for a given server
 * and file. Stat updates are dropped while ProfileMutationFence blocks a player's progress. The
 * constructor's server argument is kept on the instance because save has no server of its own to
 * pass to the check.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.NativeMainSaveHooks;

@Mixin(ServerStatsCounter.class)
abstract class NativeStatisticsSaveMixin {
    @Shadow
    @Final
    private Path file;

    /**
     * Set when construction returns, and read only by the save check together with the shadowed
     * file path.
     */
    @Unique
    private MinecraftServer hazam$server;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void hazam$bindOwner(MinecraftServer server, Path file, CallbackInfo ci) {
        hazam$server = server;
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void hazam$protectMain(CallbackInfo ci) {
        if (NativeMainSaveHooks.suppressStatistics(hazam$server, file)) {
            ci.cancel();
        }
    }

    @Inject(method = "setValue", at = @At("HEAD"), cancellable = true)
    private void hworld$freezeStatistic(Player player, Stat<?> stat, int value, CallbackInfo ci) {
        if (player instanceof ServerPlayer serverPlayer && ProfileMutationFence.blocksProgress(serverPlayer)) {
            // Cancelling leaves the stored value unchanged, so the update is lost rather than
            // deferred.
            ci.cancel();
        }
    }
}
