// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute (an attribute kind); not the game's code.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class Attribute {
    public static final Codec<Holder<Attribute>> CODEC = BuiltInRegistries.ATTRIBUTE.holderByNameCodec();

    private final double defaultValue;
    private final double minValue;
    private final double maxValue;
    private final boolean syncable;

    public Attribute(double defaultValue, double minValue, double maxValue, boolean syncable) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.syncable = syncable;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    /** Clamps a computed value into the attribute's range; NaN becomes the minimum. */
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
