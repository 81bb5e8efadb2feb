/*
 * Adds per-world structure configuration to the chunk generator's structure state. A caller can
 * replace the list of structure sets considered for placement and attach per-structure biome sets
 * that take precedence over each structure's own biomes. Configuration must happen before the
 * state has generated its positions. The override map is read in two places: the wrapped biomes()
 * call inside position generation, and hazam$structureBiomes, which other mixins use to get the
 * effective biome set for a structure.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.StructureStateRules;

@Mixin(ChunkGeneratorStructureState.class)
abstract class StructureStateRulesMixin implements StructureStateRules {
    @Shadow @Final @Mutable private List<Holder<StructureSet>> possibleStructureSets;
    @Shadow private boolean hasGeneratedPositions;

    /**
     * Empty by default, so every lookup falls back to the structure's own biomes until the state
     * is configured.
     */
    @Unique private Map<Structure, HolderSet<Biome>> hazam$biomes = Map.of();

    @Override
    public void hazam$configureStructures(
            List<Holder<StructureSet>> sets,
            Map<Structure, HolderSet<Biome>> biomes
    ) {
        // Once positions exist, new sets or biomes would no longer match the placements already
        // computed, so the call is refused with a localized message.
        if (hasGeneratedPositions) {
            throw new IllegalStateException(Messages.english("messages.structure_state_rules_mixin.4d0a13988c"));
        }
        // Both are copied into immutable collections, so later changes to the caller's list or map
        // do not reach the state. List.copyOf and Map.copyOf also reject null entries.
        possibleStructureSets = List.copyOf(sets);
        hazam$biomes = Map.copyOf(biomes);
    }

    @Override
    public HolderSet<Biome> hazam$structureBiomes(Structure structure) {
        return hazam$biomes.getOrDefault(structure, structure.biomes());
    }

    @WrapOperation(
            method = "lambda$generatePositions$0",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/Structure;biomes()Lnet/minecraft/core/HolderSet;"
            )
    )
    private HolderSet<Biome> hazam$placementBiomes(
            Structure structure,
            Operation<HolderSet<Biome>> original
    ) {
        // The original biomes() call is still made when an override exists, because getOrDefault
        // evaluates its default argument before the lookup.
        return hazam$biomes.getOrDefault(structure, original.call(structure));
    }
}
