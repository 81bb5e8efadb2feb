/*
 * Accessor interface that reads StructureManager's private level field as a LevelAccessor, for
 * code that casts a StructureManager to it.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureManager.class)
public interface StructureManagerAccess {
    @Accessor("level")
    LevelAccessor hazam$level();
}
