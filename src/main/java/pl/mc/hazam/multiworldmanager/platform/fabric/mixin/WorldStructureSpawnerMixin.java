/*
 * Wraps a structure start's per-chunk placement so that structures whose world rule lists mobs are
 * placed inside a generation context carrying that rule's settings. While the pieces are placed,
 * code such as the trial spawner mixin can read those settings through
 * GenerationSpawnerContext.current(). Structures without such a rule, and dimensions without an
 * active definition, are placed exactly as before.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;

import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.GenerationSpawnerContext;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeWorldDefinitions;

@Mixin(StructureStart.class)
abstract class WorldStructureSpawnerMixin {
    @WrapMethod(method = "placeInChunk")
    private void hazam$spawners(
            WorldGenLevel level,
            StructureManager manager,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox bounds,
            ChunkPos pos,
            Operation<Void> original
    ) {
        RuntimeWorldDefinitions.Definition definition =
                RuntimeWorldDefinitions.active(
                        level.getLevel().getServer(),
                        level.getLevel().dimension()
                );
        // The structure's id comes from the level's structure registry, and the lookup happens
        // only when a definition exists.
        Identifier id = definition == null ? null : level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getKey(((StructureStart) (Object) this).getStructure());
        StructureGenerationRule rule = id == null ? null
                : definition.structurePlacements().get(id.toString());
        // A missing rule, or a rule with no mobs, needs no context, so placement runs directly.
        if (rule == null || rule.mobs().isEmpty()) {
            original.call(level, manager, generator, random, bounds, pos);
            return;
        }
        // Unlike feature placement, no origin is passed here. Try-with-resources closes the scope
        // even if placement throws.
        try (GenerationSpawnerContext scope = GenerationSpawnerContext.enter(
                level.getLevel().dimension(),
                rule.settings(),
                null,
                random
        )) {
            original.call(level, manager, generator, random, bounds, pos);
        }
    }
}
