// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (an entity kind); not the game's code.
package net.minecraft.world.entity;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class EntityType<T extends Entity> {
    public static final Codec<EntityType<?>> CODEC = BuiltInRegistries.ENTITY_TYPE.byNameCodec();

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean canSummon;
    private final float width;
    private final float height;
    private final AttributeSupplier defaultAttributes;

    /** A kind made by factory (null for kinds that cannot be created from saved data, like players). */
    public EntityType(EntityFactory<T> factory, MobCategory category, boolean canSummon, float width, float height,
            AttributeSupplier defaultAttributes) {
        this.factory = factory;
        this.category = category;
        this.canSummon = canSummon;
        this.width = width;
        this.height = height;
        this.defaultAttributes = defaultAttributes;
    }

    /** Creates an entity of the kind saved under "id" and loads it; empty when that is not possible. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        return input.read("id", CODEC).map(type -> type.create(level, request)).map(entity -> {
            entity.load(input);
            return entity;
        });
    }

    /**
     * A new entity of this kind in the level; null when the kind cannot be made, or, unless checks
     * are skipped, when it is a kind not allowed on peaceful difficulty.
     */
    public T create(Level level, EntitySpawnRequest request) {
        if (factory == null) return null;
        if (!request.ignoreChecks() && level.getDifficulty() == Difficulty.PEACEFUL && !isAllowedInPeaceful()) return null;
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public boolean canSummon() {
        return canSummon;
    }

    /** Monsters are not allowed on peaceful difficulty. */
    public boolean isAllowedInPeaceful() {
        return category != MobCategory.MONSTER;
    }

    /** Every kind here belongs to the base game, which needs no feature flag. */
    public boolean isEnabled(FeatureFlagSet enabledFeatures) {
        return true;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    AttributeSupplier getDefaultAttributes() {
        return defaultAttributes;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
