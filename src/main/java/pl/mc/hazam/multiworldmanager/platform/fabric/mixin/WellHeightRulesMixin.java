/*
 * Stops desert wells from being placed during generation when the ground they would sit on lies
 * outside the configured height range. It only acts when a generation context is active and
 * defines minY. A rejected well returns false, as if placement had failed.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.DesertWellFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.GenerationSpawnerContext;

@Mixin(DesertWellFeature.class)
abstract class WellHeightRulesMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void hazam$wellHeight(
            FeaturePlaceContext<NoneFeatureConfiguration> feature,
            CallbackInfoReturnable<Boolean> callback
    ) {
        GenerationSpawnerContext context = GenerationSpawnerContext.current();
        if (context == null || context.settings.minY() == null) {
            return;
        }
        // The walk starts one block above the origin and moves down through empty blocks. It stops
        // at the first non-empty block, or at two blocks above the level's minimum y.
        BlockPos pos = feature.origin().above();
        WorldGenLevel level = feature.level();
        // Descend to the first non-empty block, as the well itself does
        while (level.isEmptyBlock(pos) && pos.getY() > level.getMinY() + 2) {
            pos = pos.below();
        }
        // Both bounds are inclusive: with minY 60 and maxY 70, a height of 60 or 70 passes and 59
        // is rejected.
        if (pos.getY() < context.settings.minY() || pos.getY() > context.settings.maxY()) {
            callback.setReturnValue(false);
        }
    }
}
