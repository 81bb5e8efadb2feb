// Stand-in for Minecraft's net.minecraft.world.entity.EntityEquipment (an entity's worn and held items); not the game's code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public class EntityEquipment {
    /** {slot name: stack}, empty slots left out. */
    public static final Codec<EntityEquipment> CODEC = Codec.unboundedMap(EquipmentSlot.CODEC, ItemStack.CODEC)
            .xmap(EntityEquipment::new, EntityEquipment::filled);

    private final EnumMap<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public EntityEquipment() {
    }

    private EntityEquipment(Map<EquipmentSlot, ItemStack> items) {
        this.items.putAll(items);
    }

    private Map<EquipmentSlot, ItemStack> filled() {
        EnumMap<EquipmentSlot, ItemStack> filled = new EnumMap<>(EquipmentSlot.class);
        items.forEach((slot, stack) -> {
            if (!stack.isEmpty()) filled.put(slot, stack);
        });
        return filled;
    }

    public ItemStack get(EquipmentSlot slot) {
        return items.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the slot and returns the one it replaces. */
    public ItemStack set(EquipmentSlot slot, ItemStack stack) {
        ItemStack previous = items.put(slot, stack);
        return previous == null ? ItemStack.EMPTY : previous;
    }

    /** Takes over every slot of the other equipment; slots empty there become empty here. */
    public void setAll(EntityEquipment other) {
        items.clear();
        items.putAll(other.items);
    }

    public boolean isEmpty() {
        return items.values().stream().allMatch(ItemStack::isEmpty);
    }

    public void clear() {
        items.clear();
    }
}
