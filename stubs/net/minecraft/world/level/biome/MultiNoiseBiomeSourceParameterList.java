// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList (a named biome climate table); not the game's code.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MultiNoiseBiomeSourceParameterList {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSourceParameterList(Preset preset, HolderGetter<Biome> biomes) {
        this.parameters = preset.provider().apply(biomes);
    }

    public Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters;
    }

    /** A named table; its climates are the stand-in's own, not the game's. */
    public record Preset(Identifier id, Function<HolderGetter<Biome>, Climate.ParameterList<Holder<Biome>>> provider) {
        public static final Preset OVERWORLD = new Preset(Identifier.withDefaultNamespace("overworld"), biomes -> table(biomes,
                entry(Biomes.DEEP_OCEAN, 0.0F, 0.0F, -0.9F), entry(Biomes.OCEAN, 0.0F, 0.0F, -0.6F),
                entry(Biomes.WARM_OCEAN, 0.8F, 0.0F, -0.6F), entry(Biomes.MUSHROOM_FIELDS, 0.0F, 0.0F, -1.1F),
                entry(Biomes.BEACH, 0.2F, 0.0F, -0.15F), entry(Biomes.RIVER, 0.2F, 0.0F, -0.05F),
                entry(Biomes.SWAMP, 0.3F, 0.5F, 0.05F), entry(Biomes.PLAINS, 0.2F, -0.2F, 0.3F),
                entry(Biomes.FOREST, 0.2F, 0.3F, 0.3F), entry(Biomes.BIRCH_FOREST, 0.1F, 0.1F, 0.3F),
                entry(Biomes.DARK_FOREST, 0.3F, 0.6F, 0.4F), entry(Biomes.TAIGA, -0.4F, 0.2F, 0.3F),
                entry(Biomes.SNOWY_PLAINS, -0.8F, -0.2F, 0.3F), entry(Biomes.DESERT, 0.8F, -0.6F, 0.3F),
                entry(Biomes.SAVANNA, 0.6F, -0.4F, 0.3F), entry(Biomes.JUNGLE, 0.7F, 0.6F, 0.3F),
                entry(Biomes.BADLANDS, 0.9F, -0.8F, 0.6F), entry(Biomes.MEADOW, 0.0F, 0.0F, 0.8F)));
        /**
         * These are the game's temperature and humidity points for the nether, but every offset is
         * 0. The game gives warped forest and basalt deltas nonzero offsets, which raise their
         * fitness score, so those two lose more close calls there than they do here.
         */
        public static final Preset NETHER = new Preset(Identifier.withDefaultNamespace("nether"), biomes -> table(biomes,
                entry(Biomes.NETHER_WASTES, 0.0F, 0.0F, 0.0F), entry(Biomes.SOUL_SAND_VALLEY, 0.0F, -0.5F, 0.0F),
                entry(Biomes.CRIMSON_FOREST, 0.4F, 0.0F, 0.0F), entry(Biomes.WARPED_FOREST, 0.0F, 0.5F, 0.0F),
                entry(Biomes.BASALT_DELTAS, -0.5F, 0.0F, 0.0F)));

        private static Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry(ResourceKey<Biome> biome, float temperature,
                float humidity, float continentalness) {
            return Pair.of(Climate.parameters(temperature, humidity, continentalness, 0.0F, 0.0F, 0.0F, 0.0F), biome);
        }

        @SafeVarargs
        private static Climate.ParameterList<Holder<Biome>> table(HolderGetter<Biome> biomes,
                Pair<Climate.ParameterPoint, ResourceKey<Biome>>... entries) {
            List<Pair<Climate.ParameterPoint, Holder<Biome>>> values = new ArrayList<>();
            for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry : entries)
                values.add(Pair.of(entry.getFirst(), biomes.getOrThrow(entry.getSecond())));
            return new Climate.ParameterList<>(values);
        }
    }
}
