/*
 * Freezes a ServerPlayer's own ticking, death and experience gain, and makes it ignore damage,
 * while ProfileMutationFence blocks its mutations.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

@Mixin(ServerPlayer.class)
abstract class ProfileFreezePlayerMixin {

    /**
     * Cancelling tick and doTick at HEAD halts the player's whole per-tick update, not just
     * individual state writes.
     */
    @Inject(method = {
            "tick",
            "doTick",
            "die",
            "giveExperiencePoints",
            "giveExperienceLevels"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freeze(CallbackInfo ci) {
        if (ProfileMutationFence.blocksMutations((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void hworld$freezeDamage(CallbackInfoReturnable<Boolean> cir) {
        if (ProfileMutationFence.blocksMutations((ServerPlayer) (Object) this)) {
            // Returning false tells the damage caller that no damage was applied.
            cir.setReturnValue(false);
        }
    }
}
