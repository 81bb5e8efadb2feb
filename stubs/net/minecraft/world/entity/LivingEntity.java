// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (an entity with health, effects and equipment); not the game's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Damage skips armor, resistance and the short invulnerability after a hit; the game's version
 * applies all three.
 */
public abstract class LivingEntity extends Entity {
    protected final EntityEquipment equipment = new EntityEquipment();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private boolean effectsDirty = true;
    private final AttributeMap attributes;
    private float health;
    private float absorptionAmount;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(type.getDefaultAttributes());
        health = getMaxHealth();
    }

    /** Attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    /** Sets the health, kept within 0..max health. */
    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        // Only negative amounts are clamped here; the game also caps absorption at the entity's
        // maximum absorption.
        internalSetAbsorptionAmount(Math.max(0.0F, amount));
    }

    protected void internalSetAbsorptionAmount(float amount) {
        absorptionAmount = amount;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.set(slot, stack);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Adds or replaces the effect of that kind and applies its attribute changes. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // The new effect always replaces the old one and the call always returns true; the game
        // merges the new effect into an existing one of that kind, keeping the stronger or longer
        // part, and can refuse it.
        MobEffectInstance previous = activeEffects.put(effect.getEffect(), effect);
        if (previous != null) previous.getEffect().value().removeAttributeModifiers(attributes);
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        effectsDirty = true;
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        effectsDirty = true;
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (Holder<MobEffect> effect : List.copyOf(activeEffects.keySet())) removeEffect(effect);
        return true;
    }

    /** Deals damage to health; returns whether any was taken. Death follows at zero health. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying() || amount <= 0.0F) return false;
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        setHealth(getHealth() - (amount - absorbed));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Only marks the entity dead and zeroes health; the game's die also drops the death loot.
     */
    public void die(DamageSource source) {
        if (!dead) {
            dead = true;
            setHealth(0.0F);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.store("attributes", AttributeInstance.Packed.LIST_CODEC, attributes.pack());
        if (!activeEffects.isEmpty()) {
            output.store("active_effects", MobEffectInstance.CODEC.listOf(), new ArrayList<>(activeEffects.values()));
        }
        if (!equipment.isEmpty()) output.store("equipment", EntityEquipment.CODEC, equipment);
    }

    /** Attributes first, so the loaded health is kept within the loaded maximum. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("attributes", AttributeInstance.Packed.LIST_CODEC).ifPresent(attributes::apply);
        internalSetAbsorptionAmount(Math.max(0.0F, input.getFloatOr("AbsorptionAmount", 0.0F)));
        activeEffects.clear();
        input.read("active_effects", MobEffectInstance.CODEC.listOf()).ifPresent(effects -> effects.forEach(
                effect -> activeEffects.put(effect.getEffect(), effect)));
        effectsDirty = true;
        equipment.setAll(input.read("equipment", EntityEquipment.CODEC).orElseGet(EntityEquipment::new));
        health = Math.clamp(input.getFloatOr("Health", getMaxHealth()), 0.0F, getMaxHealth());
    }
}
