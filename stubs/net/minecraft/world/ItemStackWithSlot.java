// Stand-in for Minecraft's net.minecraft.world.ItemStackWithSlot (an item stack with its container slot, as saved); not the game's code.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/** Saved as the stack's fields plus {@code Slot}, an unsigned byte. */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BYTE.xmap(value -> value & 255, value -> (byte) (int) value).fieldOf("Slot")
                    .forGetter(ItemStackWithSlot::slot),
            ItemStack.MAP_CODEC.forGetter(ItemStackWithSlot::stack)
    ).apply(instance, ItemStackWithSlot::new));

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
