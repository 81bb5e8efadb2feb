// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (where each biome goes); not the game's code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BiomeSource {
    /** A map with "type" naming the source kind in the biome source registry. */
    public static final Codec<BiomeSource> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatch("type", BiomeSource::codec, Function.identity()));

    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can give, in a stable order. */
    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) {
            Set<Holder<Biome>> biomes = new LinkedHashSet<>();
            collectPossibleBiomes().forEach(biomes::add);
            possibleBiomes = Collections.unmodifiableSet(biomes);
        }
        return possibleBiomes;
    }

    /** The biome at quart coordinates (block coordinates divided by 4). */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
