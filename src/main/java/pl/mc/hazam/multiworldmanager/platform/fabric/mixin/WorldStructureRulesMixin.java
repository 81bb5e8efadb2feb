/*
 * Applies per-world structure rules when the chunk generator tries to start a structure in a
 * chunk. A head injection first cancels attempts for structures the world's definition disables or
 * gives a frequency probability of zero. For structures that pass, the wrapped generate call can
 * swap the biome test for the biomes configured on the generator state. When the rule fixes a
 * height or asks for the surface, it also shifts the finished start so its lowest piece lands at
 * that height. Both hooks find the active definition through the structure manager's level and
 * look rules up by the structure's namespaced id.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeWorldDefinitions;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.StructureStateRules;

@Mixin(ChunkGenerator.class)
abstract class WorldStructureRulesMixin {
    @WrapOperation(
            method = "tryGenerateStructure",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/Structure;generate(Lnet/minecraft/core/Holder;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/biome/BiomeSource;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;JLnet/minecraft/world/level/ChunkPos;ILnet/minecraft/world/level/LevelHeightAccessor;Ljava/util/function/Predicate;)Lnet/minecraft/world/level/levelgen/structure/StructureStart;"
            )
    )
    private StructureStart hazam$worldPlacement(
            Structure structure,
            Holder<Structure> selected,
            ResourceKey<Level> dimension,
            RegistryAccess registries,
            ChunkGenerator generator,
            BiomeSource biomes,
            RandomState random,
            StructureTemplateManager templates,
            long seed,
            ChunkPos pos,
            int references,
            LevelHeightAccessor height,
            Predicate<Holder<Biome>> predicate,
            Operation<StructureStart> original,
            @Local(argsOnly = true) StructureManager structures
    ) {
        // The server is reached through the structure manager's level. A null server leaves the
        // definition null, and generation then runs unchanged.
        MinecraftServer server = ((StructureManagerAccess) structures)
                .hazam$level()
                .getServer();
        RuntimeWorldDefinitions.Definition definition = server == null
                ? null
                : RuntimeWorldDefinitions.active(server, dimension);
        // The id is the selected structure's registry key as a string; a structure without a key
        // gets a null id.
        String id = selected.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse(null);
        StructureGenerationRule rule = definition == null
                ? null
                : definition.structurePlacements().get(id);
        // Only rules that choose biomes, either all biomes or a non-empty set, replace the
        // predicate. The set comes from the generator state, which returns the configured override
        // for this structure or, failing that, the structure's own biomes.
        if (rule != null && (rule.allBiomes() || !rule.biomes().isEmpty())) {
            ServerLevel level = (ServerLevel) ((StructureManagerAccess) structures)
                    .hazam$level();
            StructureStateRules state = (StructureStateRules)
                    level.getChunkSource().getGeneratorState();
            predicate = state.hazam$structureBiomes(structure)::contains;
        }
        StructureStart start = original.call(
                structure,
                selected,
                dimension,
                registries,
                generator,
                biomes,
                random,
                templates,
                seed,
                pos,
                references,
                height,
                predicate
        );
        // The start is returned as generated when there is no rule, when the rule neither fixes a
        // minimum height nor asks for "surface", or when generation produced no valid start.
        if (rule == null
                || (rule.minY() == null && !rule.height().equals("surface"))
                || !start.isValid()) {
            return start;
        }
        // Seeded from the world seed, the packed chunk position and the id's hash, so the same
        // structure in the same chunk picks the same height on every run.
        RandomSource placementRandom = RandomSource.create(
                seed ^ pos.pack() ^ id.hashCode()
        );
        // Surface placement takes the first free height at the chunk's centre on the
        // world-generation surface heightmap. A fixed range draws uniformly from minY to maxY
        // inclusive; for example, minY 10 and maxY 20 gives 10 plus nextInt(11), so 10 to 20.
        int surface = rule.minY() == null
                ? generator.getFirstFreeHeight(
                        pos.getMiddleBlockX(),
                        pos.getMiddleBlockZ(),
                        Heightmap.Types.WORLD_SURFACE_WG,
                        height,
                        random
                )
                : rule.minY() + placementRandom
                        .nextInt(rule.maxY() - rule.minY() + 1);
        // Shift all pieces so the lowest one starts at the target height
        int offset = surface - start.getPieces().stream()
                .mapToInt(piece -> piece.getBoundingBox().minY())
                .min()
                .orElse(surface);
        // Worked example: if the lowest piece starts at y 64 and the target is 30, the offset is
        // -34. If any moved piece would fall below the level's minimum y, or reach minimum y plus
        // height, the whole start becomes invalid instead of being clipped.
        if (start.getPieces().stream().anyMatch(piece -> piece.getBoundingBox()
                .minY() + offset < height.getMinY()
                || piece.getBoundingBox().maxY() + offset
                >= height.getMinY() + height.getHeight())) {
            return StructureStart.INVALID_START;
        }
        // Pieces are moved in place, then wrapped in a new start with the same structure, chunk
        // position and reference count.
        start.getPieces().forEach(piece -> piece.move(0, offset, 0));
        return new StructureStart(
                structure,
                pos,
                references,
                new PiecesContainer(start.getPieces())
        );
    }

    /**
     * Runs before any generation work in tryGenerateStructure, so rejected structures never reach
     * the wrapped generate call.
     */
    @Inject(method = "tryGenerateStructure", at = @At("HEAD"), cancellable = true)
    private void hazam$filterStructure(
            StructureSet.StructureSelectionEntry selected,
            StructureManager structures,
            RegistryAccess registries,
            RandomState random,
            StructureTemplateManager templates,
            long seed,
            ChunkAccess chunk,
            ChunkPos pos,
            SectionPos section,
            ResourceKey<Level> dimension,
            CallbackInfoReturnable<Boolean> callback
    ) {
        MinecraftServer server = ((StructureManagerAccess) structures).hazam$level().getServer();
        // Without a server or an active definition, the attempt proceeds unchanged.
        if (server == null) {
            return;
        }
        RuntimeWorldDefinitions.Definition definition =
                RuntimeWorldDefinitions.active(server, dimension);
        if (definition == null) {
            return;
        }
        // A structure without a registry key gets a null id, which skips both checks below.
        String id = selected.structure().unwrapKey().map(key -> key.identifier().toString()).orElse(null);
        StructureGenerationRule rule = id == null ? null : definition.structurePlacements().get(id);
        // Cancels with false when the definition's structure rules map this id to FALSE, or when
        // the rule's frequency probability equals 0.0. A missing entry, a null frequency or any
        // other probability, such as 0.5, lets the attempt continue.
        if (id != null && (Boolean.FALSE.equals(definition.structureRules().get(id)) || rule != null
                && rule.frequency() != null && Float.valueOf(0.0F)
                .equals(rule.frequency().probability()))) {
            callback.setReturnValue(false);
        }
    }
}
