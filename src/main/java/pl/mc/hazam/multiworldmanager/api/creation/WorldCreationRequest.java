/*
 * Describes a world to create: its names, group, dimension type, generator and settings, seed,
 * extensions, options, access, spawn, template, border, and structure and feature rules. Each
 * shorter constructor supplies an empty or default value for its last missing field and delegates
 * to the next longer one, ending at the canonical constructor. The canonical constructor checks
 * the spawn against the border, turns null maps into empty immutable copies, and caps map sizes
 * and contents.
 */
package pl.mc.hazam.multiworldmanager.api.creation;

import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public record WorldCreationRequest(String name, String alias, String group, String dimensionType,
        String generator, String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
        Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation,
        String template, WorldBorderSettings worldBorder, Boolean generateStructures,
        Map<String, Boolean> structureRules, Map<String, StructureGenerationRule> structurePlacements,
        Map<String, FeatureGenerationRule> featureRules) {
    /**
     * This form omits featureRules, which becomes an empty map.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation,
            String template, WorldBorderSettings worldBorder, Boolean generateStructures,
            Map<String, Boolean> structureRules, Map<String, StructureGenerationRule> structurePlacements) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, publicAccess, defaultSpawnLocation, template, worldBorder, generateStructures,
                structureRules, structurePlacements, Map.of());
    }

    /**
     * This form omits structurePlacements, which becomes an empty map. featureRules then becomes
     * empty through the longer form.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation,
            String template, WorldBorderSettings worldBorder, Boolean generateStructures,
            Map<String, Boolean> structureRules) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, publicAccess, defaultSpawnLocation, template, worldBorder, generateStructures,
                structureRules, Map.of());
    }

    /**
     * This form omits structureRules, which becomes empty, along with every rule map after it.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation,
            String template, WorldBorderSettings worldBorder, Boolean generateStructures) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, publicAccess, defaultSpawnLocation, template, worldBorder, generateStructures,
                Map.of());
    }

    /**
     * This form omits generateStructures, which is passed as null. The boxed Boolean keeps null
     * distinct from an explicit false.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation,
            String template, WorldBorderSettings worldBorder) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, publicAccess, defaultSpawnLocation, template, worldBorder, null);
    }

    /**
     * This form omits the world border, and a null border skips the spawn-in-border check.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation,
            String template) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, publicAccess, defaultSpawnLocation, template, null);
    }

    /**
     * This form omits the template, which is left null.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions, boolean publicAccess, WorldSpawnLocation defaultSpawnLocation) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, publicAccess, defaultSpawnLocation, null);
    }

    /**
     * With no access arguments, the world is non-public and has no default spawn location.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions,
            Map<String, String> generatorOptions) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions,
                generatorOptions, false, null);
    }

    /**
     * This form omits generator options, which become an empty map.
     */
    public WorldCreationRequest(String name, String alias, String group, String dimensionType, String generator,
            String preset, Long seed, String generatorParameters, Map<String, Object> extensions) {
        this(name, alias, group, dimensionType, generator, preset, seed, generatorParameters, extensions, Map.of());
    }

    public WorldCreationRequest {
        // The spawn check runs only when both a border and a spawn are given. It uses the border's
        // 0.3 margin, so a spawn right on the edge is refused.
        if (worldBorder != null && defaultSpawnLocation != null && !worldBorder.contains(defaultSpawnLocation))
            throw new IllegalArgumentException(Messages.english("messages.world_creation_request.b951e9a368"));
        // Map.copyOf makes immutable copies, so later changes to the caller's maps do not reach
        // the request. A null key or value in a given map throws.
        extensions = extensions == null ? Map.of() : Map.copyOf(extensions);
        generatorOptions = generatorOptions == null ? Map.of() : Map.copyOf(generatorOptions);
        structureRules = structureRules == null ? Map.of() : Map.copyOf(structureRules);
        structurePlacements = structurePlacements == null ? Map.of() : Map.copyOf(structurePlacements);
        featureRules = featureRules == null ? Map.of() : Map.copyOf(featureRules);
        // Feature rules are capped at 256 entries, and their keys are not pattern-checked here.
        if (featureRules.size() > 256)
            throw new IllegalArgumentException(Messages.english("messages.world_creation_request.d5687648c4"));
        // Structure placements are capped at 256 entries and their keys must be in the minecraft
        // namespace, using lowercase letters, digits, "_", ".", "/" and "-". For example
        // "minecraft:village_plains" passes, while "mymod:tower" or "minecraft:Village" throws.
        if (structurePlacements.size() > 256 || structurePlacements.keySet().stream()
                .anyMatch(id -> !id.matches("minecraft:[a-z0-9_./-]+")))
            throw new IllegalArgumentException(Messages.english("messages.world_creation_request.09fff1be76"));
        // Structure on/off rules follow the same 256-entry cap and id pattern as the placements
        // above.
        if (structureRules.size() > 256 || structureRules.keySet().stream()
                .anyMatch(id -> !id.matches("minecraft:[a-z0-9_./-]+")))
            throw new IllegalArgumentException(Messages.english("messages.world_creation_request.d9908507c6"));
        // Options are capped at 64 entries and at 65,536 characters across all keys and values,
        // with lengths summed as long. For example, 64 entries that each have a 24-character key
        // and a 1000-character value total exactly 65,536 and pass, and one more character throws.
        if (generatorOptions.size() > 64 || generatorOptions.entrySet().stream()
                .mapToLong(item -> (long) item.getKey().length() + item.getValue().length()).sum() > 65_536)
            throw new IllegalArgumentException(Messages.english("messages.world_creation_request.9d32561a32"));
    }
}
