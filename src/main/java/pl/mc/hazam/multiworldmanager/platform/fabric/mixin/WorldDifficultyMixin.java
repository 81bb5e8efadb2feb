/*
 * Makes each server level return its level data through a WorldDifficultyLevelData wrapper, built
 * from the level and its ServerLevelData, so difficulty can be resolved per world. Levels that are
 * not ServerLevel, and level data that is not ServerLevelData, pass through unchanged.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.WorldDifficultyLevelData;

@Mixin(Level.class)
public abstract class WorldDifficultyMixin {
    /**
     * Cached per level and rebuilt only when the returned data object is no longer the one
     * wrapped. Repeated getLevelData calls therefore return the same wrapper instead of allocating
     * one per call.
     */
    @Unique private WorldDifficultyLevelData hazam$difficultyData;

    @Inject(method = "getLevelData", at = @At("RETURN"), cancellable = true)
    private void hazam$localDifficulty(
            CallbackInfoReturnable<LevelData> result
    ) {
        if ((Object) this instanceof ServerLevel level
                && result.getReturnValue() instanceof ServerLevelData data) {
            if (hazam$difficultyData == null || !hazam$difficultyData.wraps(data)) {
                hazam$difficultyData = new WorldDifficultyLevelData(level, data);
            }
            result.setReturnValue(hazam$difficultyData);
        }
    }
}
