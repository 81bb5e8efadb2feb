/*
 * Two HEAD injections on NaturalSpawner ask NaturalSpawnRules about the level being spawned in.
 * The first is asked once per mob category before that category's pass over a chunk. The second is
 * asked once per mob type whenever a candidate position is checked for that type.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.NaturalSpawnRules;

/**
 * Applies the world's spawning flags to natural spawning: a disabled category makes no spawn
 * attempt in a chunk, and a disabled mob type is never a valid spawn.
 */
@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnRulesMixin {
    /**
     * Cancelling at HEAD skips the whole category pass for this chunk, so no mob of that category
     * is attempted there.
     */
    @Inject(method = "spawnCategoryForChunk", at = @At("HEAD"), cancellable = true)
    private static void hazam$categorySpawning(
            CallbackInfo callback,
            @Local(argsOnly = true) MobCategory category,
            @Local(argsOnly = true) ServerLevel level
    ) {
        if (!NaturalSpawnRules.allowed(level, category)) callback.cancel();
    }

    @Inject(method = "isValidSpawnPostitionForType", at = @At("HEAD"), cancellable = true)
    private static void hazam$typeSpawning(
            CallbackInfoReturnable<Boolean> callback,
            @Local(argsOnly = true) ServerLevel level,
            @Local(argsOnly = true) MobSpawnSettings.SpawnerData data
    ) {
        // Setting the return value cancels the method with false. When the type is allowed, the
        // vanilla checks run unchanged, so this can only narrow spawning and never widen it.
        if (!NaturalSpawnRules.allowed(level, data.type())) callback.setReturnValue(false);
    }
}
