/*
 * Wraps the ChunkGenerator.createState call in the ChunkMap constructor and takes the
 * constructor's ServerLevel argument as a local. The freshly built structure state, its level and
 * its generator are then handed to RuntimeStructureOverrides.initialize. Only after that is the
 * state returned to the constructor.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeStructureOverrides;

/**
 * Installs the world's structure placement overrides into the structure state as soon as the
 * level's chunk map creates it, before any placement is computed.
 */
@Mixin(ChunkMap.class)
public abstract class StructureStateSetupMixin {
    /**
     * Seed, random state and structure set lookup pass through untouched, so overrides act on the
     * resulting state rather than on its inputs.
     */
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/ChunkGenerator;createState(Lnet/minecraft/core/HolderLookup;Lnet/minecraft/world/level/levelgen/RandomState;J)Lnet/minecraft/world/level/chunk/ChunkGeneratorStructureState;"))
    private ChunkGeneratorStructureState hazam$structureOverrides(
            ChunkGenerator generator,
            HolderLookup<StructureSet> sets,
            RandomState random,
            long seed,
            Operation<ChunkGeneratorStructureState> original,
            @Local(argsOnly = true) ServerLevel level
    ) {
        // The vanilla state is built first, so initialize always receives a fully constructed
        // object.
        ChunkGeneratorStructureState state = original.call(generator, sets, random, seed);
        // Runs once for each ChunkMap constructed. If initialize throws, the exception leaves the
        // constructor and that chunk map is never created.
        RuntimeStructureOverrides.initialize(level, generator, state);
        // The same instance initialize worked on is returned, so its changes reach the chunk map.
        return state;
    }
}
