// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (a dimension's terrain, structures and features); not the game's code.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    /** A map with "type" naming the generator kind in the chunk generator registry. */
    public static final Codec<ChunkGenerator> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch("type", ChunkGenerator::codec, Function.identity()));

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.createForNormal(random, seed, biomeSource, structureSets);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /** Fills the chunk's terrain blocks. */
    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
            ChunkAccess chunk);

    /** The column the terrain fill would give at the block column x, z. */
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random);

    /** One above the highest terrain block the heightmap type counts at x, z. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random);

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return getBaseHeight(x, z, type, height, random);
    }

    /** Starts, in this chunk, at most one structure of each structure set whose placement picks the chunk. */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
            ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> dimension) {
        state.ensureStructuresGenerated();
        ChunkPos pos = chunk.getPos();
        SectionPos section = SectionPos.of(pos, SectionPos.blockToSectionCoord(chunk.getMinY()));
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x(), pos.z())) continue;
            List<StructureSet.StructureSelectionEntry> candidates = new ArrayList<>(set.value().structures());
            // The pick here comes from a java.util.Random over seed, chunk and salt, where
            // Minecraft seeds a world-gen random with the chunk's large-feature seed, so picks
            // differ.
            Random random = new Random(state.getLevelSeed() ^ pos.pack() * 0x5DEECE66DL ^ set.value().placement().salt());
            while (!candidates.isEmpty()) {
                StructureSet.StructureSelectionEntry picked = pickWeighted(candidates, random);
                if (tryGenerateStructure(picked, structures, registries, state.randomState(), templates, state.getLevelSeed(),
                        chunk, pos, section, dimension)) break;
                candidates.remove(picked);
            }
        }
    }

    private static StructureSet.StructureSelectionEntry pickWeighted(List<StructureSet.StructureSelectionEntry> entries, Random random) {
        int total = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
        int roll = random.nextInt(Math.max(total, 1));
        for (StructureSet.StructureSelectionEntry entry : entries) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        return entries.getFirst();
    }

    private boolean tryGenerateStructure(StructureSet.StructureSelectionEntry selected, StructureManager structures,
            RegistryAccess registries, RandomState random, StructureTemplateManager templates, long seed, ChunkAccess chunk,
            ChunkPos pos, SectionPos section, ResourceKey<Level> dimension) {
        Structure structure = selected.structure().value();
        StructureStart existing = structures.getStartForStructure(section, structure, chunk);
        int references = existing == null ? 0 : existing.getReferences();
        HolderSet<Biome> biomes = structure.biomes();
        Predicate<Holder<Biome>> validBiome = biomes::contains;
        StructureStart start = structure.generate(selected.structure(), dimension, registries, this, biomeSource, random, templates,
                seed, pos, references, chunk, validBiome);
        if (!start.isValid()) return false;
        structures.setStartForStructure(section, structure, start, chunk);
        return true;
    }

    /** Places the pieces of the structures started in this chunk, then the biome's features, step by step. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        // One random serves every structure and feature here, where Minecraft reseeds its
        // world-gen random for each feature from the decoration seed, feature index and step.
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.pack() * 0x9E3779B97F4A7C15L);
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX(),
                level.getMaxY(), pos.getMaxBlockZ());
        // Every structure piece goes in before any feature here; Minecraft interleaves them,
        // placing each decoration step's structures and then that step's features.
        for (StructureStart start : List.copyOf(chunk.getAllStarts().values()))
            start.placeInChunk(level, structures, this, random, box, pos);
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        // Features come from the one biome at the chunk's centre cell, where Minecraft gathers the
        // biomes of the chunk and its neighbours.
        Holder<Biome> biome = chunk.getNoiseBiome(pos.x() * 4 + 2, 0, pos.z() * 4 + 2);
        if (biome == null) return;
        for (HolderSet<PlacedFeature> step : getBiomeGenerationSettings(biome).features())
            for (Holder<PlacedFeature> feature : step) feature.value().placeWithBiomeCheck(level, this, random, origin);
    }
}
