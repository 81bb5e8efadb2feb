/*
 * After the common listener has handled a custom click action, passes the packet and the player on
 * to WorldNavigationClicks.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.command.WorldNavigationClicks;

@Mixin(ServerCommonPacketListenerImpl.class)
abstract class CustomClickActionMixin {
    @Inject(
            method = "handleCustomClickAction",
            at = @At("TAIL")
    )
    private void hazam$navigation(ServerboundCustomClickActionPacket packet, CallbackInfo ci) {
        // The handler lives in the listener base class, but only the game listener carries a
        // player. Clicks that arrive through any other listener are therefore ignored here.
        if ((Object) this instanceof ServerGamePacketListenerImpl game) {
            WorldNavigationClicks.handle(game.player, packet);
        }
    }
}
