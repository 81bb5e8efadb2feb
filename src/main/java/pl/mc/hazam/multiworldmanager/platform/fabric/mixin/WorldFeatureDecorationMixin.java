/*
 * After the chunk generator finishes its normal biome decoration for a chunk, this passes the
 * level, chunk and generator to RuntimeFeatureRules.decorate. Because it runs at the tail, the
 * vanilla features are already in the chunk when the runtime rules act on it.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeFeatureRules;

@Mixin(ChunkGenerator.class)
abstract class WorldFeatureDecorationMixin {
    @Inject(method = "applyBiomeDecoration", at = @At("TAIL"))
    private void hazam$features(
            WorldGenLevel level,
            ChunkAccess chunk,
            StructureManager structures,
            CallbackInfo callback
    ) {
        RuntimeFeatureRules.decorate(level, chunk, (ChunkGenerator) (Object) this);
    }
}
