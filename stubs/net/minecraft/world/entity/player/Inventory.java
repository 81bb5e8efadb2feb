// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (a player's inventory); not the game's code.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Slots 0..35 are the main inventory (0..8 the hotbar); 36..39 are feet, legs, chest and head
 * and 40 the off hand, all kept in the player's equipment.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    private static final List<EquipmentSlot> EQUIPMENT_SLOTS = List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS,
            EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND);

    public final Player player;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private final EntityEquipment equipment;
    private int selected;

    public Inventory(Player player, EntityEquipment equipment) {
        this.player = player;
        this.equipment = equipment;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT_SLOTS.size();
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) if (!getItem(slot).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items[slot];
        int equipmentSlot = slot - INVENTORY_SIZE;
        return equipmentSlot >= 0 && equipmentSlot < EQUIPMENT_SLOTS.size()
                ? equipment.get(EQUIPMENT_SLOTS.get(equipmentSlot)) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items[slot] = stack;
        } else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            equipment.set(EQUIPMENT_SLOTS.get(slot - INVENTORY_SIZE), stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack present = getItem(slot);
        return present.isEmpty() ? ItemStack.EMPTY : present.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack present = getItem(slot);
        if (present.isEmpty()) return ItemStack.EMPTY;
        setItem(slot, ItemStack.EMPTY);
        return present;
    }

    /**
     * Adds the stack to the slot, or with slot -1 to matching stacks and then free main slots;
     * the stack shrinks by what was taken. True when all of it was taken.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copy());
            stack.setCount(0);
            return true;
        }
        // Matching stacks are filled in slot order from 0; the game's inventory tries the selected
        // slot and the off hand before the others.
        for (int index = 0; index < INVENTORY_SIZE && !stack.isEmpty(); index++) {
            ItemStack present = items[index];
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                if (moved > 0) {
                    present.setCount(present.getCount() + moved);
                    stack.setCount(stack.getCount() - moved);
                }
            }
        }
        for (int index = 0; index < INVENTORY_SIZE && !stack.isEmpty(); index++) {
            if (items[index].isEmpty()) {
                // The whole rest of the stack goes into one free slot, whatever its count; the
                // game's inventory fills each new slot only up to the item's maximum stack size
                // and moves on to the next.
                items[index] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Invalid selected slot");
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Takes over every slot and the selected slot of another inventory. */
    public void replaceWith(Inventory other) {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, other.getItem(slot));
        setSelectedSlot(other.getSelectedSlot());
    }

    /**
     * Does nothing here; the game's inventory counts each change so that updates can be detected.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        for (EquipmentSlot slot : EQUIPMENT_SLOTS) equipment.set(slot, ItemStack.EMPTY);
    }

    /** The non-empty main slots (0..35), for saving. */
    public List<ItemStackWithSlot> save() {
        List<ItemStackWithSlot> slots = new ArrayList<>();
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (!items[slot].isEmpty()) slots.add(new ItemStackWithSlot(slot, items[slot]));
        }
        return slots;
    }

    /** Replaces the main slots with saved ones; slots outside 0..35 are skipped. */
    public void load(List<ItemStackWithSlot> slots) {
        Arrays.fill(items, ItemStack.EMPTY);
        for (ItemStackWithSlot slot : slots) if (slot.isValidInContainer(INVENTORY_SIZE)) items[slot.slot()] = slot.stack();
    }
}
