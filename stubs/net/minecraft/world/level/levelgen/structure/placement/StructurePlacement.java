// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (which chunks a structure set uses); not the game's code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /** A map with "type" naming the placement kind, plus "salt" and the optional "frequency". */
    public static final Codec<StructurePlacement> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch("type", StructurePlacement::type, StructurePlacementType::codec));
    static final MapCodec<Float> FREQUENCY = Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F);
    static final MapCodec<Integer> SALT = Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt");

    private final float frequency;
    private final int salt;

    protected StructurePlacement(float frequency, int salt) {
        this.frequency = frequency;
        this.salt = salt;
    }

    public float frequency() {
        return frequency;
    }

    public int salt() {
        return salt;
    }

    /** The placement picks the chunk, and the chunk passes the frequency roll. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        if (!isPlacementChunk(state, x, z)) return false;
        if (frequency >= 1.0F) return true;
        long hash = state.getLevelSeed() ^ x * 341873128712L ^ z * 132897987541L ^ salt * 0x9E3779B97F4A7C15L;
        hash = (hash ^ (hash >>> 31)) * 0xBF58476D1CE4E5B9L;
        return ((hash ^ (hash >>> 29)) >>> 40) / (float) (1 << 24) < frequency;
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);

    public abstract StructurePlacementType<?> type();
}
