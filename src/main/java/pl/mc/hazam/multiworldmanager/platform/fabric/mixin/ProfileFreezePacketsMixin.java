/*
 * Drops incoming gameplay packets from a player whose mutations ProfileMutationFence blocks, so
 * client input cannot move the player, use items, click containers, change abilities or otherwise
 * alter state while frozen. A single HEAD injection covers every listed handler. Cancelling it
 * skips the handler entirely, so the packet is ignored rather than queued for later. Handlers that
 * are not in the list keep running as usual.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ProfileFreezePacketsMixin {

    /**
     * The connection's player. It is already typed as ServerPlayer, so unlike the other freeze
     * mixins no instanceof check is needed.
     */
    @Shadow public ServerPlayer player;

    @Inject(method = {
            "handleMovePlayer",
            "handleMoveVehicle",
            "handlePlayerInput",
            "handlePlayerAction",
            "handleUseItem",
            "handleUseItemOn",
            "handleSetCarriedItem",
            "handleAttack",
            "handleInteract",
            "handlePlayerCommand",
            "handleClientCommand",
            "handleContainerClick",
            "handleContainerClose",
            "handleContainerButtonClick",
            "handlePlaceRecipe",
            "handleSetCreativeModeSlot",
            "handlePlayerAbilities",
            "handleEditBook",
            "handleRenameItem",
            "handleSelectTrade",
            "handleBundleItemSelectedPacket",
            "handlePickItemFromBlock",
            "handlePickItemFromEntity",
            "handleTeleportToEntityPacket",
            "handleSetBeaconPacket",
            "handleSpectatorAction"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeGameplay(CallbackInfo ci) {
        if (ProfileMutationFence.blocksMutations(this.player)) {
            ci.cancel();
        }
    }
}
