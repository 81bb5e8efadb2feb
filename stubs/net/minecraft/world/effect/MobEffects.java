// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (the game's status effects); not the game's code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", new MobEffect().addAttributeModifier(
            Attributes.MOVEMENT_SPEED, Identifier.withDefaultNamespace("effect.speed"), 0.2,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect());

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), effect);
    }

    /** Loads this class, so the effects above are registered; called when the registry is built. */
    public static Holder<MobEffect> bootstrap(Registry<MobEffect> registry) {
        return SPEED;
    }
}
