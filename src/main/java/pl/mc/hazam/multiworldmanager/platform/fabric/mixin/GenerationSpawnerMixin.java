/*
 * Lets GenerationSpawnerContext choose the mob a spawner is set to. The requested type, level and
 * random are passed to select, and its result replaces the type before the original setEntityId
 * runs with the other arguments unchanged.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.GenerationSpawnerContext;

@Mixin(BaseSpawner.class)
abstract class GenerationSpawnerMixin {
    @WrapMethod(method = "setEntityId")
    private void hazam$mob(EntityType<?> type, Level level, RandomSource random, BlockPos pos,
                           Operation<Void> original) {
        original.call(GenerationSpawnerContext.select(type, level, random), level, random, pos);
    }
}
