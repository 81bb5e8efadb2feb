// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (the game's attributes); not the game's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Attributes {
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new Attribute(2.0, 0.0, 2048.0, false));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new Attribute(20.0, 1.0, 1024.0, true));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new Attribute(0.7, 0.0, 1024.0, true));

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, Attribute attribute) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, Identifier.withDefaultNamespace(name), attribute);
    }

    /** Loads this class, so the attributes above are registered; called when the registry is built. */
    public static Holder<Attribute> bootstrap(Registry<Attribute> registry) {
        return MAX_HEALTH;
    }
}
