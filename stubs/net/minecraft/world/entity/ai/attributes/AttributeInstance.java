// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance (one attribute of an entity); not the game's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Recomputes the value on every call and reports no changes; the game's instance caches the value
 * and tells its map when it changes, so the change can be synced.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<Identifier, AttributeModifier> permanentModifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /** Adds a modifier that is not saved (from items or effects); an id already present is refused. */
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public boolean removeModifier(Identifier id) {
        permanentModifiers.remove(id);
        return modifiers.remove(id) != null;
    }

    /** Base value, then additions, then multiplications of the base, then multiplications of the total. */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) base += modifier.amount();
        }
        double value = base;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * modifier.amount();
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + modifier.amount();
        }
        return attribute.value().sanitizeValue(value);
    }

    /** Copies the base value and every modifier of another instance of the same attribute. */
    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        permanentModifiers.clear();
        permanentModifiers.putAll(other.permanentModifiers);
    }

    /** The saved form: base value and permanent modifiers only. */
    public Packed pack() {
        return new Packed(attribute, baseValue, List.copyOf(permanentModifiers.values()));
    }

    public void apply(Packed packed) {
        baseValue = packed.baseValue();
        for (AttributeModifier modifier : permanentModifiers.values()) modifiers.remove(modifier.id());
        permanentModifiers.clear();
        for (AttributeModifier modifier : packed.modifiers()) {
            modifiers.put(modifier.id(), modifier);
            permanentModifiers.put(modifier.id(), modifier);
        }
    }

    public record Packed(Holder<Attribute> attribute, double baseValue, List<AttributeModifier> modifiers) {
        public static final Codec<Packed> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Attribute.CODEC.fieldOf("id").forGetter(Packed::attribute),
                Codec.DOUBLE.fieldOf("base").forGetter(Packed::baseValue),
                AttributeModifier.CODEC.listOf().optionalFieldOf("modifiers", List.of()).forGetter(Packed::modifiers)
        ).apply(instance, Packed::new));
        public static final Codec<List<Packed>> LIST_CODEC = CODEC.listOf();

        public Packed {
            modifiers = List.copyOf(modifiers);
        }
    }
}
