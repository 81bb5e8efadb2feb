// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions (seed and structure options of a world); not the game's code.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

/**
 * This stub's codec keys the structures flag "generate_structures"; Minecraft uses
 * "generate_features", so a flag saved by the game reads here as the default true.
 */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest, Optional<String> legacyCustomOptions) {
    /** Fields of the world generation settings: "seed", "generate_structures", "bonus_chest", "legacy_custom_options". */
    public static final MapCodec<WorldOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.fieldOf("seed").forGetter(WorldOptions::seed),
            Codec.BOOL.optionalFieldOf("generate_structures", true).forGetter(WorldOptions::generateStructures),
            Codec.BOOL.optionalFieldOf("bonus_chest", false).forGetter(WorldOptions::generateBonusChest),
            Codec.STRING.optionalFieldOf("legacy_custom_options").forGetter(WorldOptions::legacyCustomOptions)
    ).apply(i, WorldOptions::new));

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this(seed, generateStructures, generateBonusChest, Optional.empty());
    }

    public static long randomSeed() {
        return ThreadLocalRandom.current().nextLong();
    }
}
