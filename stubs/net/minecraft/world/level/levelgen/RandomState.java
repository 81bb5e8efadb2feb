// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState (the seeded samplers of a generator); not the game's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final Climate.Sampler sampler;

    private RandomState(Climate.Sampler sampler) {
        this.sampler = sampler;
    }

    /** The climate sampler depends on the seed only; settings and noises are not read. */
    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(new Climate.Sampler(seed));
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
