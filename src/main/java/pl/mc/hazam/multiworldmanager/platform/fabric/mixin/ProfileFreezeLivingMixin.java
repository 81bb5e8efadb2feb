/*
 * Stops health, absorption, equipment-slot and effect changes on a living entity while it is a
 * ServerPlayer whose mutations ProfileMutationFence blocks. Other entities pass through untouched
 * because the type check fails for them.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

@Mixin(LivingEntity.class)
abstract class ProfileFreezeLivingMixin {

    @Inject(method = {
            "heal",
            "setHealth",
            "setAbsorptionAmount",
            "setItemSlot"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeState(CallbackInfo ci) {
        // The cast to Object is required because the mixin class is unrelated to ServerPlayer at
        // compile time, and the compiler rejects an instanceof between unrelated classes.
        if ((Object) this instanceof ServerPlayer actor && ProfileMutationFence.blocksMutations(actor)) {
            ci.cancel();
        }
    }

    @Inject(method = {
            "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            "removeEffect",
            "removeAllEffects"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeEffects(CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof ServerPlayer actor && ProfileMutationFence.blocksMutations(actor)) {
            // Returning false tells the caller that no effect was added or removed.
            cir.setReturnValue(false);
        }
    }
}
