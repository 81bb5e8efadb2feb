// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (an equipment slot); not the game's code.
package net.minecraft.world.entity;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Slots carry only their saved names here; the game's slots also carry a type, such as hand or
 * armor, and an index.
 */
public enum EquipmentSlot {
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head"),
    BODY("body"),
    SADDLE("saddle");

    public static final List<EquipmentSlot> VALUES = List.of(values());
    public static final Codec<EquipmentSlot> CODEC = Codec.STRING.comapFlatMap(EquipmentSlot::byName, EquipmentSlot::getName);

    private final String name;

    EquipmentSlot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static DataResult<EquipmentSlot> byName(String name) {
        for (EquipmentSlot slot : VALUES) if (slot.name.equals(name)) return DataResult.success(slot);
        return DataResult.error(() -> "Unknown equipment slot: " + name);
    }
}
