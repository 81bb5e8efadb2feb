// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (an open container screen); not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    /** The stack on the cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** Sends every slot to the client; the stand-in has no client to send to. */
    public void sendAllDataToRemote() {
    }
}
