// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (a stack of items); not the game's code.
package net.minecraft.world.item;

import java.util.function.BiConsumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** Saved form of the only data component kept here, the damage. */
    private record Components(int damage) {
        static final Codec<Components> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("minecraft:damage", 0).forGetter(Components::damage)
        ).apply(instance, Components::new));
    }

    /** The fields of a non-empty stack: id, count (default 1) and components (minecraft:damage). */
    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Item.CODEC.fieldOf("id").forGetter(stack -> stack.item),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            Components.CODEC.optionalFieldOf("components", new Components(0)).forGetter(stack -> new Components(stack.damage))
    ).apply(instance, (item, count, components) -> {
        ItemStack stack = new ItemStack(item, count);
        stack.damage = components.damage();
        return stack;
    }));
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec().validate(ItemStack::validateStrict);

    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Refuses air, a count outside 1..99 and a damage outside the item's range. */
    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        if (stack.item == Items.AIR) return DataResult.error(() -> "Item must not be minecraft:air");
        if (stack.count < 1 || stack.count > 99) return DataResult.error(() -> "Item count out of range: " + stack.count);
        if (stack.damage < 0 || stack.damage > stack.item.getMaxDamage()) {
            return DataResult.error(() -> "Item damage out of range: " + stack.damage);
        }
        return DataResult.success(stack);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    /** A damageable stack whose damage reached its maximum. */
    public boolean isBroken() {
        return item.getMaxDamage() > 0 && damage >= item.getMaxDamage();
    }

    /** Calls the consumer for each attribute change this stack gives in the slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> consumer) {
        if (isEmpty()) return;
        for (Item.Modifier modifier : item.modifiers()) {
            if (modifier.slot() == slot) consumer.accept(modifier.attribute(), modifier.modifier());
        }
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }

    /** Removes up to amount items from this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copy();
        result.setCount(taken);
        setCount(getCount() - taken);
        return taken <= 0 ? EMPTY : result;
    }

    /** Same item and damage, so the two may stack. */
    public static boolean isSameItemSameComponents(ItemStack left, ItemStack right) {
        return left.getItem() == right.getItem() && left.damage == right.damage;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
