/*
 * Builds, inspects, edits and tracks the world-generation definition (a level stem plus world
 * options) of runtime worlds on a Minecraft server. prepareCreation turns a creation request into
 * a stem JSON and an options JSON. It picks the generator from an explicit id, a world preset or
 * the dimension type's vanilla default, merges raw or schema-driven parameters, and parses
 * everything through the game codecs so invalid input fails before any world exists. inspect
 * recovers an existing world's definition from admin-configured data, the server registry, or the
 * saved world_gen_settings.dat after data fixing, substituting a vanilla stem when the saved one
 * cannot be used; resolve, configure, edit and prepareTemplateApplication build on it and report
 * through facts as key-sorted map trees. Definitions installed per server and dimension are read
 * back by active and settings until discard or clear removes them.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenInspection;
import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.catalog.VanillaWorldgenFallback;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldgenSourceSelector;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldgenUnavailableException;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationPreparation;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationSpec;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaFeatureRules;
import pl.mc.hazam.multiworldmanager.modules.generator.model.VanillaStructureRules;
import pl.mc.hazam.multiworldmanager.modules.generator.parameters.GeneratorParameterRegistry;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.platform.fabric.generator.PlotsChunkGenerator;

public final class RuntimeWorldDefinitions {
    /**
     * Two-level registry: server, then level key, then the definition installed for it. Inner maps
     * are created lazily by install, and both levels are concurrent so install, discard and active
     * need no outside locking. Entries stay until discard or clear removes them.
     */
    private static final java.util.Map<MinecraftServer, java.util.Map<ResourceKey<net.minecraft.world.level.Level>, Definition>> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Immutable description of one world's generation. stem and settings are the parsed game
     * objects, while encodedStem and encodedOptions are the same data as plain key-sorted map
     * trees built by tree. source is a readable origin text, and sourceDimensionKey is the saved
     * dimension the stem came from, or null. fallback and fallbackReason mark a substituted
     * vanilla stem. The three rule maps carry per-world structure and feature overrides.
     */
    public record Definition(LevelStem stem, WorldGenSettings settings, String source, String sourceDimensionKey,
                             java.util.Map<String, Object> encodedStem, java.util.Map<String, Object> encodedOptions,
                             boolean fallback, String fallbackReason, java.util.Map<String, Boolean> structureRules,
                             java.util.Map<String, StructureGenerationRule> structurePlacements,
                             java.util.Map<String, FeatureGenerationRule> featureRules) {
        /**
         * The rule maps are normalised first, so the height checks below see the validated
         * versions. Map.copyOf makes placements immutable and throws on a null map, key or value.
         * Each placement and feature rule is passed to RuntimeGenerationRules.heights with the
         * stem's dimension type, so anything that call rejects stops construction; its return
         * value is not used.
         */
        public Definition {
            structureRules = VanillaStructureRules.validate(structureRules);
            structurePlacements = java.util.Map.copyOf(structurePlacements);
            featureRules = VanillaFeatureRules.validate(featureRules);
            structurePlacements.values().forEach(rule ->
                    RuntimeGenerationRules.heights(stem.type().value(), rule.settings()));
            featureRules.values().forEach(rule ->
                    RuntimeGenerationRules.heights(stem.type().value(), rule.settings()));
        }

        /**
         * Shorter constructors default every rule map they omit to an empty immutable map, so the
         * canonical constructor always receives non-null maps.
         */
        public Definition(LevelStem stem, WorldGenSettings settings, String source, String sourceDimensionKey,
                          java.util.Map<String, Object> encodedStem, java.util.Map<String, Object> encodedOptions,
                          boolean fallback, String fallbackReason) {
            this(stem, settings, source, sourceDimensionKey, encodedStem, encodedOptions, fallback,
                    fallbackReason, java.util.Map.of());
        }

        public Definition(LevelStem stem, WorldGenSettings settings, String source, String sourceDimensionKey,
                          java.util.Map<String, Object> encodedStem, java.util.Map<String, Object> encodedOptions,
                          boolean fallback, String fallbackReason,
                          java.util.Map<String, Boolean> structureRules) {
            this(stem, settings, source, sourceDimensionKey, encodedStem, encodedOptions, fallback,
                    fallbackReason, structureRules, java.util.Map.of());
        }

        public Definition(LevelStem stem, WorldGenSettings settings, String source, String sourceDimensionKey,
                          java.util.Map<String, Object> encodedStem, java.util.Map<String, Object> encodedOptions,
                          boolean fallback, String fallbackReason,
                          java.util.Map<String, Boolean> structureRules,
                          java.util.Map<String, StructureGenerationRule> structurePlacements) {
            this(stem, settings, source, sourceDimensionKey, encodedStem, encodedOptions, fallback,
                    fallbackReason, structureRules, structurePlacements, java.util.Map.of());
        }
    }

    /**
     * Pairs the recovered definition, which is null when no usable stem could be found, with the
     * facts reported to callers.
     */
    public record Inspection(Definition definition, WorldgenInspection facts) {
    }

    /**
     * Uses a fresh parameter registry, so only the schemas that registry builds by default are
     * used to apply options and explain codec errors.
     */
    public static PreparedWorldCreation prepareCreation(MinecraftServer server, WorldCreationRequest request) {
        return prepareCreation(server, request, new GeneratorParameterRegistry());
    }

    /**
     * Validates a creation request end to end without creating anything. It resolves the generator
     * and its base JSON, merges parameters, parses the stem, checks heights and layers, fixes the
     * seed and builds the options. The returned facts hold the encoded stem and options, which
     * later steps parse again to build the world.
     */
    public static PreparedWorldCreation prepareCreation(
            MinecraftServer server,
            WorldCreationRequest request,
            GeneratorParameterRegistry parameterSchemas
    ) {
        // Rule maps are validated against the server registries before any generator work, so a
        // bad rule name fails early whatever else the request contains.
        java.util.Map<String, Boolean> structureRules =
                validateStructureRules(server, request.structureRules());
        java.util.Map<String, StructureGenerationRule> structurePlacements =
                RuntimeStructureOverrides.validate(server, request.structurePlacements());
        java.util.Map<String, FeatureGenerationRule> featureRules =
                RuntimeFeatureRules.validate(server, request.featureRules());
        String dimensionType = request.dimensionType();
        // Only the three vanilla dimension types have a default noise settings id. Any other type
        // yields null, which means no implicit noise generator is available.
        String defaultSettings = switch (dimensionType) {
            case "minecraft:overworld" -> "minecraft:overworld";
            case "minecraft:the_nether" -> "minecraft:nether";
            case "minecraft:the_end" -> "minecraft:end";
            default -> null;
        };
        java.util.Optional<RuntimeWorldPresets.Selection> worldPreset =
                RuntimeWorldPresets.resolve(server, request.preset(), dimensionType);
        // Generator choice: a non-blank explicit generator wins, then the resolved preset's
        // generator, then minecraft:noise for vanilla dimension types. For example, dimension
        // minecraft:the_nether with no generator and no matching preset yields minecraft:noise,
        // while a custom dimension type with neither yields null.
        String generatorId = request.generator() == null || request.generator().isBlank()
                ? worldPreset.map(RuntimeWorldPresets.Selection::generatorId)
                .orElse(defaultSettings == null ? null : "minecraft:noise")
                : request.generator();
        // Reached for a non-vanilla dimension type when neither a generator nor a resolvable
        // preset was given.
        if (generatorId == null) {
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.a8da82a6ab"));
        }
        // An explicit generator may not contradict the resolved preset. For example, a preset
        // whose generator is minecraft:flat together with generator minecraft:noise is rejected,
        // and the message names both ids.
        if (worldPreset.isPresent() && !worldPreset.get().generatorId().equals(generatorId)) {
            throw new IllegalArgumentException(Messages.english(
                    "messages.runtime_world_definitions.4f1596edd0",
                    worldPreset.get().id(),
                    worldPreset.get().generatorId(),
                    generatorId));
        }
        // Identifier.parse throws on a malformed id. The dimension type must also exist in the
        // server's dynamic registry, not merely be well formed.
        Identifier dimensionId = Identifier.parse(dimensionType);
        if (server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE)
                .get(ResourceKey.create(Registries.DIMENSION_TYPE, dimensionId)).isEmpty()) {
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.79295e4376", dimensionType));
        }
        Identifier generatorKey = Identifier.parse(generatorId);
        // The generator id must be a registered chunk generator codec type, otherwise the stem
        // codec below could not decode it.
        if (!BuiltInRegistries.CHUNK_GENERATOR.containsKey(generatorKey)) {
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.8086ceda08", generatorId));
        }
        Gson gson = new Gson();
        JsonObject generator = new JsonObject();
        // Base generator JSON, first match wins. A resolved world preset's generator comes first,
        // deep-copied so later edits do not change the preset's JSON. Next, for a non-minecraft
        // generator with no preset or "default", that generator's default preset if one exists.
        // Then the vanilla noise generator for the dimension, then the default flat layout.
        // Anything else starts from an empty object that parameters must fill in.
        if (worldPreset.isPresent()) generator = worldPreset.get().generator().deepCopy();
        else if (!generatorId.startsWith("minecraft:")
                && (request.preset() == null || request.preset().isBlank()
                || request.preset().equals("default"))) {
            java.util.Optional<RuntimeWorldPresets.Selection> generatorPreset =
                    RuntimeWorldPresets.defaultForGenerator(server, generatorId, dimensionType);
            if (generatorPreset.isPresent()) generator = generatorPreset.get().generator().deepCopy();
        }
        else if ("minecraft:noise".equals(generatorId) && defaultSettings != null)
            generator = gson.toJsonTree(VanillaWorldgenFallback.stem(dimensionType).get("generator")).getAsJsonObject();
        else if ("minecraft:flat".equals(generatorId)) {
            // The default flat settings need biome, structure-set and placed-feature lookups. The
            // registry-aware JsonOps encode registry references as ids, so the result is ordinary
            // stem JSON.
            RegistryAccess.Frozen registries = server.registryAccess();
            FlatLevelGeneratorSettings flatSettings = FlatLevelGeneratorSettings.getDefault(
                    registries.lookupOrThrow(Registries.BIOME),
                    registries.lookupOrThrow(Registries.STRUCTURE_SET),
                    registries.lookupOrThrow(Registries.PLACED_FEATURE));
            generator = ChunkGenerator.CODEC.encodeStart(
                    RegistryOps.create(JsonOps.INSTANCE, registries),
                    new FlatLevelSource(flatSettings)).getOrThrow().getAsJsonObject();
        }
        // type is always forced to the chosen generator id, overriding whatever the preset or
        // default JSON carried.
        generator.addProperty("type", generatorId);
        String preset = request.preset();
        // A preset that did not resolve as a world preset is read as a noise settings key. Only
        // minecraft:noise accepts that, and any other generator gets an error naming the presets
        // that do fit it.
        if (worldPreset.isEmpty() && preset != null && !preset.isBlank()
                && !preset.equals("default")) {
            if (!"minecraft:noise".equals(generatorId)) {
                // Compatible presets are those whose generator id equals the chosen one, listed as
                // preset:<id> and sorted so the message is stable.
                java.util.List<String> compatible = RuntimeWorldPresets.generators(server, dimensionType)
                        .entrySet().stream()
                        .filter(entry -> entry.getValue().equals(generatorId))
                        .map(entry -> "preset:" + entry.getKey()).sorted().toList();
                throw new IllegalArgumentException(Messages.english(
                        "messages.runtime_world_definitions.296165938c",
                        preset, generatorId,
                        compatible.isEmpty()
                                ? Messages.english("messages.runtime_world_definitions.1016bd7a9c")
                                : Messages.english("messages.runtime_world_definitions.98f0fa6134", String.join(", ", compatible))));
            }
            // A bare name goes into the minecraft namespace, so "amplified" becomes
            // "minecraft:amplified", while "mod:custom" is kept as given.
            String settingsKey = preset.contains(":") ? preset : "minecraft:" + preset;
            // Parsed only so that a malformed key throws here; the result is discarded.
            Identifier.parse(settingsKey);
            generator.addProperty("settings", settingsKey);
        }
        String parameters = request.generatorParameters();
        // Raw JSON parameters and structured generator options are mutually exclusive, so a
        // request carrying both is rejected before either is applied.
        if (parameters != null && !parameters.isBlank() && !request.generatorOptions().isEmpty()) {
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.fb3e2d86f8"));
        }
        if (parameters != null && !parameters.isBlank()) {
            // Input longer than 65,536 characters is refused before parsing.
            if (parameters.length() > 65_536) throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.7345e40f96"));
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(parameters);
            } catch (JsonParseException exception) {
                throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.64134e8525", exception.getMessage()), exception);
            }
            if (!parsed.isJsonObject()) throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.38f1fc3a7a"));
            // Each top-level parameter key replaces the same key in the generator JSON; nested
            // objects are replaced whole, not merged. A "type" key is allowed only if it repeats
            // the chosen generator id.
            for (var entry : parsed.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("type") && !generatorId.equals(entry.getValue().getAsString())) {
                    throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.b1f5c01e16"));
                }
                generator.add(entry.getKey(), entry.getValue());
            }
        }
        // Runs after the raw JSON merge and mutates the same generator object in place, so its
        // changes are what the stem codec sees.
        RuntimeGeneratorParameters.apply(server, generatorId, generator, request.generatorOptions(), parameterSchemas);
        // Minimal stem JSON of dimension type plus generator. This exact object becomes
        // encoded_stem in the facts.
        JsonObject stemJson = new JsonObject();
        stemJson.addProperty("type", dimensionType);
        stemJson.add("generator", generator);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // On a codec failure, the raw codec message is turned into a schema-aware explanation. A
        // hint listing presets for this generator is appended when there are any.
        LevelStem stem = LevelStem.CODEC.parse(ops, stemJson)
                .getOrThrow(message -> {
                    List<String> compatible = RuntimeWorldPresets.generators(server, dimensionType)
                            .entrySet().stream()
                            .filter(entry -> entry.getValue().equals(generatorId))
                            .map(entry -> "preset:" + entry.getKey()).sorted().toList();
                    String presetHint = compatible.isEmpty() ? ""
                            : Messages.english("messages.runtime_world_definitions.799d21d659",
                            String.join(", ", compatible));
                    return new IllegalArgumentException(RuntimeGeneratorParameters.explainCodec(
                            generatorId, message, parameterSchemas) + presetHint);
                });
        // Rejects stems whose dimension type is not a bound registry entry, before its min Y and
        // height are read below.
        verifyType(stem);
        // Request-level settings are checked against the stem's real vertical range and the
        // server's absolute maximum world size.
        RuntimeWorldSettings.validateCreation(request, stem.type().value().minY(),
                stem.type().value().height(), server.getAbsoluteMaxWorldSize());
        // Placement and feature rules are checked again here because the stem's dimension type is
        // only known now; no Definition is built in this method to do it.
        structurePlacements.values().forEach(rule -> RuntimeGenerationRules.heights(
                stem.type().value(), rule.settings()));
        featureRules.values().forEach(rule -> RuntimeGenerationRules.heights(
                stem.type().value(), rule.settings()));
        // Flat layers may fill the whole height but not more, while plots layers must leave at
        // least one block free. With height 384, flat layers totalling 384 pass, but plots layers
        // totalling 384 are rejected.
        if (stem.generator() instanceof FlatLevelSource flat
                && flat.settings().getLayersInfo().stream()
                .mapToInt(layer -> layer.getHeight()).sum() > stem.type().value().height())
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.00de6ff2b1"));
        if (stem.generator() instanceof PlotsChunkGenerator plots
                && plots.settings().getLayersInfo().stream()
                .mapToInt(layer -> layer.getHeight()).sum() >= stem.type().value().height()) {
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.a6c7864c3b"));
        }
        // A missing seed is drawn at random once here and then fixed in both the options and the
        // returned preparation.
        long seed = request.seed() == null
                ? ThreadLocalRandom.current().nextLong() : request.seed();
        // Options start from the server's current world options, then the seed and the request's
        // creation options overwrite them. Parsing them back is only a validation pass; the parsed
        // value is discarded.
        JsonObject optionsJson = WorldOptions.CODEC.codec()
                .encodeStart(JsonOps.INSTANCE, server.getWorldGenSettings().options())
                .getOrThrow().getAsJsonObject();
        optionsJson.addProperty("seed", seed);
        RuntimeWorldSettings.applyCreationOptions(request, optionsJson);
        WorldOptions.CODEC.codec().parse(ops, optionsJson).getOrThrow();
        java.util.Map<String, Object> encodedStem = tree(stemJson);
        java.util.Map<String, Object> options = tree(optionsJson);
        // Insertion order fixes the order the facts are reported in. settings_key is recorded only
        // when settings is a plain string id; inline settings objects such as flat layers are left
        // out.
        LinkedHashMap<String, Object> facts = new LinkedHashMap<>();
        facts.put("origin", "hworld:create");
        facts.put("dimension_type", dimensionType);
        facts.put("generator", generatorId);
        if (generator.get("settings") != null && generator.get("settings").isJsonPrimitive()
                && generator.get("settings").getAsJsonPrimitive().isString())
            facts.put("settings_key", generator.get("settings").getAsString());
        facts.put("encoded_stem", encodedStem);
        facts.put("options", options);
        if (!structureRules.isEmpty())
            facts.put("structure_rules", VanillaStructureRules.document(structureRules));
        if (!structurePlacements.isEmpty())
            facts.put("structure_placements", VanillaStructureRules.placementsDocument(structurePlacements));
        if (!featureRules.isEmpty())
            facts.put("feature_rules", VanillaFeatureRules.document(featureRules));
        // A newly prepared world never uses the vanilla fallback, so these two facts are fixed.
        facts.put("fallback_used", false);
        facts.put("fallback_reason", "");
        // The settings key is read back from the facts, so it is null exactly when no string
        // settings id was recorded.
        return new PreparedWorldCreation(
                dimensionType,
                generatorId,
                facts.get("settings_key") instanceof String key ? key : null,
                seed,
                facts);
    }

    /**
     * Re-prepares an existing world under a template while keeping its seed and identity. The base
     * definition comes from admin-configured worldgen, else from the definition installed for the
     * dimension, else from inspecting the saved files.
     */
    public static TemplateApplicationPreparation prepareTemplateApplication(
            MinecraftServer server,
            java.nio.file.Path directory,
            WorldCatalogEntry world,
            TemplateApplicationSpec spec,
            GeneratorParameterRegistry parameterSchemas
    ) throws Exception {
        Definition base;
        if (world.worldgen().properties().get("configured_worldgen") instanceof Map<?, ?>)
            base = configuredDefinition(server, world, (Map<?, ?>) world.worldgen().properties().get("configured_worldgen"));
        else {
            base = active(server, ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(world.dimensionKey())));
            if (base == null) {
                base = inspect(server, directory, world).definition();
            }
        }
        // base is null here only when inspection found no usable stem, since configuredDefinition
        // either returns a definition or throws.
        if (base == null) {
            throw new IllegalStateException(Messages.english("template_apply.seed_unknown"));
        }
        WorldCreationRequest request = spec.request();
        // The normalised request always keeps the world's seed and public access. Spawn and border
        // fall back to the world's own when the template gives none. generateStructures and each
        // rule section come from the template only when the spec marks them as specified;
        // otherwise the base definition's values are carried over.
        WorldCreationRequest normalized = new WorldCreationRequest(request.name(), request.alias(), request.group(),
                request.dimensionType(), request.generator(), request.preset(),
                base.settings().options().seed(), request.generatorParameters(), request.extensions(),
                request.generatorOptions(), world.access().publicAccess(),
                request.defaultSpawnLocation() == null ? world.defaultSpawnLocation() : request.defaultSpawnLocation(),
                request.template(),
                request.worldBorder() == null ? world.worldBorder() : request.worldBorder(),
                spec.structuresSpecified()
                        ? request.generateStructures()
                        : base.settings().options().generateStructures(),
                spec.sections().contains("structure_rules")
                        ? request.structureRules() : base.structureRules(),
                spec.sections().contains("structure_rules")
                        ? request.structurePlacements() : base.structurePlacements(),
                spec.sections().contains("feature_rules")
                        ? request.featureRules() : base.featureRules());
        // Runs the full creation validation, so the template is checked exactly like a new world.
        PreparedWorldCreation prepared = prepareCreation(server, normalized, parameterSchemas);
        LinkedHashMap<String, Object> replacement = new LinkedHashMap<>(prepared.worldgenFacts());
        // Options start from the base world's saved options, with only seed and
        // generate_structures overwritten. The rest of the saved options therefore survive instead
        // of being replaced by the server defaults prepareCreation used.
        LinkedHashMap<String, Object> options = new LinkedHashMap<>(base.encodedOptions());
        options.put("seed", prepared.seed());
        options.put("generate_structures", normalized.generateStructures());
        replacement.put("options", options);
        replacement.put("origin", "hworld:template");
        PreparedWorldCreation result = new PreparedWorldCreation(prepared.dimensionType(),
                prepared.generator(), prepared.settingsKey(), prepared.seed(), replacement);
        // The detected facts describe the world before the change, with no candidate list.
        return new TemplateApplicationPreparation(result, facts(base, List.of()).detected());
    }

    /**
     * Like inspect, but a missing definition becomes a WorldgenUnavailableException carrying the
     * inspection's message, so callers always receive a usable definition.
     */
    public static Definition resolve(MinecraftServer server, java.nio.file.Path directory, WorldCatalogEntry world) throws Exception {
        Inspection inspection = inspect(server, directory, world);
        if (inspection.definition() == null)
            throw new WorldgenUnavailableException(inspection.facts().message());
        return inspection.definition();
    }

    /**
     * Source order: admin-configured worldgen; then the registry stem for minecraft:overworld when
     * no source key is pinned; then world_gen_settings.dat if present; then the registry stem when
     * the file is missing. Saved data is size-limited, version-checked, upgraded by data fixing,
     * and a saved stem that cannot be chosen or parsed falls back to a vanilla stem.
     */
    public static Inspection inspect(MinecraftServer server, java.nio.file.Path directory, WorldCatalogEntry world) throws Exception {
        Object key = world.worldgen().properties().get("source_dimension_key");
        // An explicit source key, when present, must be a string; null means no pinned source.
        if (key != null && !(key instanceof String)) throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.0d7c6d6062"));
        String explicit = (String) key;
        // The stem currently registered for this world's dimension key; null when the server has
        // none.
        var registry = server.registries().compositeAccess().lookupOrThrow(Registries.LEVEL_STEM);
        LevelStem exact = registry.getValue(ResourceKey.create(Registries.LEVEL_STEM, Identifier.parse(world.dimensionKey())));
        // Admin-configured worldgen overrides both the registry and the saved files, and has no
        // candidate list.
        if (world.worldgen().properties().get("configured_worldgen") instanceof java.util.Map<?, ?> configured) {
            var configuredDefinition = configuredDefinition(server, world, configured);
            return new Inspection(configuredDefinition, facts(configuredDefinition, java.util.List.of()));
        }
        // With no pinned source, the overworld is read from the live registry without touching
        // disk.
        if (explicit == null && exact != null && world.dimensionKey().equals("minecraft:overworld"))
            return registryInspection(server, world, exact);
        java.nio.file.Path metadata = directory.resolve("data/minecraft/world_gen_settings.dat");
        // A missing file is tolerated only when the registry can supply the stem and no other
        // saved dimension was requested.
        if (!java.nio.file.Files.isRegularFile(metadata)) {
            if (explicit == null && exact != null) return registryInspection(server, world, exact);
            throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.17bc987388"));
        }
        // Both sides are resolved to real paths, so a symbolic link pointing outside the world
        // directory is rejected.
        if (!metadata.toRealPath().startsWith(directory.toRealPath()))
            throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.7bd4d4d645"));
        // The file is limited to 8 MiB on disk, and decompression is limited to 16 MiB of NBT
        // accounting.
        if (java.nio.file.Files.size(metadata) > 8_388_608) throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.9d3def9957"));
        net.minecraft.nbt.CompoundTag root = net.minecraft.nbt.NbtIo.readCompressed(metadata, NbtAccounter.create(16_777_216));
        // A missing data version reads as -1 and is rejected, as is any version newer than this
        // server, since data fixing can only upgrade.
        int version = NbtUtils.getDataVersion(root, -1);
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        if (version < 0 || version > current)
            throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.ea8282040b", version));
        // The saved compound is upgraded to the current data version before any codec reads it.
        var fixed = DataFixTypes.SAVED_DATA_WORLD_GEN_SETTINGS.updateToCurrentVersion(server.getFixerUpper(), root, version);
        net.minecraft.nbt.CompoundTag data = fixed.getCompoundOrEmpty("data");
        net.minecraft.nbt.CompoundTag dimensions = data.getCompoundOrEmpty("dimensions");
        // Each saved dimension becomes a candidate, sorted by key, with a readable summary built
        // from its JSON form.
        java.util.List<WorldgenInspection.Candidate> candidates = dimensions.keySet().stream().sorted()
                .map(identifier -> new WorldgenInspection.Candidate(identifier,
                        describe(tree(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, dimensions.getCompoundOrEmpty(identifier)))))).toList();
        // The selector decides which saved key stands for this world from the world's key, the
        // pinned key and the candidates. null means none fit.
        String selected = WorldgenSourceSelector.select(world.dimensionKey(), explicit,
                candidates.stream().map(WorldgenInspection.Candidate::key).toList());
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());
        // World options are parsed from the same data compound that holds dimensions; a bad
        // options block is an error, not a fallback.
        WorldOptions options = WorldOptions.CODEC.codec().parse(ops, data)
                .getOrThrow(message -> new IllegalStateException(Messages.english("messages.runtime_world_definitions.572e7797c9", message)));
        if (selected == null) return fallback(server, world, exact, dimensions, data, options, candidates, null,
                Messages.english("messages.runtime_world_definitions.b9dff1cc6f"));
        // Parsed only so that a malformed selected key throws here.
        Identifier.parse(selected);
        // The selected key is expected to be one of the candidate keys, so the compound must
        // exist.
        net.minecraft.nbt.CompoundTag encoded = dimensions.getCompound(selected).orElseThrow();
        LevelStem stem;
        // A saved stem that the current codecs cannot decode leads to a vanilla fallback whose
        // reason includes the codec message, rather than failing the whole inspection.
        try {
            stem = LevelStem.CODEC.parse(ops, encoded).getOrThrow(message -> new IllegalStateException(message));
        } catch (IllegalStateException failure) {
            return fallback(server, world, exact, dimensions, data, options, candidates,
                    selected, Messages.english("messages.runtime_world_definitions.1efef87fed", failure.getMessage()));
        }
        verifyType(stem);
        // The stem is wrapped as the only entry under the overworld key, whatever key it was saved
        // under, so the settings describe just this world.
        WorldDimensions wrapper = new WorldDimensions(java.util.Map.of(LevelStem.OVERWORLD, stem));
        // The saved options tree is the whole data compound minus the dimensions map.
        java.util.Map<String, Object> savedOptions = tree(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, data));
        savedOptions.remove("dimensions");
        Definition definition = new Definition(stem, new WorldGenSettings(options, wrapper),
                Messages.english("messages.runtime_world_definitions.f149522247", selected, version, current),
                selected,
                tree(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, encoded)),
                savedOptions,
                false, "");
        return new Inspection(definition, facts(definition, candidates));
    }

    /**
     * Picks a vanilla dimension type using the selected saved stem's type, the world's type, the
     * registry stem's type and all saved types, where a missing type reads "unknown". If no type
     * can be chosen, the result is UNAVAILABLE with no definition. Otherwise the vanilla stem is
     * parsed and marked as a fallback, still recording the selected key, which may be null.
     */
    private static Inspection fallback(MinecraftServer server, WorldCatalogEntry world, LevelStem exact,
                                       net.minecraft.nbt.CompoundTag dimensions, net.minecraft.nbt.CompoundTag data,
                                       WorldOptions options, java.util.List<WorldgenInspection.Candidate> candidates,
                                       String selected, String reason) {
        String selectedType = selected == null ? null
                : dimensions.getCompoundOrEmpty(selected).getString("type").orElse("unknown");
        String exactType = exact == null ? null
                : exact.type().unwrapKey().map(key -> key.identifier().toString()).orElse(null);
        java.util.List<String> savedTypes = dimensions.keySet().stream().map(
                identifier -> dimensions.getCompoundOrEmpty(identifier).getString("type").orElse("unknown")).toList();
        String fallbackDimensionType = VanillaWorldgenFallback.type(
                selectedType, world.dimensionType(), exactType, savedTypes);
        if (fallbackDimensionType == null) return new Inspection(null,
                new WorldgenInspection(WorldgenInspection.Status.UNAVAILABLE,
                        Messages.english("messages.runtime_world_definitions.544bf5da3a", reason),
                        null, java.util.Map.of(), candidates));
        JsonElement encodedFallback = new Gson().toJsonTree(VanillaWorldgenFallback.stem(fallbackDimensionType));
        LevelStem fallbackStem = LevelStem.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()),
                encodedFallback).getOrThrow();
        verifyType(fallbackStem);
        java.util.Map<String, Object> savedOptions = tree(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, data));
        savedOptions.remove("dimensions");
        Definition definition = new Definition(fallbackStem,
                new WorldGenSettings(options, new WorldDimensions(java.util.Map.of(LevelStem.OVERWORLD, fallbackStem))),
                Messages.english("messages.runtime_world_definitions.84a7e177a6", fallbackDimensionType, reason),
                selected, tree(encodedFallback), savedOptions, true, reason);
        return new Inspection(definition, facts(definition, candidates));
    }

    /**
     * Describes a world straight from its registry stem. The stem is re-encoded to JSON for the
     * facts, and options come from the server's global world settings, which are used unchanged as
     * the definition's settings. No source key is recorded, and the only candidate is the world's
     * own key.
     */
    static Inspection registryInspection(MinecraftServer server, WorldCatalogEntry world, LevelStem stem) {
        verifyType(stem);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        java.util.Map<String, Object> encoded = tree(LevelStem.CODEC.encodeStart(ops, stem).getOrThrow());
        java.util.Map<String, Object> options = tree(WorldOptions.CODEC.codec()
                .encodeStart(JsonOps.INSTANCE, server.getWorldGenSettings().options()).getOrThrow());
        Definition definition = new Definition(stem, server.getWorldGenSettings(),
                Messages.english("messages.runtime_world_definitions.1397e3780e", world.dimensionKey()), null, encoded, options, false, "");
        return new Inspection(definition, facts(definition, java.util.List.of(
                new WorldgenInspection.Candidate(world.dimensionKey(), describe(encoded)))));
    }

    /**
     * Rebuilds a definition from admin-configured worldgen. A map whose fingerprint is null is
     * refused. The stem and options are parsed with registry-aware ops, and any rule sections
     * present are validated against the server registries; absent sections become empty maps.
     */
    private static Definition configuredDefinition(MinecraftServer server, WorldCatalogEntry world, java.util.Map<?, ?> configured) {
        if (pl.mc.hazam.multiworldmanager.api.catalog.WorldgenApproval.fingerprint(configured) == null)
            throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.586a89dc62"));
        Gson gson = new Gson();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        LevelStem stem = LevelStem.CODEC.parse(ops, gson.toJsonTree(configured.get("encoded_stem"))).getOrThrow();
        JsonObject encodedOptions = gson.toJsonTree(configured.get("options")).getAsJsonObject();
        // Boolean flags may arrive as numbers, because key-sorted trees turn NBT bytes into
        // integers. Exactly 0 or 1 becomes false or true, so {"bonus_chest":1} becomes true; other
        // numbers are left for the codec to judge.
        for (String boolOnly : java.util.List.of("generate_structures", "bonus_chest")) {
            JsonElement flag = encodedOptions.get(boolOnly);
            if (flag != null && flag.isJsonPrimitive() && flag.getAsJsonPrimitive().isNumber()
                    && (flag.getAsString().equals("0") || flag.getAsString().equals("1")))
                encodedOptions.addProperty(boolOnly, flag.getAsInt() != 0);
        }
        WorldOptions options = WorldOptions.CODEC.codec().parse(ops, encodedOptions).getOrThrow();
        verifyType(stem);
        // The pinned source key is carried over only when it is a string.
        String source = world.worldgen().properties().get("source_dimension_key") instanceof String value ? value : null;
        java.util.Map<String, Boolean> rules = configured.containsKey("structure_rules")
                ? validateStructureRules(server,
                        VanillaStructureRules.fromDocument(configured.get("structure_rules")))
                : java.util.Map.of();
        // encodedStem and encodedOptions are rebuilt from the configured values as given, not from
        // the flag-normalised options object, so 0/1 flags stay numeric in the stored tree.
        return new Definition(stem, new WorldGenSettings(options,
                new WorldDimensions(java.util.Map.of(LevelStem.OVERWORLD, stem))), "ADMIN_CONFIGURATION", source,
                tree(gson.toJsonTree(configured.get("encoded_stem"))), tree(gson.toJsonTree(configured.get("options"))),
                false, "", rules,
                configured.containsKey("structure_placements")
                        ? RuntimeStructureOverrides.validate(server,
                                VanillaStructureRules.placementsFromDocument(configured.get("structure_placements")))
                        : java.util.Map.of(),
                configured.containsKey("feature_rules")
                        ? RuntimeFeatureRules.validate(server,
                                VanillaFeatureRules.fromDocument(configured.get("feature_rules")))
                        : java.util.Map.of());
    }

    /**
     * After shape validation, each structure key must name a structure in the server's registry.
     * The first unknown key is reported and nothing is returned.
     */
    private static java.util.Map<String, Boolean> validateStructureRules(
            MinecraftServer server, java.util.Map<String, Boolean> structureRules) {
        java.util.Map<String, Boolean> validated = VanillaStructureRules.validate(structureRules);
        var registry = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (String structure : validated.keySet()) {
            if (registry.get(ResourceKey.create(Registries.STRUCTURE,
                            Identifier.parse(structure))).isEmpty())
                throw new IllegalArgumentException(Messages.english(
                        "messages.runtime_world_definitions.e7d808cdf5", structure));
        }
        return validated;
    }

    /**
     * Swaps only the generator of an existing definition. The base is the given active definition
     * or one resolved from disk. Vanilla noise gets the dimension's default noise generator, flat
     * gets the default layout, and others start empty. Parameters are merged at the top level, and
     * the stem's other fields, the options and every rule map are kept from the base.
     */
    public static Inspection configure(MinecraftServer server, WorldCatalogEntry world, java.nio.file.Path directory, Definition active, String generatorId, String parametersJson) throws Exception {
        Identifier generatorKey = Identifier.parse(generatorId);
        if (!net.minecraft.core.registries.BuiltInRegistries.CHUNK_GENERATOR.containsKey(generatorKey))
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.62f6e3dcc2", generatorId));
        Definition base = active != null ? active : resolve(server, directory, world);
        Gson gson = new Gson();
        JsonObject generator = new JsonObject();
        if (generatorId.equals("minecraft:noise")) {
            // verifyType has already required a registry key on every stored stem, so orElseThrow
            // is not expected to fire.
            String dimensionType = base.stem().type().unwrapKey().orElseThrow().identifier().toString();
            // A custom dimension type keeps an empty noise generator, which the parameters must
            // complete.
            if (java.util.Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end").contains(dimensionType))
                generator = gson.toJsonTree(VanillaWorldgenFallback.stem(dimensionType).get("generator")).getAsJsonObject();
        } else if (generatorId.equals("minecraft:flat")) {
            RegistryAccess.Frozen registries = server.registryAccess();
            FlatLevelGeneratorSettings flatSettings = FlatLevelGeneratorSettings.getDefault(
                    registries.lookupOrThrow(Registries.BIOME),
                    registries.lookupOrThrow(Registries.STRUCTURE_SET),
                    registries.lookupOrThrow(Registries.PLACED_FEATURE));
            generator = ChunkGenerator.CODEC.encodeStart(
                    RegistryOps.create(JsonOps.INSTANCE, registries),
                    new FlatLevelSource(flatSettings)).getOrThrow().getAsJsonObject();
        }
        generator.addProperty("type", generatorId);
        if (parametersJson != null && !parametersJson.isBlank()) {
            // The same 65,536-character cap and JSON-object rule as in creation apply.
            if (parametersJson.length() > 65_536)
                throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.5e14c9533e"));
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(parametersJson);
            } catch (JsonParseException exception) {
                throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.64134e8525", exception.getMessage()), exception);
            }
            if (!parsed.isJsonObject())
                throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.bd8ec512e4"));
            JsonObject object = parsed.getAsJsonObject();
            if (object.has("type") && !generatorId.equals(object.get("type").getAsString()))
                throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.921b1c1194"));
            // Copied into an effectively final local so the lambda below can use it.
            JsonObject finalGenerator = generator;
            object.entrySet().forEach(entry -> finalGenerator.add(entry.getKey(), entry.getValue()));
        }
        // The base encoded stem keeps its dimension type and other fields, and only its generator
        // is replaced.
        JsonObject encoded = gson.toJsonTree(base.encodedStem()).getAsJsonObject();
        encoded.add("generator", generator);
        LevelStem stem = LevelStem.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), encoded)
                .getOrThrow(message -> new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.3d345fd42d", message)));
        verifyType(stem);
        Definition definition = new Definition(stem, new WorldGenSettings(base.settings().options(),
                new WorldDimensions(java.util.Map.of(LevelStem.OVERWORLD, stem))), "ADMIN_CONFIGURATION",
                base.sourceDimensionKey(), tree(encoded), base.encodedOptions(), false, "",
                base.structureRules(), base.structurePlacements(), base.featureRules());
        return new Inspection(definition, facts(definition, java.util.List.of()));
    }


    /**
     * Applies one named change to a world's current definition and returns the facts it would
     * have. Nothing is installed or saved here.
     */
    public static WorldgenInspection edit(
            MinecraftServer server,
            WorldCatalogEntry world,
            java.nio.file.Path directory,
            String parameter,
            String value,
            GeneratorParameterRegistry parameterSchemas
    ) throws Exception {
        Definition base = resolve(server, directory, world);
        Gson gson = new Gson();
        JsonObject encoded = gson.toJsonTree(base.encodedStem()).getAsJsonObject();
        JsonObject options = gson.toJsonTree(base.encodedOptions()).getAsJsonObject();
        // NBT-derived option maps can represent Codec.BOOL as 0/1.
        for (String boolOnly : java.util.List.of("generate_structures", "bonus_chest")) {
            JsonElement flag = options.get(boolOnly);
            if (flag != null && flag.isJsonPrimitive() && flag.getAsJsonPrimitive().isNumber()
                    && (flag.getAsString().equals("0") || flag.getAsString().equals("1")))
                options.addProperty(boolOnly, flag.getAsInt() != 0);
        }
        // generator and generatorId are reassigned by the preset and generator cases, so later
        // steps see the new generator.
        JsonObject generator = encoded.getAsJsonObject("generator");
        String generatorId = generator.get("type").getAsString();
        switch (parameter) {
            case "seed" -> {
                try {
                    // Seeds must be decimal longs; text such as "abc" or a value beyond the long
                    // range is rejected.
                    options.addProperty("seed", Long.parseLong(value));
                } catch (NumberFormatException exception) {
                    throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.a0f63ac52e"));
                }
            }
            // Changes only the dimension type; the generator must still parse against it below.
            case "type" -> encoded.addProperty("type", value);
            case "preset" -> {
                // A name that resolves as a world preset replaces the whole generator. Otherwise,
                // for noise only, it is stored as the settings key with the minecraft namespace
                // added when missing.
                var selected = RuntimeWorldPresets.resolve(server, value, encoded.get("type").getAsString());
                if (selected.isPresent()) {
                    generator = selected.get().generator().deepCopy();
                    encoded.add("generator", generator);
                    generatorId = selected.get().generatorId();
                } else if (generatorId.equals("minecraft:noise")) {
                    generator.addProperty("settings", value.contains(":") ? value : "minecraft:" + value);
                } else {
                    throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.67819e03db"));
                }
            }
            case "generator" -> {
                // A generator change is built through a full creation with the current dimension
                // type and seed, and its encoded stem replaces the old one. Other generator
                // settings are therefore not carried over.
                PreparedWorldCreation seedSource = prepareCreation(server, new WorldCreationRequest(
                        world.technicalName(), world.displayName(), "unused",
                        encoded.get("type").getAsString(), value, null,
                        base.settings().options().seed(), null, java.util.Map.of()), parameterSchemas);
                encoded = gson.toJsonTree(seedSource.worldgenFacts().get("encoded_stem")).getAsJsonObject();
                generator = encoded.getAsJsonObject("generator");
                generatorId = value;
            }
            default -> {
                // Any other parameter must use the gen. prefix, which is stripped before the name
                // is passed to the schema options, so gen.biome_source becomes biome_source.
                if (!parameter.startsWith("gen."))
                    throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.b788ccb215", parameter));
                if (parameter.equals("gen.biome_source")) {
                    // A new biome source starts from a minimal layout its codec can read: fixed
                    // uses plains, multi_noise uses the overworld preset, and checkerboard uses
                    // plains at scale 2. Any other type gets only its type.
                    JsonObject source = new JsonObject();
                    String sourceType = value.contains(":") ? value : "minecraft:" + value;
                    source.addProperty("type", sourceType);
                    switch (sourceType) {
                        case "minecraft:fixed" -> source.addProperty("biome", "minecraft:plains");
                        case "minecraft:multi_noise" -> source.addProperty("preset", "minecraft:overworld");
                        case "minecraft:checkerboard" -> {
                            JsonArray biomes = new JsonArray();
                            biomes.add("minecraft:plains");
                            source.add("biomes", biomes);
                            source.addProperty("scale", 2);
                        }
                        default -> {}
                    }
                    generator.add("biome_source", source);
                }
                RuntimeGeneratorParameters.apply(server, generatorId, generator,
                        java.util.Map.of(parameter.substring(4), value), parameterSchemas);
            }
        }
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // Copied into an effectively final local so the error lambda can name the generator.
        String selected = generatorId;
        LevelStem stem = LevelStem.CODEC.parse(ops, encoded).getOrThrow(message ->
                new IllegalArgumentException(RuntimeGeneratorParameters.explainCodec(
                        selected, message, parameterSchemas)));
        verifyType(stem);
        // Layer heights are summed as longs, and a flat stack taller than the dimension is
        // rejected.
        if (stem.generator() instanceof FlatLevelSource flat
                && flat.settings().getLayersInfo().stream()
                .mapToLong(layer -> layer.getHeight()).sum() > stem.type().value().height())
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_definitions.a15c9fca19"));
        // The options, including any normalised flags and a new seed, must still parse, or the
        // edit fails.
        WorldOptions worldOptions = WorldOptions.CODEC.codec().parse(ops, options).getOrThrow();
        Definition definition = new Definition(stem, new WorldGenSettings(worldOptions,
                new WorldDimensions(java.util.Map.of(LevelStem.OVERWORLD, stem))), "ADMIN_CONFIGURATION",
                base.sourceDimensionKey(), tree(encoded), tree(options), false, "",
                base.structureRules(), base.structurePlacements(), base.featureRules());
        return facts(definition, java.util.List.of());
    }

    /**
     * Flattens a definition into the fact map reported to callers. The generator type and any
     * string settings id are read from the encoded stem, and rule sections appear only when
     * non-empty. The status is always AVAILABLE; only fallback can produce UNAVAILABLE, without a
     * definition.
     */
    public static WorldgenInspection facts(Definition definition, java.util.List<WorldgenInspection.Candidate> candidates) {
        LinkedHashMap<String, Object> detected = new LinkedHashMap<>();
        detected.put("origin", definition.source());
        detected.put("dimension_type", definition.stem().type().unwrapKey().orElseThrow().identifier().toString());
        // The encoded stem must hold a generator map; the cast fails for any other shape.
        java.util.Map<?, ?> generator = (java.util.Map<?, ?>) definition.encodedStem().get("generator");
        detected.put("generator", generator.get("type"));
        if (generator.get("settings") instanceof String settings) detected.put("settings_key", settings);
        detected.put("options", definition.encodedOptions());
        detected.put("encoded_stem", definition.encodedStem());
        if (!definition.structureRules().isEmpty())
            detected.put("structure_rules", VanillaStructureRules.document(definition.structureRules()));
        if (!definition.structurePlacements().isEmpty())
            detected.put("structure_placements",
                    VanillaStructureRules.placementsDocument(definition.structurePlacements()));
        if (!definition.featureRules().isEmpty())
            detected.put("feature_rules",
                    VanillaFeatureRules.document(definition.featureRules()));
        detected.put("fallback_used", definition.fallback());
        detected.put("fallback_reason", definition.fallbackReason());
        // The message embeds the readable summary, plus the fallback reason when the stem was
        // substituted.
        String message = definition.fallback()
                ? Messages.english("messages.runtime_world_definitions.4990ef3b3f", describe(definition.encodedStem()), definition.fallbackReason())
                : Messages.english("messages.runtime_world_definitions.c851b981d3", describe(definition.encodedStem()));
        return new WorldgenInspection(WorldgenInspection.Status.AVAILABLE, message,
                definition.sourceDimensionKey(), detected, candidates);
    }

    /**
     * Builds a one-line summary of an encoded stem. A flat generator with inline settings is
     * described by its layers and biome, and any other generator by its type and string settings
     * id.
     */
    private static String describe(java.util.Map<String, Object> encoded) {
        String dimensionType = String.valueOf(encoded.get("type"));
        String environment = switch (dimensionType) {
            case "minecraft:overworld" -> Messages.english("messages.runtime_world_definitions.e50705ad43");
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> Messages.english("messages.runtime_world_definitions.f8cba82a06", dimensionType);
        };
        // A missing or non-map generator reads as an empty map, so the summary never fails on odd
        // input.
        java.util.Map<?, ?> generator = encoded.get("generator") instanceof java.util.Map<?, ?> values ? values : java.util.Map.of();
        if ("minecraft:flat".equals(generator.get("type")) && generator.get("settings") instanceof java.util.Map<?, ?> settings) {
            java.util.List<?> layers = settings.get("layers") instanceof java.util.List<?> values ? values : java.util.List.of();
            // No layers, or only air layers, count as empty. Otherwise at most four layers are
            // printed, with an ellipsis when there are more, so six layers show the first four and
            // " …".
            boolean empty = layers.isEmpty() || layers.stream().allMatch(value -> value instanceof java.util.Map<?, ?> layer
                    && "minecraft:air".equals(layer.get("block")));
            return Messages.english(
                    "messages.runtime_world_definitions.bff092d1e6",
                    environment,
                    empty ? "(pustka)"
                            : "warstwy=" + layers.stream().limit(4).toList() + (layers.size() > 4 ? " …" : ""),
                    settings.get("biome"));
        }
        return Messages.english("messages.runtime_world_definitions.b2f6e07203",
                environment,
                generator.get("type"),
                generator.get("settings") instanceof String settings
                        ? settings : Messages.english("messages.runtime_world_definitions.d1104c2db4"));
    }

    /**
     * The unchecked cast assumes a JSON object; a null JSON value yields null, and an array or
     * primitive throws ClassCastException.
     */
    private static java.util.Map<String, Object> tree(JsonElement json) {
        return (java.util.Map<String, Object>) value(json);
    }

    /**
     * Converts Gson trees into plain Java values. Object keys are sorted so equal data always
     * prints and compares the same way. Integer literals become Integer when they fit and Long
     * otherwise, and any other number becomes Double. For example, "7" gives 7, "3000000000" gives
     * a Long, and "1.5" or "1e3" gives a Double.
     */
    private static Object value(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().stream().sorted(java.util.Map.Entry.comparingByKey())
                    .forEach(entry -> result.put(entry.getKey(), value(entry.getValue())));
            return result;
        }
        if (json.isJsonArray()) {
            java.util.ArrayList<Object> result = new java.util.ArrayList<>();
            json.getAsJsonArray().forEach(item -> result.add(value(item)));
            return result;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        String raw = primitive.getAsString();
        if (raw.matches("-?[0-9]+")) {
            long number = Long.parseLong(raw);
            return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
                    ? (int) number : number;
        }
        return Double.parseDouble(raw);
    }

    /**
     * A stem's dimension type must be a bound holder with a registry key, since facts and
     * configure read that key and stems with inline types are refused.
     */
    private static void verifyType(LevelStem stem) {
        if (stem.type().isBound() && stem.type().unwrapKey().isPresent()) return;
        throw new IllegalStateException(Messages.english("messages.runtime_world_definitions.d6d7c0c0e5"));
    }

    /**
     * Installs or replaces the definition used for this dimension, creating the server's map on
     * first use.
     */
    public static void install(MinecraftServer server, ResourceKey<net.minecraft.world.level.Level> dimension, Definition definition) {
        ACTIVE.computeIfAbsent(server, ignored -> new ConcurrentHashMap<>()).put(dimension, definition);
    }

    /**
     * Removing a dimension that was never installed, or on a server with no entries, does nothing.
     */
    public static void discard(MinecraftServer server, ResourceKey<net.minecraft.world.level.Level> dimension) {
        java.util.Map<ResourceKey<net.minecraft.world.level.Level>, Definition> definitions = ACTIVE.get(server);
        if (definitions != null) definitions.remove(dimension);
    }

    /**
     * Drops every definition for the server at once.
     */
    public static void clear(MinecraftServer server) {
        ACTIVE.remove(server);
    }

    /**
     * Returns null when nothing is installed for this server or dimension.
     */
    public static Definition active(MinecraftServer server, ResourceKey<net.minecraft.world.level.Level> dimension) {
        java.util.Map<ResourceKey<net.minecraft.world.level.Level>, Definition> definitions = ACTIVE.get(server);
        return definitions == null ? null : definitions.get(dimension);
    }

    /**
     * Dimensions without an installed definition use the server's own global world generation
     * settings.
     */
    public static WorldGenSettings settings(MinecraftServer server, ResourceKey<net.minecraft.world.level.Level> dimension) {
        Definition definition = active(server, dimension);
        return definition == null ? server.getWorldGenSettings() : definition.settings();
    }
}
