package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.MinecraftRespawnScope;

/**
 * During a profile respawn the keepInventory rule of the level the player left decides what the
 * replacement keeps, not the rule of the destination level it is copied in.
 */
@Mixin(ServerPlayer.class)
abstract class ProfileRespawnKeepInventoryMixin {
    @WrapOperation(method = "restoreFrom", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/gamerules/GameRules;get(Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"))
    private Object hworld$sourceKeepInventory(GameRules rules, GameRule<?> rule, Operation<Object> original) {
        Boolean source = rule == GameRules.KEEP_INVENTORY
                ? MinecraftRespawnScope.sourceKeepInventory((ServerPlayer) (Object) this) : null;
        return source != null ? source : original.call(rules, rule);
    }
}
