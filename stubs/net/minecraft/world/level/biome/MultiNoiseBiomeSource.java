// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSource (biomes chosen by climate); not the game's code.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

/** Either a named preset ("preset") or an explicit list of biomes with their climates ("biomes"). */
public class MultiNoiseBiomeSource extends BiomeSource {
    private static final Codec<Pair<Climate.ParameterPoint, Holder<Biome>>> ENTRY = RecordCodecBuilder.create(i -> i.group(
            Climate.ParameterPoint.CODEC.fieldOf("parameters").forGetter(Pair::getFirst),
            Biome.CODEC.fieldOf("biome").forGetter(Pair::getSecond)
    ).apply(i, Pair::new));
    private static final MapCodec<List<Pair<Climate.ParameterPoint, Holder<Biome>>>> DIRECT_CODEC =
            ENTRY.listOf().fieldOf("biomes");
    /**
     * Presets are read by registry id only here; the game's preset field also accepts an inline
     * table.
     */
    private static final MapCodec<Holder<MultiNoiseBiomeSourceParameterList>> PRESET_CODEC =
            RegistryFixedCodec.create(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).fieldOf("preset");
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<MultiNoiseBiomeSource> decode(DynamicOps<T> ops, Map<String, T> input) {
            // Here the presence of a "preset" key decides, so a map with both keys reads as a
            // preset. The game's codec tries the "biomes" list first and only falls back to the
            // preset when that fails.
            return input.containsKey("preset") ? PRESET_CODEC.decode(ops, input).map(MultiNoiseBiomeSource::createFromPreset)
                    : DIRECT_CODEC.decode(ops, input).flatMap(entries -> entries.isEmpty()
                            ? DataResult.error(() -> "Need at least one biome")
                            : DataResult.success(createFromList(new Climate.ParameterList<>(entries))));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(MultiNoiseBiomeSource input, DynamicOps<T> ops, Map<String, T> fields) {
            return input.preset != null ? PRESET_CODEC.encode(input.preset, ops, fields)
                    : DIRECT_CODEC.encode(input.direct.values(), ops, fields);
        }
    };

    private final Climate.ParameterList<Holder<Biome>> direct;
    private final Holder<MultiNoiseBiomeSourceParameterList> preset;

    private MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> direct, Holder<MultiNoiseBiomeSourceParameterList> preset) {
        this.direct = direct;
        this.preset = preset;
    }

    public static MultiNoiseBiomeSource createFromList(Climate.ParameterList<Holder<Biome>> parameters) {
        return new MultiNoiseBiomeSource(parameters, null);
    }

    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(null, preset);
    }

    private Climate.ParameterList<Holder<Biome>> parameters() {
        return preset != null ? preset.value().parameters() : direct;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters().values().stream().map(Pair::getSecond);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return parameters().findValue(sampler.sample(x, y, z));
    }
}
