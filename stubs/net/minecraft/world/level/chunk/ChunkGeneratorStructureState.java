// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (which structure sets a generator places, and where); not the game's code.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

/**
 * Holds the structure sets whose structures can appear in the generator's biomes. The ring positions
 * of the sets with a structure possible in those biomes are worked out once, on first use.
 */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final long concentricRingsSeed;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> ringPositions = new HashMap<>();
    private boolean hasGeneratedPositions;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed, long concentricRingsSeed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.concentricRingsSeed = concentricRingsSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long seed, BiomeSource biomeSource,
            Stream<Holder<StructureSet>> structureSets) {
        List<Holder<StructureSet>> sets = structureSets.filter(set -> hasBiomesForStructureSet(set.value(), biomeSource)).toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, 0L, sets);
    }

    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
            HolderLookup<StructureSet> structureSets) {
        List<Holder<StructureSet>> sets = structureSets.listElements()
                .filter(set -> hasBiomesForStructureSet(set.value(), biomeSource))
                .<Holder<StructureSet>>map(set -> set).toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, seed, sets);
    }

    private static boolean hasBiomesForStructureSet(StructureSet set, BiomeSource biomeSource) {
        Set<Holder<Biome>> possible = biomeSource.possibleBiomes();
        return set.structures().stream().anyMatch(entry -> entry.structure().value().biomes().stream().anyMatch(possible::contains));
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public synchronized void ensureStructuresGenerated() {
        if (!hasGeneratedPositions) {
            generatePositions();
            hasGeneratedPositions = true;
        }
    }

    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        ensureStructuresGenerated();
        return ringPositions.getOrDefault(placement, List.of());
    }

    private void generatePositions() {
        Set<Holder<Biome>> possible = biomeSource.possibleBiomes();
        possibleStructureSets().forEach(set -> {
            StructureSet value = set.value();
            boolean placed = false;
            for (StructureSet.StructureSelectionEntry entry : value.structures()) {
                Structure structure = entry.structure().value();
                if (structure.biomes().stream().anyMatch(possible::contains)) placed = true;
            }
            if (placed && value.placement() instanceof ConcentricRingsStructurePlacement rings)
                ringPositions.put(rings, generateRingPositions(rings));
        });
    }

    /**
     * {@code count} chunk positions on rings around the origin: the first ring at 4 x distance chunks,
     * each further ring 6 x distance further out with more positions, angles and radii jittered.
     */
    private List<ChunkPos> generateRingPositions(ConcentricRingsStructurePlacement placement) {
        List<ChunkPos> positions = new ArrayList<>();
        if (placement.count() == 0) return positions;
        // The salt is mixed in here, where Minecraft seeds ring positions with the rings seed
        // alone.
        Random random = new Random(concentricRingsSeed ^ placement.salt());
        double angle = random.nextDouble() * Math.PI * 2.0;
        int ring = 0;
        int inRing = 0;
        int perRing = Math.max(placement.spread(), 1);
        for (int i = 0; i < placement.count(); i++) {
            double radius = 4 * placement.distance() + placement.distance() * ring * 6 + (random.nextDouble() - 0.5) * placement.distance() * 2.5;
            // The jittered point is kept as is, where Minecraft moves each position to a nearby
            // preferred biome found by a biome search.
            positions.add(new ChunkPos((int) Math.round(Math.cos(angle) * radius), (int) Math.round(Math.sin(angle) * radius)));
            angle += Math.PI * 2.0 / perRing;
            if (++inRing == perRing) {
                ring++;
                inRing = 0;
                // Not capped by the positions still to place, as Minecraft caps it, so the last
                // ring's spacing can differ.
                perRing += 2 * perRing / (ring + 1);
                angle += random.nextDouble() * Math.PI * 2.0;
            }
        }
        return positions;
    }
}
