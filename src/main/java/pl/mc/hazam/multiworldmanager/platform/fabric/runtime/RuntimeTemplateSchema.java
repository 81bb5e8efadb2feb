/*
 * Builds a description of what the running server offers for world templates. It covers vanilla
 * registry id lists, dimension height bounds, structure-set placement kinds with their encoded
 * defaults, the set each structure belongs to, and per-preset noise settings. Everything is read
 * from the server's registry access on each call, with no cached state. snapshot gathers these
 * into maps and calls noiseDefaults, which relies on RuntimeWorldPresets.resolve to find each
 * preset's noise generator for each standard dimension. Most lists are cut to the minecraft
 * namespace and sorted, so repeated calls give the same order.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import pl.mc.hazam.multiworldmanager.api.generator.TemplateFieldDescriptor;
import pl.mc.hazam.multiworldmanager.modules.generator.model.NoiseTemplateSettings;

final class RuntimeTemplateSchema {
    private RuntimeTemplateSchema() {
    }

    /**
     * Returns a map with eight fixed top-level keys, built from the registries map, several sorted
     * TreeMaps and the noise defaults, and passes it through TemplateFieldDescriptor.freeze before
     * returning it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Map<String, Object> snapshot(MinecraftServer server) {
        LinkedHashMap<String, Object> registries = new LinkedHashMap<>();
        registries.put("minecraft:worldgen/biome", vanilla(server.registryAccess().lookupOrThrow(Registries.BIOME)
                .listElementIds().map(key -> key.identifier().toString()).toList()));
        registries.put("minecraft:block", vanilla(BuiltInRegistries.BLOCK.keySet().stream().map(Object::toString).toList()));
        // Chunk generator ids keep the minecraft namespace plus the single plots generator id;
        // keySet is already unique, so they are only sorted.
        registries.put("minecraft:chunk_generator", BuiltInRegistries.CHUNK_GENERATOR.keySet().stream()
                .map(Object::toString)
                .filter(id -> id.startsWith("minecraft:") || id.equals("multiworld_hazam_manager:plots"))
                .sorted().toList());
        registries.put("minecraft:worldgen/world_preset", vanilla(server.registryAccess().lookupOrThrow(Registries.WORLD_PRESET)
                .listElementIds().map(key -> key.identifier().toString()).toList()));
        registries.put("minecraft:worldgen/noise_settings", vanilla(server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS)
                .listElementIds().map(key -> key.identifier().toString()).toList()));
        // Only entity types that RuntimeGenerationRules.validateMobs accepts one at a time are
        // listed; an IllegalArgumentException just drops that id. The sort by string form makes
        // the list alphabetical.
        ArrayList<String> mobs = new ArrayList<>();
        for (Identifier key : BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(key -> key.getNamespace().equals("minecraft")).sorted(Comparator.comparing(Object::toString)).toList()) {
            try {
                RuntimeGenerationRules.validateMobs(server, List.of(key.toString()));
                mobs.add(key.toString());
            } catch (IllegalArgumentException ignored) {
            }
        }
        registries.put("minecraft:entity_type", List.copyOf(mobs));

        // Keyed by dimension type id; max_y is inclusive, so minY -64 with height 384 gives max_y
        // -64 + 384 - 1 = 319.
        TreeMap<String, Object> bounds = new TreeMap<>();
        server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE).listElements()
                .filter(holder -> holder.unwrapKey().orElseThrow().identifier().getNamespace().equals("minecraft"))
                .forEach(holder -> {
                    DimensionType type = holder.value();
                    bounds.put(holder.unwrapKey().orElseThrow().identifier().toString(),
                            Map.of("min_y", type.minY(), "max_y", type.minY() + type.height() - 1));
                });
        // The dimension_type list reuses the bounds keys, so both stay sorted and in step.
        registries.put("minecraft:dimension_type", List.copyOf(bounds.keySet()));

        TreeMap<String, Object> placementTypes = new TreeMap<>();
        TreeMap<String, Object> nativeSets = new TreeMap<>();
        TreeMap<String, Object> placementDefaults = new TreeMap<>();
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).listElements()
                .filter(holder -> holder.unwrapKey().orElseThrow().identifier().getNamespace().equals("minecraft"))
                .forEach(holder -> {
                    String id = holder.unwrapKey().orElseThrow().identifier().toString();
                    // Any placement that is not concentric rings is labelled random_spread.
                    placementTypes.put(id, holder.value().placement() instanceof ConcentricRingsStructurePlacement
                            ? "concentric_rings" : "random_spread");
                    // The placement is encoded with registry-aware JSON ops; getOrThrow makes an
                    // encoding failure abort the whole snapshot.
                    JsonObject encoded = StructurePlacement.CODEC.encodeStart(ops, holder.value().placement())
                            .getOrThrow().getAsJsonObject();
                    LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
                    // Copies whichever of these integer fields the encoded placement actually has,
                    // so each set's defaults hold only the keys that apply to its placement kind.
                    for (String field : List.of("spacing", "separation", "distance", "spread", "count")) {
                        if (encoded.has(field)) defaults.put(field, encoded.get(field).getAsInt());
                    }
                    // The probability falls back to 1.0 when the encoded placement has no
                    // frequency field.
                    defaults.put("probability", encoded.has("frequency") ? encoded.get("frequency").getAsDouble() : 1.0D);
                    placementDefaults.put(id, defaults);
                    // Maps each keyed structure to its set id; if a structure sits in several
                    // sets, the last set visited overwrites the earlier ones.
                    holder.value().structures().forEach(entry -> entry.structure().unwrapKey()
                            .ifPresent(structure -> nativeSets.put(structure.identifier().toString(), id)));
                });
        registries.put("minecraft:worldgen/structure_set", List.copyOf(placementTypes.keySet()));
        registries.put("minecraft:worldgen/structure", vanilla(server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .listElementIds().map(key -> key.identifier().toString()).toList()));
        return TemplateFieldDescriptor.freeze(Map.of(
                "available", true,
                "edition", "basic",
                "registries", registries,
                "dimension_bounds", bounds,
                "placement_types", placementTypes,
                "structure_native_sets", nativeSets,
                "placement_defaults", placementDefaults,
                "noise_defaults", noiseDefaults(server)
        ));
    }

    /**
     * For each preset in NoiseTemplateSettings.PRESETS, tries the three standard dimension types
     * and records the noise settings of those that resolve to a minecraft:noise generator.
     * Dimensions that are absent, use another generator, or make resolve throw
     * IllegalArgumentException are skipped. The preset still gets an entry, which may be an empty
     * map.
     */
    private static Map<String, Object> noiseDefaults(MinecraftServer server) {
        TreeMap<String, Object> result = new TreeMap<>();
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (String preset : NoiseTemplateSettings.PRESETS) {
            TreeMap<String, Object> dimensions = new TreeMap<>();
            for (String type : List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")) {
                try {
                    Optional<RuntimeWorldPresets.Selection> selection = RuntimeWorldPresets.resolve(server,
                            preset, type);
                    if (selection.isEmpty() || !selection.get().generatorId().equals("minecraft:noise")) continue;
                    // Parses the generator's settings element through the registry-aware ops; the
                    // parse yields a holder, so value() unwraps it to the actual settings.
                    NoiseGeneratorSettings settings = NoiseGeneratorSettings.CODEC.parse(ops,
                            selection.get().generator().get("settings")).getOrThrow().value();
                    // initial_mobs is the inverse of disableMobGeneration.
                    dimensions.put(type, Map.of(
                            "sea_level", settings.seaLevel(),
                            "default_block", BuiltInRegistries.BLOCK.getKey(
                                    settings.defaultBlock().getBlock()).toString(),
                            "default_fluid", BuiltInRegistries.BLOCK.getKey(
                                    settings.defaultFluid().getBlock()).toString(),
                            "aquifers", settings.isAquifersEnabled(),
                            "ore_veins", settings.oreVeinsEnabled(),
                            "initial_mobs", !settings.disableMobGeneration()
                    ));
                } catch (IllegalArgumentException ignored) {
                }
            }
            result.put(preset, dimensions);
        }
        return result;
    }

    /**
     * Keeps only minecraft: ids, then removes duplicates and sorts them.
     */
    private static List<String> vanilla(List<String> ids) {
        return ids.stream().filter(id -> id.startsWith("minecraft:")).distinct().sorted().toList();
    }
}
