// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseSettings (a generator's vertical range); not the game's code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    /**
     * No field ranges are checked here, while the game limits the size fields to 1 to 4 and
     * rejects a min_y plus height above its build limit.
     */
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.<NoiseSettings>create(i -> i.group(
            Codec.INT.fieldOf("min_y").forGetter(NoiseSettings::minY),
            Codec.INT.fieldOf("height").forGetter(NoiseSettings::height),
            Codec.INT.fieldOf("size_horizontal").forGetter(NoiseSettings::noiseSizeHorizontal),
            Codec.INT.fieldOf("size_vertical").forGetter(NoiseSettings::noiseSizeVertical)
    ).apply(i, NoiseSettings::new)).flatXmap(NoiseSettings::guard, NoiseSettings::guard);

    /** Both bounds lie on multiples of 16 and the range is not empty. */
    private static DataResult<NoiseSettings> guard(NoiseSettings settings) {
        if (settings.minY % 16 != 0) return DataResult.error(() -> "min_y has to be a multiple of 16");
        if (settings.height <= 0 || settings.height % 16 != 0) return DataResult.error(() -> "height has to be a positive multiple of 16");
        return DataResult.success(settings);
    }
}
