// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (one try per grid cell); not the game's code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Random;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** The world is cut into squares of {@code spacing} chunks; each picks one chunk, at least {@code separation} from its far edges. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private static final MapCodec<RandomSpreadStructurePlacement> FIELDS = RecordCodecBuilder.mapCodec(i -> i.group(
            FREQUENCY.forGetter(StructurePlacement::frequency),
            SALT.forGetter(StructurePlacement::salt),
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation)
    ).apply(i, RandomSpreadStructurePlacement::new));
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<RandomSpreadStructurePlacement> decode(DynamicOps<T> ops, Map<String, T> input) {
            return FIELDS.decode(ops, input).flatMap(placement -> placement.spacing > placement.separation
                    ? DataResult.success(placement) : DataResult.error(() -> "Spacing has to be larger than separation"));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(RandomSpreadStructurePlacement input, DynamicOps<T> ops, Map<String, T> fields) {
            return FIELDS.encode(input, ops, fields);
        }
    };

    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(float frequency, int salt, int spacing, int separation) {
        super(frequency, salt);
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing);
        int cellZ = Math.floorDiv(z, spacing);
        Random random = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + salt());
        int range = spacing - separation;
        // Only the linear spread exists here, one nextInt(spacing - separation) per axis;
        // Minecraft's codec also takes a spread_type, whose triangular kind averages two such
        // draws per axis, and its locate offset, frequency reduction method and exclusion zone are
        // read neither.
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos potential = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return potential.x() == x && potential.z() == z;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
