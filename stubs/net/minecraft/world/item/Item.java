// Stand-in for Minecraft's net.minecraft.world.item.Item (an item kind); not the game's code.
package net.minecraft.world.item;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class Item {
    public static final Codec<Item> CODEC = BuiltInRegistries.ITEM.byNameCodec();

    private final int maxStackSize;
    private final int maxDamage;
    private final List<Modifier> modifiers;

    /** An item kind; a positive maxDamage makes it damageable (and then it stacks to 1). */
    public Item(int maxStackSize, int maxDamage, List<Modifier> modifiers) {
        this.maxStackSize = maxDamage > 0 ? 1 : maxStackSize;
        this.maxDamage = maxDamage;
        this.modifiers = List.copyOf(modifiers);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    List<Modifier> modifiers() {
        return modifiers;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** An attribute change the item gives while it is in the given slot. */
    public record Modifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {
    }
}
