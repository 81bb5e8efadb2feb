/*
 * Wraps a template repository to load, list and edit world-generator templates, and turns a
 * creation request that names a template into a concrete creation request. Editing goes through an
 * anonymous management API whose operations run on an executor the caller supplies; save first
 * awaits a caller-supplied runtime validation of the JSON. Resolution merges template defaults
 * with request overrides and then takes one of three paths: noise templates, templates with plots,
 * or the remaining templates, which use either raw JSON parameters or key/value options. Each
 * non-noise path checks a settings object against a fixed key set and "minecraft:" identifiers
 * before it builds the resulting request.
 */
package pl.mc.hazam.multiworldmanager.modules.generator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.modules.generator.io.GeneratorTemplateCodec;
import pl.mc.hazam.multiworldmanager.modules.generator.io.GeneratorTemplateRepository;
import pl.mc.hazam.multiworldmanager.modules.generator.model.GeneratorTemplate;
import pl.mc.hazam.multiworldmanager.modules.generator.model.NoiseTemplateSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.parameters.GeneratorParameterRegistry;
import pl.mc.hazam.multiworldmanager.modules.generator.parameters.GeneratorParameterValues;
import pl.mc.hazam.multiworldmanager.modules.generator.validation.GeneratorTemplateValidator;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * Manages world-generator templates and applies them to world creation requests.
 */
public final class GeneratorTemplateService {
    /**
     * Every loading, listing, locking and persistence call in this class is delegated to this
     * repository; the service keeps no template state of its own.
     */
    private final GeneratorTemplateRepository repository;

    /**
     * Creates the service.
     *
     * @param configurationDirectory configuration directory
     */
    public GeneratorTemplateService(Path configurationDirectory) {
        repository = new GeneratorTemplateRepository(configurationDirectory);
    }

    /**
     * Initializes repository files.
     *
     * @throws IOException when filesystem initialization fails
     */
    public void initialize() throws IOException {
        repository.initialize();
    }

    /**
     * Reloads templates.
     *
     * @return loaded template count
     * @throws IOException when reloading fails
     */
    public int reload() throws IOException {
        return repository.reload();
    }

    /**
     * Returns the loaded template views.
     *
     * @return loaded template views
     */
    public List<GeneratorTemplateView> templates() {
        return repository.views();
    }

    /**
     * Runs synchronously on the caller's thread, unlike the asynchronous read in the management
     * API.
     */
    public TemplateManagementApi.Document applicationDocument(String id) throws IOException {
        return repository.checkedDocument(id);
    }

    /**
     * Guarding is left to the repository; any exception from the action or from the guard reaches
     * the caller unchanged.
     */
    public <T> T withApplicationDocument(TemplateManagementApi.Document expected, Callable<T> action)
            throws Exception {
        return repository.withDocument(expected, action);
    }

    public TemplateManagementApi management(
            Executor executor,
            Function<String, CompletableFuture<Void>> runtimeValidation) {
        return new TemplateManagementApi() {
            // Checked exceptions are wrapped in CompletionException so the supplier can throw
            // them. supplyAsync also wraps a rethrown RuntimeException, so either kind ends up as
            // the cause of a CompletionException on the returned future.
            private <T> CompletableFuture<T> task(Callable<T> work) {
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return work.call();
                    } catch (RuntimeException exception) {
                        throw exception;
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, executor);
            }

            @Override
            public CompletableFuture<Document> read(String id) {
                return task(() -> repository.document(id));
            }

            @Override
            public CompletableFuture<List<Lock>> locks() {
                return task(repository::locks);
            }

            @Override
            public CompletableFuture<Lease> acquire(String id, java.util.UUID editor,
                                                    String actor, boolean create) {
                return task(() -> repository.acquire(id, editor, actor, create));
            }

            @Override
            public CompletableFuture<Void> heartbeat(java.util.UUID editor) {
                return task(() -> {
                    repository.heartbeat(editor);
                    return null;
                });
            }

            @Override
            public CompletableFuture<Void> release(Lease lease) {
                return task(() -> {
                    repository.release(lease);
                    return null;
                });
            }

            @Override
            public CompletableFuture<Void> closeEditor(java.util.UUID editor) {
                return task(() -> {
                    repository.closeEditor(editor);
                    return null;
                });
            }

            @Override
            public CompletableFuture<Document> save(Lease lease, String revision,
                                                    String json, BooleanSupplier live) {
                // The liveness check runs before validation, so a lease that is no longer live
                // fails at once and no validation starts.
                if (!live.getAsBoolean()) {
                    return CompletableFuture.failedFuture(
                            new IllegalArgumentException(Messages.english(
                                    "messages.generator_template_service.3d68026814")));
                }
                // The catch covers only exceptions thrown synchronously by the validation function
                // itself. A failure inside the future it returns propagates through thenCompose
                // and skips the save. The same live supplier is passed to the repository so it can
                // check liveness again after the asynchronous validation.
                try {
                    return runtimeValidation.apply(json).thenCompose(ignored ->
                            task(() -> repository.save(lease, revision, json, live)));
                } catch (RuntimeException invalid) {
                    return CompletableFuture.failedFuture(invalid);
                }
            }

            @Override
            public CompletableFuture<Void> delete(Lease lease, String revision,
                                                  boolean confirmed, BooleanSupplier live) {
                return task(() -> {
                    repository.delete(lease, revision, confirmed, live);
                    return null;
                });
            }
        };
    }

    /**
     * Derives a normal creation request from a template and rejects request conflicts.
     *
     * @param request incoming request
     * @return resolved request
     */
    public WorldCreationRequest resolve(WorldCreationRequest request) {
        // A request without a template passes through unchanged, with no validation here.
        if (request.template() == null) return request;
        GeneratorTemplate template = repository.find(request.template());
        return resolve(request, template);
    }

    /**
     * Resolves a placeholder request against a raw template document to validate it.
     */
    public WorldCreationRequest documentRequest(String json) {
        // Builds a placeholder request that names the decoded template and leaves every
        // overridable field null or empty. Resolution then uses only template values, so a bad
        // document fails the same checks a real request would.
        GeneratorTemplate template = GeneratorTemplateCodec.decode(json);
        return resolve(new WorldCreationRequest("template_validation", null, "template_validation", null,
                        null, null, null, null, java.util.Map.of(), java.util.Map.of(), false, null,
                        template.id(), null, null, java.util.Map.of(), java.util.Map.of(),
                        java.util.Map.of()),
                template);
    }

    /**
     * Applies a loaded template to an incoming request.
     */
    private WorldCreationRequest resolve(WorldCreationRequest request, GeneratorTemplate template) {
        // Each scalar from the request wins when it is non-null; otherwise the template value is
        // used.
        String type = request.dimensionType() == null ? template.dimensionType() : request.dimensionType();
        String generator = request.generator() == null ? template.generator() : request.generator();
        Long seed = request.seed() == null ? template.seed() : request.seed();
        // Template entries are copied first and request entries then replace them by key. For
        // example, template {village=true} and request {village=false, mineshaft=true} give
        // {village=false, mineshaft=true}, with template keys first in iteration order.
        java.util.LinkedHashMap<String, Boolean> structureRules =
                new java.util.LinkedHashMap<>(template.structureRules());
        structureRules.putAll(request.structureRules());
        java.util.LinkedHashMap<String, StructureGenerationRule> structurePlacements =
                new java.util.LinkedHashMap<>(template.structurePlacements());
        structurePlacements.putAll(request.structurePlacements());
        java.util.LinkedHashMap<String, FeatureGenerationRule> featureRules =
                new java.util.LinkedHashMap<>(template.featureRules());
        featureRules.putAll(request.featureRules());

        // The type is checked after merging, so a request cannot bring in a type outside the
        // validator's set, and a template cannot either.
        if (!GeneratorTemplateValidator.TYPES.contains(type)) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_service.d86c66c7af"));
        }
        // A request may name a generator only if it equals the template's generator. Together with
        // the fallback above, the resolved generator is always the template's.
        if (!generator.equals(template.generator())) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_service.41944ce6fd", template.id(), template.generator()));
        }
        if (template.noise() != null) {
            // Noise templates take their generator options only from the template, so any options
            // or raw parameters in the request are rejected.
            if (!request.generatorOptions().isEmpty() || request.generatorParameters() != null) {
                throw new IllegalArgumentException(Messages.english(
                        "messages.generator_template_service.4bc7dbe25e"));
            }
            // A null preset or "default" falls back to the template's noise preset. Any other
            // preset from the request is used as given.
            String preset = request.preset() == null || request.preset().equals("default")
                    ? template.noise().preset()
                    : request.preset();
            // The new instance is not kept; the only effect of this line is whatever the
            // constructor does with the chosen preset and structures flag.
            new NoiseTemplateSettings(preset, template.noise().structures());
            // The noise result has null raw parameters and uses the template's noise generator
            // options. Structure generation follows the request when it is set, otherwise the
            // template's noise flag.
            return new WorldCreationRequest(request.name(), request.alias(), request.group(), type,
                    generator, preset, seed, null, request.extensions(),
                    template.noise().options().generatorOptions(), request.publicAccess(),
                    request.defaultSpawnLocation() == null ? template.defaultSpawnLocation()
                            : request.defaultSpawnLocation(),
                    template.id(), request.worldBorder() == null ? template.worldBorder()
                    : request.worldBorder(),
                    request.generateStructures() == null ? template.noise().structures()
                            : request.generateStructures(),
                    structureRules, structurePlacements, featureRules);
        }
        // Outside noise templates, only a null or "default" preset is accepted, and the result
        // always carries a null preset.
        if (request.preset() != null && !request.preset().equals("default")) {
            throw new IllegalArgumentException(Messages.english(
                    "messages.generator_template_service.b7bd1f815f"));
        }
        String parameters;
        // Seeds options from the template with lakes, features and structures turned off. Layers
        // become "block*height" joined by commas, so a stone layer of height 1 and a grass_block
        // layer of height 3 give "minecraft:stone*1,minecraft:grass_block*3".
        java.util.LinkedHashMap<String, String> options = new java.util.LinkedHashMap<>();
        options.put("biome", template.biome());
        options.put("layers", String.join(",", template.layers().stream()
                .map(layer -> layer.block() + "*" + layer.height()).toList()));
        options.put("lakes", "false");
        options.put("features", "false");
        options.put("structures", "none");
        if (template.plots() != null) {
            // With plots, structure generation cannot be enabled in any way: an explicit true, any
            // true rule, or any placement is rejected.
            if (Boolean.TRUE.equals(request.generateStructures()) || structureRules.containsValue(true)
                    || !structurePlacements.isEmpty()) {
                throw new IllegalArgumentException(Messages.english(
                        "plots.structures.disabled"));
            }
            if (!request.generatorOptions().isEmpty() || request.generatorParameters() != null) {
                throw new IllegalArgumentException(Messages.english(
                        "messages.generator_template_service.20115e4bc7"));
            }
            com.google.gson.JsonObject encoded = new com.google.gson.JsonObject();
            com.google.gson.JsonObject settings = new com.google.gson.JsonObject();
            // Converts each option that has a descriptor registered for "minecraft:flat" into the
            // settings object. The "settings." prefix is stripped from the descriptor's path, so a
            // path such as "settings.biome" becomes key "biome". Options with no descriptor are
            // skipped.
            for (GeneratorParameterDescriptor descriptor
                    : new GeneratorParameterRegistry().parameters("minecraft:flat")) {
                String value = options.get(descriptor.key());
                if (value != null) {
                    settings.add(descriptor.jsonPath().substring("settings.".length()),
                            GeneratorParameterValues.decode(descriptor, value));
                }
            }
            // Because the request cannot supply options here, this validates values that come only
            // from the template.
            validateSettings(settings);
            encoded.add("settings", settings);
            // The plots document is serialized with Gson next to the settings, and the combined
            // object becomes the request's raw parameters.
            encoded.add("plots", new com.google.gson.Gson().toJsonTree(template.plots().document()));
            // The plots result uses raw parameters only, with empty options. Structures are forced
            // off, placements are dropped, and the merged structure rules are kept, none of them
            // true after the check above.
            return new WorldCreationRequest(request.name(), request.alias(), request.group(), type,
                    generator, null, seed, encoded.toString(), request.extensions(), java.util.Map.of(),
                    request.publicAccess(),
                    request.defaultSpawnLocation() == null ? template.defaultSpawnLocation()
                            : request.defaultSpawnLocation(), template.id(),
                    request.worldBorder() == null ? template.worldBorder() : request.worldBorder(),
                    false, structureRules, java.util.Map.of(), featureRules);
        }
        // A blank parameter string counts as absent and falls through to the options path.
        if (request.generatorParameters() != null && !request.generatorParameters().isBlank()) {
            if (!request.generatorOptions().isEmpty()) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.c394e79882"));
            }
            // The template's settings are rebuilt as JSON with the same values as the option
            // strings, but with layers as objects and an empty structure_overrides array, so
            // request overrides can be merged into them.
            com.google.gson.JsonObject defaults = new com.google.gson.JsonObject();
            com.google.gson.JsonObject settings = new com.google.gson.JsonObject();
            settings.addProperty("biome", template.biome());
            settings.addProperty("lakes", false);
            settings.addProperty("features", false);
            settings.add("structure_overrides", new com.google.gson.JsonArray());
            com.google.gson.JsonArray layers = new com.google.gson.JsonArray();
            for (GeneratorTemplate.Layer layer : template.layers()) {
                com.google.gson.JsonObject value = new com.google.gson.JsonObject();
                value.addProperty("block", layer.block());
                value.addProperty("height", layer.height());
                layers.add(value);
            }
            settings.add("layers", layers);
            defaults.add("settings", settings);
            com.google.gson.JsonObject overrides =
                    GeneratorTemplateCodec.parseObject(request.generatorParameters());
            // Only "type" and "settings" are accepted at the top level of the override object.
            if (overrides.keySet().stream().anyMatch(key -> !Set.of("type", "settings").contains(key))) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.13307bcf53"));
            }
            // Nested objects are merged key by key, and every other value replaces the default.
            // For example, {"settings":{"lakes":true}} keeps biome and layers and sets lakes to
            // true, while an override of "layers" replaces the whole array.
            merge(defaults, overrides);
            // "type" is optional, but if it is present it must be the string "minecraft:flat".
            if (defaults.has("type") && (!defaults.get("type").isJsonPrimitive()
                    || !defaults.get("type").getAsJsonPrimitive().isString()
                    || !defaults.get("type").getAsString().equals("minecraft:flat"))) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.a6c4af31dd"));
            }
            // An override can replace "settings" with a non-object, because merge only recurses
            // when both sides are objects.
            if (!defaults.get("settings").isJsonObject()) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.8bdf5f895f"));
            }
            validateSettings(defaults.getAsJsonObject("settings"));
            parameters = defaults.toString();
            // Options are cleared so this result carries its configuration only in the parameters
            // JSON.
            options.clear();
        } else {
            parameters = null;
            // Request options replace template options with the same key, and new keys are added.
            options.putAll(request.generatorOptions());
            com.google.gson.JsonObject settings = new com.google.gson.JsonObject();
            // Descriptors are looked up for the resolved generator. Option keys without a
            // descriptor are not checked here, yet they still reach the result through the options
            // map.
            for (GeneratorParameterDescriptor descriptor : new GeneratorParameterRegistry().parameters(generator)) {
                String value = options.get(descriptor.key());
                if (value != null) {
                    settings.add(descriptor.jsonPath().substring("settings.".length()), GeneratorParameterValues.decode(descriptor, value));
                }
            }
            // This settings object exists only for validation and is discarded; the result carries
            // the options map instead.
            validateSettings(settings);
        }
        // The final request keeps the request's own structure flag, which may be null, together
        // with the merged rule maps.
        return new WorldCreationRequest(request.name(), request.alias(), request.group(), type, generator,
                null, seed, parameters, request.extensions(), options,
                request.publicAccess(), request.defaultSpawnLocation() == null ? template.defaultSpawnLocation() : request.defaultSpawnLocation(),
                template.id(), request.worldBorder() == null ? template.worldBorder() : request.worldBorder(),
                request.generateStructures(), structureRules, structurePlacements, featureRules);
    }

    /**
     * Rejects any key outside the five known settings, then requires every biome, layer block and
     * structure override to be a "minecraft:" identifier. Absent keys are skipped, so an empty
     * object passes.
     */
    private static void validateSettings(com.google.gson.JsonObject settings) {
        for (String key : settings.keySet()) {
            if (!Set.of("biome", "layers", "lakes", "features", "structure_overrides").contains(key)) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.b7110519c3", key));
            }
        }
        if (settings.has("biome")) vanilla(settings.get("biome"), "biome");
        if (settings.has("layers")) {
            if (!settings.get("layers").isJsonArray()) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.c8aa89ac59"));
            }
            for (com.google.gson.JsonElement layer : settings.getAsJsonArray("layers")) {
                // Each layer must be an object with a "block" entry; the layer height is not
                // checked here.
                if (!layer.isJsonObject() || !layer.getAsJsonObject().has("block")) {
                    throw new IllegalArgumentException(Messages.english("messages.generator_template_service.aca0c07561"));
                }
                vanilla(layer.getAsJsonObject().get("block"), "layers.block");
            }
        }
        if (settings.has("structure_overrides")) {
            if (!settings.get("structure_overrides").isJsonArray()) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_service.6e4792d845"));
            }
            for (com.google.gson.JsonElement structure : settings.getAsJsonArray("structure_overrides")) {
                // Each override entry must itself be an identifier string, not an object.
                vanilla(structure, "structures");
            }
        }
    }

    /**
     * matches() tests the whole string: "minecraft:" followed by one or more lowercase letters,
     * digits, "_", ".", "/" or "-". So "minecraft:plains" passes, while "minecraft:Plains",
     * "minecraft:" and "custom:plains" fail.
     */
    private static void vanilla(com.google.gson.JsonElement value, String field) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || !value.getAsString().matches("minecraft:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_service.76b3857cbc", field));
        }
    }

    /**
     * Mutates the target in place. Replaced values are deep copies, so later changes to the
     * override tree do not reach the target.
     */
    private static void merge(com.google.gson.JsonObject target, com.google.gson.JsonObject overrides) {
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : overrides.entrySet()) {
            com.google.gson.JsonElement existing = target.get(entry.getKey());
            // Recursion happens only when both the existing value and the override are objects; in
            // every other case the whole value is replaced.
            if (existing != null && existing.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(existing.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }
}
