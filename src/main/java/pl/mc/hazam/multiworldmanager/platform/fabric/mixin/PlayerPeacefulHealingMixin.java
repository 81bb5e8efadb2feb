package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.PlayerWorldRules;

/**
 * Skips peaceful regeneration in worlds whose auto-heal flag is off.
 */
@Mixin(Player.class)
public abstract class PlayerPeacefulHealingMixin {
    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;heal(F)V"))
    private boolean hazam$peacefulHealing(Player player, float amount) {
        // Only server players are ruled; the heal in aiStep is the peaceful one.
        return !(player instanceof ServerPlayer serverPlayer) || PlayerWorldRules.peacefulHealingAllowed(serverPlayer);
    }
}
