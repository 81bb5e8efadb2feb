/*
 * Asks PlayerRespawnRules whether a rule blocks the player's respawn. If one does, the respawn
 * position lookup is short-circuited with the default teleport transition. Before returning, it
 * logs the player, the saved spawn world, the flag and the target world, then sends the player a
 * yellow chat message naming the flag.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.PlayerRespawnRules;

/**
 * Replaces the vanilla respawn transition with the default one when a world
 * rule blocks the player's respawn; the saved respawn point is left untouched.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerRespawnRulesMixin {
    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("HEAD"), cancellable = true)
    private void hazam$respawnRules(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition after,
            CallbackInfoReturnable<TeleportTransition> result) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        String flag = PlayerRespawnRules.blockedFlag(player);
        // A null flag means no rule applies, so vanilla searches for the respawn point as usual
        // and may use the spawn block.
        if (flag == null) return;

        // Built with the same post-teleport callback vanilla received, so the after-teleport step
        // still runs on the fallback.
        TeleportTransition fallback = TeleportTransition.createDefault(player, after);
        LoggerFactory.getLogger("HazamMultiworldMenager").info(
                "RESPAWN fallback player={} spawn_world={} flag={} target_world={} | saved spawn preserved",
                player.getGameProfile().name(), player.getRespawnConfig().respawnData().dimension().identifier(),
                flag, fallback.newLevel().dimension().identifier());
        player.sendSystemMessage(ChatMessages.playerMessage("worldrules.respawn_blocked", flag)
                .withStyle(ChatFormatting.YELLOW));
        // Returning early means vanilla never consumes the spawn block, even when
        // consumeSpawnBlock is true.
        result.setReturnValue(fallback);
    }
}
