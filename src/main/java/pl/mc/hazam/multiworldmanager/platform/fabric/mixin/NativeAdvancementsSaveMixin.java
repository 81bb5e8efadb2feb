/*
 * Lets NativeMainSaveHooks skip the write of a player's advancements. Awarding or revoking
 * criteria is refused while ProfileMutationFence blocks that player's progress.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.NativeMainSaveHooks;

@Mixin(PlayerAdvancements.class)
abstract class NativeAdvancementsSaveMixin {
    @Shadow
    private ServerPlayer player;

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void hazam$protectMain(CallbackInfo ci) {
        // Cancelling at the head skips the whole vanilla write, so the advancements file stays as
        // it was.
        if (NativeMainSaveHooks.suppressAdvancements(player)) {
            ci.cancel();
        }
    }

    @Inject(method = {"award", "revoke"}, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeProgress(CallbackInfoReturnable<Boolean> cir) {
        if (ProfileMutationFence.blocksProgress(player)) {
            // Returning false reports that nothing was awarded or revoked, and the criterion's
            // stored progress is not touched.
            cir.setReturnValue(false);
        }
    }
}
