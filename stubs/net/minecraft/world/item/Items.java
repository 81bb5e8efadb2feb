// Stand-in for Minecraft's net.minecraft.world.item.Items (the game's items); not the game's code.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registers four items; the diamond sword gives only +6 main-hand attack damage and lacks the
 * game's attack speed modifier.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(64, 0, List.of()));
    public static final Item STONE = register("stone", new Item(64, 0, List.of()));
    public static final Item DIRT = register("dirt", new Item(64, 0, List.of()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(1, 1561, List.of(new Item.Modifier(
            Attributes.ATTACK_DAMAGE, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"), 6.0,
            AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND))));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }

    /** Loads this class, so the items above are registered; called when the registry is built. */
    public static Item bootstrap(Registry<Item> registry) {
        return AIR;
    }
}
