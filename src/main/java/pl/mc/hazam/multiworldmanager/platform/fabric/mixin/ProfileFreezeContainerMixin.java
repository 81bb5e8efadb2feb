/*
 * Blocks setting, clearing, removing and adding items in a SimpleContainer while
 * ProfileMutationFence reports that container as blocked.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

@Mixin(SimpleContainer.class)
abstract class ProfileFreezeContainerMixin {
    @Inject(method = {"setItem", "clearContent"}, at = @At("HEAD"), cancellable = true)
    private void hworld$freeze(CallbackInfo ci) {
        if (ProfileMutationFence.blocksContainer(this)) ci.cancel();
    }

    @Inject(method = {"removeItem", "removeItemNoUpdate"}, at = @At("HEAD"), cancellable = true)
    private void hworld$freezeRemove(CallbackInfoReturnable<ItemStack> cir) {
        // An empty stack tells callers nothing was removed, and the slot keeps its item.
        if (ProfileMutationFence.blocksContainer(this)) cir.setReturnValue(ItemStack.EMPTY);
    }

    @Inject(method = "addItem", at = @At("HEAD"), cancellable = true)
    private void hworld$freezeAdd(ItemStack incoming, CallbackInfoReturnable<ItemStack> cir) {
        // Returning the whole incoming stack signals that none of it fit, so callers keep their
        // items.
        if (ProfileMutationFence.blocksContainer(this)) cir.setReturnValue(incoming);
    }
}
