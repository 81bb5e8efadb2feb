// Stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise (noise definitions; only their type is used); not the game's code.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

public final class NormalNoise {
    private NormalNoise() {
    }

    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }
}
