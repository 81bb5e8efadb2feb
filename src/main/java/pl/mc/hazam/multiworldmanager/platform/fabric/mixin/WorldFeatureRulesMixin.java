/*
 * Wraps both placement entry points of a placed feature, so a world's feature rule can suppress
 * the feature or run it inside a generation context. Features with no native rule for the level
 * are placed exactly as usual.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.spongepowered.asm.mixin.Mixin;

import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.GenerationSpawnerContext;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeFeatureRules;

@Mixin(PlacedFeature.class)
abstract class WorldFeatureRulesMixin {
    @WrapMethod(method = {"place", "placeWithBiomeCheck"})
    private boolean hazam$featureRule(
            WorldGenLevel level,
            ChunkGenerator generator,
            RandomSource random,
            BlockPos origin,
            Operation<Boolean> original
    ) {
        // A null rule means this feature has no native rule in the level, so the call passes
        // straight through.
        FeatureGenerationRule rule = RuntimeFeatureRules.nativeRule(
                level,
                (PlacedFeature) (Object) this
        );
        if (rule == null) {
            return original.call(level, generator, random, origin);
        }
        // Disabled features, and features marked for custom placement, report false here, which
        // means not placed, and the original placement never runs.
        if (!rule.enabled() || rule.customPlacement()) {
            return false;
        }
        // The scope carries the rule's settings, the dimension, the origin and the random source.
        // Code reached during placement can read them through GenerationSpawnerContext.current(),
        // as the well and trial spawner mixins do. Try-with-resources closes the scope even if
        // placement throws.
        try (GenerationSpawnerContext scope = GenerationSpawnerContext.enter(
                level.getLevel().dimension(),
                rule.settings(),
                origin,
                random
        )) {
            return original.call(level, generator, random, origin);
        }
    }
}
