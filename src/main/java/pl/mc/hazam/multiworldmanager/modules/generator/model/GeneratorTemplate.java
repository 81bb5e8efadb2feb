/*
 * Holds one world-generator template: its flat layers, optional border, spawn, plot layout, noise
 * settings and seed, plus per-structure and per-feature rules. The shorter constructors form a
 * chain. Each one fills in the next missing trailing component with an empty map or null and
 * delegates one step up, so every path ends in the compact canonical constructor. That constructor
 * copies the layers and structure placements into unmodifiable collections and hands both rule
 * maps to their validators, so an invalid rule map makes construction fail. view() exposes only
 * the identifying fields, border and spawn.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.List;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;
import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;

/** Immutable generator template. */
public record GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                                String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                                WorldSpawnLocation defaultSpawnLocation, PlotLayoutSettings plots,
                                NoiseTemplateSettings noise, Long seed,
                                Map<String, Boolean> structureRules,
                                Map<String, StructureGenerationRule> structurePlacements,
                                Map<String, FeatureGenerationRule> featureRules) {
    /**
     * One flat layer, made of a block id and its height; nothing here checks either value.
     */
    public record Layer(String block, int height) {}
    /** Constructor without feature rules. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                             WorldSpawnLocation defaultSpawnLocation, PlotLayoutSettings plots,
                             NoiseTemplateSettings noise, Long seed,
                             Map<String, Boolean> structureRules,
                             Map<String, StructureGenerationRule> structurePlacements) {
        // Empty feature rules pass through VanillaFeatureRules.validate and come back as an empty
        // unmodifiable map.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, worldBorder, defaultSpawnLocation,
                plots, noise, seed, structureRules, structurePlacements, Map.of());
    }
    /** Constructor without structure placements. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                             WorldSpawnLocation defaultSpawnLocation, PlotLayoutSettings plots,
                             NoiseTemplateSettings noise, Long seed, Map<String, Boolean> structureRules) {
        // Supplies empty placements here, and the call continues one more step to gain empty
        // feature rules as well.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, worldBorder, defaultSpawnLocation,
                plots, noise, seed, structureRules, Map.of());
    }
    /** Constructor without structure rules. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                             WorldSpawnLocation defaultSpawnLocation, PlotLayoutSettings plots,
                             NoiseTemplateSettings noise, Long seed) {
        // The empty structure-rule map still goes through VanillaStructureRules.validate like any
        // other map.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, worldBorder, defaultSpawnLocation, plots, noise, seed, Map.of());
    }
    /** Constructor without a seed. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                             WorldSpawnLocation defaultSpawnLocation, PlotLayoutSettings plots,
                             NoiseTemplateSettings noise) {
        // A missing seed is stored as null, which the boxed Long component allows.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, worldBorder, defaultSpawnLocation, plots, noise, null);
    }
    /** Constructor without noise settings. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                             WorldSpawnLocation defaultSpawnLocation, PlotLayoutSettings plots) {
        // Noise settings stay null; the compact constructor does not check them.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, worldBorder, defaultSpawnLocation, plots, null);
    }
    /** Constructor without plot settings. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers, WorldBorderSettings worldBorder,
                             WorldSpawnLocation defaultSpawnLocation) {
        // Plot settings stay null and are stored without any check.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, worldBorder, defaultSpawnLocation, null);
    }
    /** Constructor without world border or default spawn location. */
    public GeneratorTemplate(int schemaVersion, String id, String name, String dimensionType, String generator,
                             String biome, List<Layer> layers) {
        // Both border and spawn become null; this shortest form passes through the six other
        // delegating constructors before reaching the canonical one.
        this(schemaVersion, id, name, dimensionType, generator, biome, layers, null, null);
    }
    public GeneratorTemplate {
        // List.copyOf throws NullPointerException on a null list or a null element, and the stored
        // list cannot be modified.
        layers = List.copyOf(layers);
        structureRules = VanillaStructureRules.validate(structureRules);
        // Placements are copied without further checks; Map.copyOf throws NullPointerException on
        // a null map, key or value.
        structurePlacements = Map.copyOf(structurePlacements);
        featureRules = VanillaFeatureRules.validate(featureRules);
    }
    /**
     * Layers, plots, noise, seed and all rule maps are left out of the public view.
     */
    public GeneratorTemplateView view() { return new GeneratorTemplateView(id, name, dimensionType, generator, worldBorder, defaultSpawnLocation); }
}
