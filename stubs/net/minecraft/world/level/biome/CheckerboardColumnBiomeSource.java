// Stand-in for Minecraft's net.minecraft.world.level.biome.CheckerboardColumnBiomeSource (biomes in a checkerboard); not the game's code.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;

/** Squares of 2^(scale+2) blocks cycle through the listed biomes. */
public class CheckerboardColumnBiomeSource extends BiomeSource {
    public static final MapCodec<CheckerboardColumnBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.BIOME).flatXmap(CheckerboardColumnBiomeSource::nonEmpty,
                    CheckerboardColumnBiomeSource::nonEmpty).fieldOf("biomes").forGetter(source -> source.allowedBiomes),
            Codec.intRange(0, 62).optionalFieldOf("scale", 2).forGetter(source -> source.size - 2)
    ).apply(i, CheckerboardColumnBiomeSource::new));

    private final HolderSet<Biome> allowedBiomes;
    private final int size;

    public CheckerboardColumnBiomeSource(HolderSet<Biome> allowedBiomes, int scale) {
        this.allowedBiomes = allowedBiomes;
        this.size = scale + 2;
    }

    private static DataResult<HolderSet<Biome>> nonEmpty(HolderSet<Biome> biomes) {
        return biomes.size() == 0 ? DataResult.error(() -> "Biome list cannot be empty") : DataResult.success(biomes);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return allowedBiomes.stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return allowedBiomes.get(Math.floorMod((x >> size) + (z >> size), allowedBiomes.size()));
    }
}
