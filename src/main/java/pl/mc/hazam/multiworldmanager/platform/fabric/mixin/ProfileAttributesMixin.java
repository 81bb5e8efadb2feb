/*
 * Lets profile code test whether a packed attribute equals the supplier's default. It can also
 * build a fresh map from the same supplier with packed values applied, leaving this map untouched.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.AttributesProfileAccess;

@Mixin(AttributeMap.class)
abstract class ProfileAttributesMixin implements AttributesProfileAccess {
    @Shadow @Final
    private Map<Holder<Attribute>, AttributeInstance> attributes;
    @Shadow @Final
    private AttributeSupplier supplier;

    @Override
    public boolean hworld$isSupplierDefault(AttributeInstance.Packed value) {
        // An attribute counts as default only if the supplier knows it, it has no modifiers and
        // its base value matches exactly. Double.compare treats 0.0 and -0.0 as different.
        return supplier.hasAttribute(value.attribute()) && value.modifiers().isEmpty()
                && Double.compare(value.baseValue(), supplier.getBaseValue(value.attribute())) == 0;
    }

    @Override
    public AttributeMap hworld$prepareReplacement(List<AttributeInstance.Packed> packed) {
        AttributeMap result = new AttributeMap(supplier);
        // Every instance already in this map is created in the new one as well, so the replacement
        // keeps the same attribute set before the packed values land.
        for (Holder<Attribute> attribute : attributes.keySet()) result.getInstance(attribute);
        for (AttributeInstance.Packed value : packed) {
            // An attribute unknown to the supplier fails the whole call before apply runs, so no
            // partially filled map is returned.
            if (!supplier.hasAttribute(value.attribute())) {
                throw new IllegalArgumentException("Unsupported player profile attribute");
            }
            result.getInstance(value.attribute());
        }
        result.apply(packed);
        return result;
    }
}
