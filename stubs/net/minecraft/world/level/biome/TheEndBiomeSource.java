// Stand-in for Minecraft's net.minecraft.world.level.biome.TheEndBiomeSource (the end's biomes); not the game's code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;

/** The central island near the origin, the outer biomes in rings of changing kind around it. */
public class TheEndBiomeSource extends BiomeSource {
    /** No fields: the biomes come from the biome registry of the {@link RegistryOps}. */
    public static final MapCodec<TheEndBiomeSource> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<TheEndBiomeSource> decode(DynamicOps<T> ops, Map<String, T> input) {
            if (ops instanceof RegistryOps<T> registryOps) {
                return registryOps.<Biome>getter(Registries.BIOME).map(TheEndBiomeSource::create)
                        .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Can't access registry " + Registries.BIOME));
            }
            return DataResult.error(() -> "The end biome source needs registry access");
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(TheEndBiomeSource input, DynamicOps<T> ops, Map<String, T> fields) {
            return DataResult.success(fields);
        }
    };

    private final Holder<Biome> end;
    private final Holder<Biome> highlands;
    private final Holder<Biome> midlands;
    private final Holder<Biome> islands;
    private final Holder<Biome> barrens;

    private TheEndBiomeSource(Holder<Biome> end, Holder<Biome> highlands, Holder<Biome> midlands, Holder<Biome> islands,
            Holder<Biome> barrens) {
        this.end = end;
        this.highlands = highlands;
        this.midlands = midlands;
        this.islands = islands;
        this.barrens = barrens;
    }

    public static TheEndBiomeSource create(HolderGetter<Biome> biomes) {
        return new TheEndBiomeSource(biomes.getOrThrow(Biomes.THE_END), biomes.getOrThrow(Biomes.END_HIGHLANDS),
                biomes.getOrThrow(Biomes.END_MIDLANDS), biomes.getOrThrow(Biomes.SMALL_END_ISLANDS),
                biomes.getOrThrow(Biomes.END_BARRENS));
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(end, highlands, midlands, islands, barrens);
    }

    /**
     * The climate sampler is ignored in this stub: past the central island the outer biome follows
     * distance rings 64 units wide, whereas Minecraft chooses highlands, midlands, small islands
     * or barrens from the end's erosion noise.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        long distanceSquared = (long) x * x + (long) z * z;
        if (distanceSquared <= 256L * 256L) return end;
        long ring = Math.round(Math.sqrt(distanceSquared)) / 64;
        return switch ((int) (ring % 4)) {
            case 0 -> highlands;
            case 1 -> midlands;
            case 2 -> islands;
            default -> barrens;
        };
    }
}
