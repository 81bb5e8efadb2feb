// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (the player's own inventory screen); not the game's code.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class InventoryMenu extends AbstractContainerMenu {
    private final Container craftSlots = new SimpleContainer(4);

    /** The 2x2 crafting grid. */
    public Container getCraftSlots() {
        return craftSlots;
    }
}
