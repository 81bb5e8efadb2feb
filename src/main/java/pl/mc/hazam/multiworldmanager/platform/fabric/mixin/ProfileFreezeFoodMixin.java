/*
 * Cancels loading, setters, exhaustion and eating on FoodData while
 * ProfileMutationFence.blocksContainer reports this instance as blocked, so the hunger values stay
 * as they are.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

@Mixin(FoodData.class)
abstract class ProfileFreezeFoodMixin {
    @Inject(method = {
            "readAdditionalSaveData", "setFoodLevel", "setSaturation", "addExhaustion", "eat"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freeze(CallbackInfo ci) {
        // Loading saved food data is skipped too, so a blocked instance keeps its current values.
        if (ProfileMutationFence.blocksContainer(this)) ci.cancel();
    }
}
