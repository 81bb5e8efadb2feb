// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset (a named set of dimensions for new worlds); not the game's code.
package net.minecraft.world.level.levelgen.presets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = Collections.unmodifiableMap(new LinkedHashMap<>(dimensions));
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
