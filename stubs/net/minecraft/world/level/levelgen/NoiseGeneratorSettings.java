// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (a noise generator's settings, a subset); not the game's code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Noise router, surface rules and spawn target are not modelled. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, int seaLevel,
        boolean disableMobGeneration, boolean aquifersEnabled, boolean oreVeinsEnabled, boolean useLegacyRandomSource) {
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel),
            Codec.BOOL.fieldOf("disable_mob_generation").forGetter(NoiseGeneratorSettings::disableMobGeneration),
            Codec.BOOL.fieldOf("aquifers_enabled").forGetter(NoiseGeneratorSettings::aquifersEnabled),
            Codec.BOOL.fieldOf("ore_veins_enabled").forGetter(NoiseGeneratorSettings::oreVeinsEnabled),
            Codec.BOOL.fieldOf("legacy_random_source").forGetter(NoiseGeneratorSettings::useLegacyRandomSource)
    ).apply(i, NoiseGeneratorSettings::new));
    /** An id of the noise settings registry, or inline settings. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = RegistryFileCodec.create(Registries.NOISE_SETTINGS, DIRECT_CODEC);
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> LARGE_BIOMES = key("large_biomes");
    public static final ResourceKey<NoiseGeneratorSettings> AMPLIFIED = key("amplified");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");
    public static final ResourceKey<NoiseGeneratorSettings> CAVES = key("caves");
    public static final ResourceKey<NoiseGeneratorSettings> FLOATING_ISLANDS = key("floating_islands");

    private static ResourceKey<NoiseGeneratorSettings> key(String path) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(path));
    }

    /** Overworld-like settings for generators that have none of their own. */
    public static NoiseGeneratorSettings dummy() {
        // Water is the default fluid here, while the game's dummy settings use air.
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), 63, true, false, false, false);
    }

    public boolean isAquifersEnabled() {
        return aquifersEnabled;
    }
}
