// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement (positions on rings around the origin); not the game's code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    /**
     * Unlike Minecraft's codec, this one reads no preferred_biomes, locate offset, frequency
     * reduction method or exclusion zone.
     */
    public static final MapCodec<ConcentricRingsStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            FREQUENCY.forGetter(StructurePlacement::frequency),
            SALT.forGetter(StructurePlacement::salt),
            Codec.intRange(0, 1023).fieldOf("distance").forGetter(ConcentricRingsStructurePlacement::distance),
            Codec.intRange(0, 1023).fieldOf("spread").forGetter(ConcentricRingsStructurePlacement::spread),
            Codec.intRange(1, 4095).fieldOf("count").forGetter(ConcentricRingsStructurePlacement::count)
    ).apply(i, ConcentricRingsStructurePlacement::new));

    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(float frequency, int salt, int distance, int spread, int count) {
        super(frequency, salt);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() {
        return distance;
    }

    public int spread() {
        return spread;
    }

    public int count() {
        return count;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        // A null ring list throws here, where Minecraft answers false.
        return state.getRingPositionsFor(this).contains(new ChunkPos(x, z));
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.CONCENTRIC_RINGS;
    }
}
