package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.MinecraftRespawnScope;

/**
 * Runs the native respawn inside a profile respawn scope: the player lands on the admitted
 * destination, and the fence passes to the replacement before vanilla copies anything onto it.
 * Outside a scope both calls run unchanged.
 */
@Mixin(PlayerList.class)
abstract class ProfileRespawnScopeMixin {
    @WrapOperation(method = "respawn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;findRespawnPositionAndUseSpawnBlock(ZLnet/minecraft/world/level/portal/TeleportTransition$PostTeleportTransition;)Lnet/minecraft/world/level/portal/TeleportTransition;"))
    private TeleportTransition hworld$admittedRespawn(ServerPlayer old, boolean consumeSpawnBlock,
            TeleportTransition.PostTeleportTransition after, Operation<TeleportTransition> original) {
        TeleportTransition admitted = MinecraftRespawnScope.destination(old);
        if (admitted == null) return original.call(old, consumeSpawnBlock, after);
        // The vanilla lookup only decides whether the spawn block is used up; the admitted
        // destination is where the player lands.
        MinecraftRespawnScope.consume(old, consumeSpawnBlock, consume -> original.call(old, consume, after));
        return admitted;
    }

    @WrapOperation(method = "respawn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;restoreFrom(Lnet/minecraft/server/level/ServerPlayer;Z)V"))
    private void hworld$respawnHandoff(ServerPlayer replacement, ServerPlayer old, boolean keepAll,
            Operation<Void> original) {
        MinecraftRespawnScope.copy(replacement, old, keepAll, () -> original.call(replacement, old, keepAll));
    }
}
