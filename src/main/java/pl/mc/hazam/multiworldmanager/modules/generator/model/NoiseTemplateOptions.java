/*
 * Validates the optional biome-source settings of a noise template and turns them into string
 * generator options. The compact constructor accepts a combination only if it fits the chosen
 * source. fixed needs exactly one biome, checkerboard and filtered need a biome list, and preset
 * allows none of the three biome fields. Every biome and block id must carry the minecraft
 * namespace. generatorOptions then writes only the non-null values, translating source names into
 * the keys the generator reads.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Optional noise biome-source knobs; null values are left out of the generator options. */
public record NoiseTemplateOptions(String biomeSource, String biome, List<String> biomes, Integer biomeScale,
                                   Integer seaLevel, String defaultBlock, String defaultFluid,
                                   Boolean aquifers, Boolean oreVeins, Boolean initialMobs) {
    public static final Set<String> BIOME_SOURCES = Set.of("preset", "fixed", "checkerboard", "filtered");
    public static final int MAX_BIOME_SCALE = 62;
    public static final NoiseTemplateOptions EMPTY = new NoiseTemplateOptions("preset", null, List.of(),
            null, null, null, null, null, null, null);

    public NoiseTemplateOptions {
        // This check runs before the switch, which would otherwise throw NullPointerException on a
        // null source.
        if (biomeSource == null || !BIOME_SOURCES.contains(biomeSource)) throw new IllegalArgumentException(Messages.english("messages.noise_template_options.de5bd9bc55"));
        biomes = List.copyOf(biomes);
        switch (biomeSource) {
            case "fixed" -> {
                vanilla(biome, "biome");
                if (!biomes.isEmpty() || biomeScale != null) incompatible("biomes/biome_scale", "fixed");
            }
            case "checkerboard", "filtered" -> {
                if (biome != null) incompatible("biome", biomeSource);
                // A list must hold between 1 and 256 ids.
                if (biomes.isEmpty() || biomes.size() > 256) throw new IllegalArgumentException(Messages.english("messages.noise_template_options.bab253ff6b", biomeSource));
                biomes.forEach(id -> vanilla(id, "biomes"));
                if (biomeSource.equals("filtered") && biomeScale != null) incompatible("biome_scale", "filtered");
                // Only checkerboard can reach this check with a scale, because filtered has
                // already rejected any scale; the allowed range is 0 to MAX_BIOME_SCALE.
                if (biomeScale != null && (biomeScale < 0 || biomeScale > MAX_BIOME_SCALE)) throw new IllegalArgumentException(Messages.english("messages.noise_template_options.ecbbcc0259"));
            }
            default -> { if (biome != null || !biomes.isEmpty() || biomeScale != null) incompatible("biome/biomes/biome_scale", "preset"); }
        }
        if (defaultBlock != null) vanilla(defaultBlock, "default_block");
        // Only water, lava or air are accepted as the fluid; seaLevel and the three flags are not
        // checked at all.
        if (defaultFluid != null && !Set.of("minecraft:water", "minecraft:lava", "minecraft:air").contains(defaultFluid))
            throw new IllegalArgumentException(Messages.english("messages.noise_template_options.cafe02ad29"));
    }

    public Map<String, String> generatorOptions() {
        Map<String, String> values = new LinkedHashMap<>();
        // For example, checkerboard is written as minecraft:checkerboard, while filtered is
        // written as minecraft:multi_noise.
        if (!biomeSource.equals("preset")) values.put("biome_source", biomeSource.equals("filtered") ? "minecraft:multi_noise" : "minecraft:" + biomeSource);
        if (biome != null) values.put("biome", biome);
        // Filtered lists go under biome_filter and others under biomes, joined by commas, for
        // example minecraft:plains,minecraft:desert.
        if (!biomes.isEmpty()) values.put(biomeSource.equals("filtered") ? "biome_filter" : "biomes", String.join(",", biomes));
        add(values, "biome_scale", biomeScale);
        add(values, "sea_level", seaLevel);
        add(values, "default_block", defaultBlock);
        add(values, "default_fluid", defaultFluid);
        add(values, "aquifers", aquifers);
        add(values, "ore_veins", oreVeins);
        add(values, "initial_mobs", initialMobs);
        return Map.copyOf(values);
    }

    private static void add(Map<String, String> values, String key, Object value) { if (value != null) values.put(key, value.toString()); }
    /**
     * Accepts ids such as minecraft:plains and rejects null, unprefixed or uppercase ids.
     */
    private static void vanilla(String id, String field) { if (id == null || !id.matches("minecraft:[a-z0-9_./-]+")) throw new IllegalArgumentException(Messages.english("messages.noise_template_options.0a28e5f3d0", field)); }
    private static void incompatible(String fields, String mode) { throw new IllegalArgumentException(Messages.english("messages.noise_template_options.c865ff8355", fields, mode)); }
}
