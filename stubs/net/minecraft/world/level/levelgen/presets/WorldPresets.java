// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPresets (keys of the vanilla world presets); not the game's code.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = register("normal");
    public static final ResourceKey<WorldPreset> FLAT = register("flat");
    public static final ResourceKey<WorldPreset> LARGE_BIOMES = register("large_biomes");
    public static final ResourceKey<WorldPreset> AMPLIFIED = register("amplified");
    public static final ResourceKey<WorldPreset> SINGLE_BIOME_SURFACE = register("single_biome_surface");
    public static final ResourceKey<WorldPreset> DEBUG = register("debug_all_block_states");

    private WorldPresets() {
    }

    private static ResourceKey<WorldPreset> register(String path) {
        return ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace(path));
    }
}
