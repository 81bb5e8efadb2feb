// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap (an entity's attributes); not the game's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** The instance of an attribute, created at the supplier's base value on first use; null if unsupported. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            instance = supplier.createInstance(attribute);
            if (instance != null) attributes.put(attribute, instance);
        }
        return instance;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    /** Every instance the client is told about: the syncable ones. */
    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(instance -> instance.getAttribute().value().isClientSyncable()).toList();
    }

    /** Takes over base values and modifiers of every attribute present in the other map. */
    public void assignAllValues(AttributeMap other) {
        other.attributes.values().forEach(instance -> {
            AttributeInstance own = getInstance(instance.getAttribute());
            if (own != null) own.replaceFrom(instance);
        });
    }

    public List<AttributeInstance.Packed> pack() {
        List<AttributeInstance.Packed> packed = new ArrayList<>(attributes.size());
        for (AttributeInstance instance : attributes.values()) packed.add(instance.pack());
        return packed;
    }

    /** Loads saved attributes; kinds this map does not support are skipped. */
    public void apply(List<AttributeInstance.Packed> packed) {
        for (AttributeInstance.Packed value : packed) {
            AttributeInstance instance = getInstance(value.attribute());
            if (instance != null) instance.apply(value);
        }
    }
}
