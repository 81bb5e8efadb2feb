/*
 * Asks PlayerWorldRules at the head of food exhaustion whether hunger is allowed for this player,
 * and cancels the call if not.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.PlayerWorldRules;

/**
 * Blocks configured hunger loss before Minecraft applies exhaustion.
 */
@Mixin(Player.class)
public abstract class PlayerHungerMixin {
    @Inject(method = "causeFoodExhaustion", at = @At("HEAD"), cancellable = true)
    private void hazam$hungerExhaustion(float amount, CallbackInfo callback) {
        // A cancelled call drops the whole exhaustion amount, whatever its size; players with
        // hunger allowed get vanilla behavior.
        if (!PlayerWorldRules.hungerAllowed((Player) (Object) this)) callback.cancel();
    }
}
