/*
 * Blocks inventory changes for a server player while ProfileMutationFence reports that player's
 * mutations as blocked. All three HEAD injections into Inventory apply the same test: the
 * inventory's owner must be a ServerPlayer and the fence must say yes. When both hold, the vanilla
 * method is skipped and a neutral result is returned. Writers that return nothing are cancelled,
 * adds report false, and removals hand back an empty stack, so callers see that nothing was stored
 * or taken.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

@Mixin(Inventory.class)
abstract class ProfileFreezeInventoryMixin {

    /**
     * The inventory's owner. A client-side player is never a ServerPlayer, so client inventories
     * are never frozen.
     */
    @Shadow @Final public Player player;

    @Inject(method = {
            "setItem",
            "clearContent",
            "setSelectedSlot",
            "replaceWith"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeVoid(CallbackInfo ci) {
        if (this.player instanceof ServerPlayer actor && ProfileMutationFence.blocksMutations(actor)) {
            ci.cancel();
        }
    }

    /**
     * The descriptor selects only the add overload that takes a slot index.
     */
    @Inject(method = "add(ILnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void hworld$freezeAdd(CallbackInfoReturnable<Boolean> cir) {
        if (this.player instanceof ServerPlayer actor && ProfileMutationFence.blocksMutations(actor)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = {
            "removeItem(II)Lnet/minecraft/world/item/ItemStack;",
            "removeItemNoUpdate"
    }, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeRemove(CallbackInfoReturnable<ItemStack> cir) {
        if (this.player instanceof ServerPlayer actor && ProfileMutationFence.blocksMutations(actor)) {
            // ItemStack.EMPTY tells the caller that nothing was removed, so no item leaves the
            // inventory.
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
