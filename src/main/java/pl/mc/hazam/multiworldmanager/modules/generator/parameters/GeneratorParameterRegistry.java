/*
 * Keeps, per generator id, the list of descriptors for the settings a user may set on a world
 * generator. Each descriptor ties a short key to a dotted JSON path, a value type and, where
 * given, a registry to draw ids from. The constructor seeds "minecraft:noise", "minecraft:flat"
 * and an empty "minecraft:debug". parameters reads a list, and register appends to one after
 * checking that no key or path clashes. Stored lists are immutable, and each registration replaces
 * the old list with a new one.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class GeneratorParameterRegistry {
    /**
     * Concurrent so parameters can read without the lock that register holds while it reads,
     * merges and replaces a list.
     */
    private final Map<String, List<GeneratorParameterDescriptor>> schemas = new ConcurrentHashMap<>();

    public GeneratorParameterRegistry() {
        // The conditional entries carry "biome_source" and one variant id, linking each to the
        // biome_source entry above them; e.g. biome goes with "minecraft:fixed", while biomes and
        // biome_scale both go with "minecraft:checkerboard". default_fluid is built directly
        // rather than through field so it can list water, lava and air as its examples.
        schemas.put("minecraft:noise", List.of(
                field(
                        "biome_source",
                        "biome_source.type",
                        Messages.english("messages.generator_parameter_registry.fdb8014c53"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIER,
                        "minecraft:worldgen/biome_source"
                ),
                conditional(
                        "biome",
                        "biome_source.biome",
                        Messages.english("messages.generator_parameter_registry.761e880c13"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIER,
                        "minecraft:worldgen/biome",
                        "minecraft:fixed"
                ),
                conditional(
                        "biome_preset",
                        "biome_source.preset",
                        Messages.english("messages.generator_parameter_registry.f7b81d73f9"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIER,
                        "minecraft:worldgen/multi_noise_biome_source_parameter_list",
                        "minecraft:multi_noise"
                ),
                conditional(
                        "biomes",
                        "biome_source.biomes",
                        Messages.english("messages.generator_parameter_registry.a3d549c411"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIERS,
                        "minecraft:worldgen/biome",
                        "minecraft:checkerboard"
                ),
                conditional(
                        "biome_scale",
                        "biome_source.scale",
                        Messages.english("messages.generator_parameter_registry.9a99b051b9"),
                        GeneratorParameterDescriptor.ValueType.INTEGER,
                        null,
                        "minecraft:checkerboard"
                ),
                conditional(
                        "biome_filter",
                        "biome_source.hworld_filter",
                        Messages.english("messages.generator_parameter_registry.fa70e93aaf"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIERS,
                        "minecraft:worldgen/biome",
                        "minecraft:multi_noise"
                ),
                field(
                        "sea_level",
                        "settings.sea_level",
                        Messages.english("messages.generator_parameter_registry.560ecb8405"),
                        GeneratorParameterDescriptor.ValueType.INTEGER,
                        null
                ),
                field(
                        "default_block",
                        "settings.default_block",
                        Messages.english("messages.generator_parameter_registry.eca95dcc0b"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIER,
                        "minecraft:block"
                ),
                new GeneratorParameterDescriptor(
                        "default_fluid",
                        "settings.default_fluid",
                        Messages.english("messages.generator_parameter_registry.af3918407d"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIER,
                        null,
                        List.of("minecraft:water", "minecraft:lava", "minecraft:air"),
                        null,
                        false,
                        null,
                        Set.of()
                ),
                field(
                        "aquifers",
                        "settings.aquifers_enabled",
                        Messages.english("messages.generator_parameter_registry.0362e4a2f8"),
                        GeneratorParameterDescriptor.ValueType.BOOLEAN,
                        null
                ),
                field(
                        "ore_veins",
                        "settings.ore_veins_enabled",
                        Messages.english("messages.generator_parameter_registry.a7d2d1b3b9"),
                        GeneratorParameterDescriptor.ValueType.BOOLEAN,
                        null
                ),
                field(
                        "initial_mobs",
                        "settings.disable_mob_generation",
                        Messages.english("messages.generator_parameter_registry.3b4c059f87"),
                        GeneratorParameterDescriptor.ValueType.BOOLEAN,
                        null
                )
        ));

        // The flat generator has no conditional entries; layers uses the LAYERS type, whose text
        // form GeneratorParameterValues.decode turns into block and height objects.
        schemas.put("minecraft:flat", List.of(
                field(
                        "biome",
                        "settings.biome",
                        Messages.english("messages.generator_parameter_registry.63d69409a7"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIER,
                        "minecraft:worldgen/biome"
                ),
                field(
                        "layers",
                        "settings.layers",
                        Messages.english("messages.generator_parameter_registry.d05347af1a"),
                        GeneratorParameterDescriptor.ValueType.LAYERS,
                        "minecraft:block"
                ),
                field(
                        "lakes",
                        "settings.lakes",
                        Messages.english("messages.generator_parameter_registry.66e03d91ec"),
                        GeneratorParameterDescriptor.ValueType.BOOLEAN,
                        null
                ),
                field(
                        "features",
                        "settings.features",
                        Messages.english("messages.generator_parameter_registry.a399ca66b4"),
                        GeneratorParameterDescriptor.ValueType.BOOLEAN,
                        null
                ),
                field(
                        "structures",
                        "settings.structure_overrides",
                        Messages.english("messages.generator_parameter_registry.e7f5db390c"),
                        GeneratorParameterDescriptor.ValueType.IDENTIFIERS,
                        "minecraft:worldgen/structure_set"
                )
        ));
        // An empty list is still stored so the debug generator has an entry, though parameters
        // returns the same empty result for an unknown id.
        schemas.put("minecraft:debug", List.of());
    }

    /**
     * Returns the stored immutable list, or an empty list when the generator has no entry.
     */
    public List<GeneratorParameterDescriptor> parameters(String generator) {
        return schemas.getOrDefault(generator, List.of());
    }

    /**
     * Synchronized so two registrations for one generator cannot both read the old list and each
     * drop the other's additions.
     */
    public synchronized void register(String generator, List<GeneratorParameterDescriptor> descriptors) {
        // The id must be lowercase namespace:path, e.g. "example:caves"; null is rejected here
        // rather than failing later.
        if (generator == null || !generator.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(Messages.english("messages.generator_parameter_registry.219d457267"));
        }
        // Starts from the current list, which is empty for an unknown generator, so built-in
        // entries take part in the clash check.
        ArrayList<GeneratorParameterDescriptor> merged = new ArrayList<>(parameters(generator));
        // List.copyOf takes a snapshot and throws on a null list or null element; since merged
        // grows inside the loop, two new descriptors that clash with each other are caught too.
        for (GeneratorParameterDescriptor descriptor : List.copyOf(descriptors)) {
            // A clash is an equal key, an equal path, or one path nested under the other:
            // "settings" against an existing "settings.sea_level" clashes, but "settings.sea" does
            // not, because the prefix test needs the following dot.
            if (merged.stream().anyMatch(old -> old.key().equals(descriptor.key())
                    || old.jsonPath().equals(descriptor.jsonPath())
                    || old.jsonPath().startsWith(descriptor.jsonPath() + ".")
                    || descriptor.jsonPath().startsWith(old.jsonPath() + "."))) {
                throw new IllegalArgumentException(Messages.english("messages.generator_parameter_registry.a6a21465fd", descriptor.key()));
            }
            merged.add(descriptor);
        }
        // Only reached when every descriptor passed, so a rejected batch leaves the stored list as
        // it was.
        schemas.put(generator, List.copyOf(merged));
    }

    /**
     * Plain entry with no dependency; only sea_level gets examples, chosen here by key.
     */
    private static GeneratorParameterDescriptor field(
            String key,
            String path,
            String description,
            GeneratorParameterDescriptor.ValueType type,
            String registry
    ) {
        List<String> examples = key.equals("sea_level") ? List.of("63", "32", "0") : List.of();
        return new GeneratorParameterDescriptor(key, path, description, type, registry, examples, null, false, null, Set.of());
    }

    /**
     * Like field but ties the entry to biome_source and the given variant; only biome_scale gets
     * examples, again chosen by key.
     */
    private static GeneratorParameterDescriptor conditional(
            String key,
            String path,
            String description,
            GeneratorParameterDescriptor.ValueType type,
            String registry,
            String variant
    ) {
        return new GeneratorParameterDescriptor(
                key,
                path,
                description,
                type,
                registry,
                key.equals("biome_scale") ? List.of("2", "4", "8") : List.of(),
                null,
                false,
                "biome_source",
                Set.of(variant)
        );
    }
}
