// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (a kind of structure); not the game's code.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One hollow 7 x 5 x 7 piece of {@code material} in the middle of the start chunk, on the surface or
 * {@code depth} blocks below it, with the given spawner block (or none).
 */
public class Structure {
    private final HolderSet<Biome> biomes;
    private final Block material;
    private final int depth;
    private final Block spawner;

    public Structure(HolderSet<Biome> biomes, Block material, int depth, Block spawner) {
        this.biomes = biomes;
        this.material = material;
        this.depth = depth;
        this.spawner = spawner;
    }

    public HolderSet<Biome> biomes() {
        return biomes;
    }

    /** A start at the chunk when the biome at its middle passes {@code validBiome}; the invalid start otherwise. */
    public StructureStart generate(Holder<Structure> selected, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
            StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        int x = chunkPos.getMiddleBlockX();
        int z = chunkPos.getMiddleBlockZ();
        int surface = chunkGenerator.getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
        int y = Math.max(heightAccessor.getMinY(), Math.min(surface - depth, heightAccessor.getMaxY() - 4));
        Holder<Biome> biome = biomeSource.getNoiseBiome(x >> 2, y >> 2, z >> 2, randomState.sampler());
        if (!validBiome.test(biome)) return StructureStart.INVALID_START;
        BoundingBox box = new BoundingBox(x - 3, y, z - 3, x + 3, y + 4, z + 3);
        return new StructureStart(this, chunkPos, references, new PiecesContainer(List.of(new StructurePiece(box, material, spawner))));
    }
}
