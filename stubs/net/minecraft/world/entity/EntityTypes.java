// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes (the game's entity kinds); not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    /**
     * The cow gets the plain mob defaults here (20 max health, 0.7 movement speed), while the
     * game's cow has 10 max health and moves slower.
     */
    public static final EntityType<Cow> COW = register("cow", new EntityType<>(Cow::new, MobCategory.CREATURE, true,
            0.9F, 1.4F, Mob.createMobAttributes().build()));
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, MobCategory.MISC, false,
            0.6F, 1.8F, Player.createAttributes().build()));
    public static final EntityType<WitherBoss> WITHER = register("wither", new EntityType<>(WitherBoss::new,
            MobCategory.MONSTER, true, 0.9F, 3.5F, Mob.createMobAttributes().add(
                    Attributes.MAX_HEALTH, 300.0).build()));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", new EntityType<>(Zombie::new, MobCategory.MONSTER,
            true, 0.6F, 1.95F, Mob.createMobAttributes().build()));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), type);
    }

    /** Loads this class, so the kinds above are registered; called when the registry is built. */
    public static EntityType<?> bootstrap(Registry<EntityType<?>> registry) {
        return ZOMBIE;
    }
}
