// Stand-in for Minecraft's net.minecraft.world.SimpleContainer (a plain list of item slots); not the game's code.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Adding items and clearing both call setChanged, which does nothing in this stub, so nothing
 * outside the container is told of a change.
 */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(items).allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = getItem(slot).split(amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = getItem(slot);
        if (removed.isEmpty()) return ItemStack.EMPTY;
        items[slot] = ItemStack.EMPTY;
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    /** Puts the stack into free room and returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        // Slots are filled in order, so an empty slot can take the stack ahead of a later partial
        // stack of the same item; Minecraft's SimpleContainer tops up matching stacks first and
        // only then uses empty slots.
        for (int slot = 0; slot < items.length && !rest.isEmpty(); slot++) {
            ItemStack present = items[slot];
            if (present.isEmpty()) {
                items[slot] = rest;
                rest = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(present, rest)) {
                int moved = Math.min(rest.getCount(), present.getMaxStackSize() - present.getCount());
                if (moved > 0) {
                    present.setCount(present.getCount() + moved);
                    rest.setCount(rest.getCount() - moved);
                }
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /**
     * Empty here; Minecraft's SimpleContainer tells its registered listeners of the change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /** The non-empty slots, for saving. */
    public List<ItemStackWithSlot> storeAsSlots() {
        List<ItemStackWithSlot> slots = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].isEmpty()) slots.add(new ItemStackWithSlot(slot, items[slot]));
        }
        return slots;
    }

    /** Replaces the content with saved slots; slots outside the container are skipped. */
    public void fromSlots(List<ItemStackWithSlot> slots) {
        for (int slot = 0; slot < items.length; slot++) setItem(slot, ItemStack.EMPTY);
        for (ItemStackWithSlot slot : slots) if (slot.isValidInContainer(items.length)) setItem(slot.slot(), slot.stack());
    }
}
