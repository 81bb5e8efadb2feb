/*
 * Builds and registers the Brigadier command tree under the "hworld" literal and turns each
 * command into calls on WorldManagerApi. Most subcommands take one string of named key/value
 * fields, which NamedCommandArguments parses against per-command sets of allowed and required
 * keys. The create command instead gets dynamic key, value, description and required-flag
 * suggestions that depend on the generator, preset and type already typed. World references are
 * resolved against the current snapshot's catalog before any operation runs. Operation futures are
 * reported at once when already done, or later on the server thread.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.api.ManagerSnapshot;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationPreview;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingState;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationIssue;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.creation.WorldCreationPlanner;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * Static-only holder for the command tree; the private constructor keeps it from being
 * instantiated.
 */
public final class WorldManagerCommands {
    /**
     * Shared resolver used both to turn typed world references into catalog entries and to build
     * world-name suggestions.
     */
    private static final WorldReferenceResolver RESOLVER = new WorldReferenceResolver();
    private static final WorldCreationPlanner CREATION_PLANNER = new WorldCreationPlanner();
    /**
     * Each key set below is used as the allowed or required keys of a named-field argument.
     * named() and basicValues() choose behaviour with Set.equals, which compares content, so any
     * set holding the same keys behaves the same way.
     */
    private static final Set<String> WORLD = Set.of("world");
    private static final Set<String> PAGE = Set.of("page");
    private static final Set<String> WORLD_INFO = Set.of("world", "page");
    private static final Set<String> WORLD_FORCE = Set.of("world", "force");
    private static final Set<String> IMPORT = Set.of("world", "type");
    private static final Set<String> GENERATOR_SET = Set.of("world", "generator", "parameters");
    /**
     * The create key set comes from CreateCommandOptions; named() switches to dynamic create
     * suggestions when it is handed a set equal to this one.
     */
    private static final Set<String> CREATE = CreateCommandOptions.FIELDS;
    /**
     * The three vanilla dimension types. They are the only types import accepts, the type
     * suggestions for import, and what standardType() treats as standard for default biome
     * sources.
     */
    private static final List<String> IMPORT_TYPES = List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

    private WorldManagerCommands() {}

    /**
     * Builds the whole tree first and registers it once at the end, so every subcommand added here
     * or by the attach helpers goes through the CommandPermissions.secure wrapper.
     */
    public static void register(
        CommandDispatcher<CommandSourceStack> dispatcher,
        WorldManagerApi api
    ) {
        var root = Commands.literal("hworld");
        root.then(Commands.literal("help").executes(context -> CommandPermissions.help(context.getSource())));
        root.then(WorldGroupCommands.node(api));
        root.then(InventoryGroupCommands.node(api));
        root.then(FullWorldPolicyCommands.node(api));
        // The attach helpers receive the root builder and add their own branches to it, unlike the
        // node() helpers whose result is added with then().
        PortalLinkCommands.attach(root, api);
        WorldAdministrationCommands.attach(root, api);
        WorldTemplateApplicationCommands.attach(root, api);
        // Create reads the raw field string itself in runCreate, because its value rules (seed,
        // public, spawn location, gen.* options) go beyond allowed/required checks.
        root.then(Commands.literal("create")
            .then(Commands.literal("world")
                .then(named(api, CREATE)
                    .executes(context -> runCreate(context, api)))));
        root.then(Commands.literal("import")
            .then(Commands.literal("world")
                .then(named(api, IMPORT)
                    .executes(context -> runNamed(context, IMPORT, IMPORT, fields -> {
                        // "type" is required by runNamed, so it is never null here. A value
                        // outside IMPORT_TYPES is rejected before any world lookup, e.g.
                        // "minecraft:overworld" passes and "overworld" without a namespace does
                        // not.
                        String type = fields.required("type");
                        if (!IMPORT_TYPES.contains(type)) {
                            return error(context.getSource(),
                                Messages.english("commands.world_manager_commands.983d43c778", String.join(", ", IMPORT_TYPES)));
                        }
                        // The import is attributed to the command source's text name so the API
                        // can record who performed it.
                        return resolvedOperation(
                            context.getSource(),
                            api,
                            fields.required("world"),
                            id -> api.importWorld(id, type, context.getSource().getTextName())
                        );
                    })))));
        root.then(generatorNode(api));
        root.then(Commands.literal("template")
            .then(Commands.literal("list").executes(context -> {
                // Prints a header, then one line per template as id — name | dimension type |
                // generator.
                context.getSource().sendSuccess(() -> ChatMessages.message(context.getSource(), "commands.world_manager_commands.8e35ca4f69")
                    .withStyle(ChatFormatting.AQUA), false);
                api.generatorTemplates().forEach(template -> feedback(context.getSource(),
                    template.id() + " — " + template.name() + " | " + template.dimensionType() + " | " + template.generator()));
                // Returns the template count as the command result; this reads
                // generatorTemplates() a second time rather than counting the printed lines.
                return api.generatorTemplates().size();
            }))
            .then(Commands.literal("reload")
                .executes(context -> operation(
                    context.getSource(),
                    api.reloadGeneratorTemplates(context.getSource().getTextName())
                ))));
        // Without fields the list shows page 1; with fields only "page" is allowed and nothing is
        // required, so CommandPage.requested decides the page from what was given.
        root.then(Commands.literal("list").executes(context -> list(context.getSource(), api, 1))
            .then(named(api, PAGE).executes(context -> runNamed(context, PAGE, Set.of(), fields ->
                list(context.getSource(), api, CommandPage.requested(fields))))));
        // Info requires "world" and allows an optional "page" for the paged detail view.
        root.then(Commands.literal("info")
            .then(named(api, WORLD_INFO).executes(context -> runNamed(
                context, WORLD_INFO, WORLD, fields -> info(
                    context.getSource(), api, fields.required("world"), CommandPage.requested(fields))))));
        // Validate takes no arguments and only reports the current snapshot.
        root.then(Commands.literal("validate")
            .executes(context -> validate(context.getSource(), api)));
        // Load and unload share one shape: resolve the "world" reference to an id, then hand the
        // id to the API method and report the returned future.
        root.then(Commands.literal("load")
            .then(named(api, WORLD).executes(context -> runNamed(context, WORLD, WORLD,
                fields -> resolvedOperation(
                    context.getSource(),
                    api,
                    fields.required("world"),
                    api::load
                )))));
        root.then(Commands.literal("unload")
            .then(named(api, WORLD).executes(context -> runNamed(context, WORLD, WORLD,
                fields -> resolvedOperation(
                    context.getSource(),
                    api,
                    fields.required("world"),
                    api::unload
                )))));
        // Teleport only works for a player source.
        root.then(Commands.literal("tp").then(named(api, WORLD_FORCE)
            .executes(context -> {
                // The player is fetched outside runNamed's try block, so a non-player source fails
                // with Brigadier's own exception and not the red field error.
                ServerPlayer player = context.getSource().getPlayerOrException();
                // Without the "tp_force" permission the allowed keys shrink to just "world", so
                // typing force=… is rejected by the parser rather than silently ignored.
                return runNamed(context, CommandPermissions.allowed(context.getSource(), "tp_force")
                    ? WORLD_FORCE : WORLD, WORLD, fields -> {
                    // "force" accepts true/false in any letter case; when it is absent,
                    // Boolean.parseBoolean(null) yields false and a normal teleport runs.
                    String force = fields.optional("force");
                    if (force != null && !force.equalsIgnoreCase("true")
                        && !force.equalsIgnoreCase("false")) {
                        return error(context.getSource(), Messages.english("commands.world_manager_commands.57c92b4b50"));
                    }
                    boolean forced = Boolean.parseBoolean(force);
                    if (forced) {
                        feedback(context.getSource(), Messages.english("commands.world_manager_commands.d19cbdb688"));
                    }
                    // A WorldManagerBootstrap is sent through commandTeleport with the forced
                    // flag; any other API implementation gets teleportForced or teleport depending
                    // on that flag.
                    return resolvedOperation(
                    context.getSource(),
                    api,
                    fields.required("world"),
                    id -> api instanceof WorldManagerBootstrap bootstrap
                        ? bootstrap.commandTeleport(player.getUUID(), id, forced)
                        : forced
                            ? api.teleportForced(player.getUUID(), id)
                            : api.teleport(player.getUUID(), id)
                );
                });
            })));
        // Permission checks are applied once to the finished tree, just before registration.
        dispatcher.register(CommandPermissions.secure(root, api));
    }

    /**
     * Generator subcommands. "parameters" and "list" describe generators themselves; "info",
     * "accept" and "set" act on a resolved world. "set" requires world and generator and takes an
     * optional raw "parameters" string.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> generatorNode(WorldManagerApi api) {
        return Commands.literal("generator")
            .then(Commands.literal("parameters").then(named(api, Set.of("generator")).executes(context -> runNamed(
                context, Set.of("generator"), Set.of("generator"),
                fields -> parameterHelp(context.getSource(), api, fields.required("generator")))))
            )
            .then(Commands.literal("list").executes(context -> {
                // Lists generator ids one per line and returns how many there are.
                feedback(context.getSource(), Messages.english("commands.world_manager_commands.0ae608d7ec"));
                api.generators().forEach(generator -> feedback(context.getSource(), "- " + generator));
                return api.generators().size();
            }))
            .then(Commands.literal("info")
                .then(named(api, WORLD).executes(context -> runNamed(context, WORLD, WORLD,
                    fields -> resolvedOperation(
                    context.getSource(), api, fields.required("world"),
                    id -> api.generator(id, context.getSource().getTextName()))))))
            .then(Commands.literal("accept")
                .then(named(api, WORLD).executes(context -> runNamed(context, WORLD, WORLD,
                    fields -> resolvedOperation(
                    context.getSource(), api, fields.required("world"),
                    id -> api.acceptGenerator(id, context.getSource().getTextName()))))))
            .then(Commands.literal("set")
                .then(named(api, GENERATOR_SET).executes(context -> runNamed(
                    context, GENERATOR_SET, Set.of("world", "generator"),
                    fields -> resolvedOperation(
                    context.getSource(), api, fields.required("world"),
                    id -> api.setGenerator(
                        id, fields.required("generator"), fields.optional("parameters"),
                        context.getSource().getTextName())))))
            );
    }

    /**
     * Builds the named-field argument for a key set. For the create keys it wires four
     * context-aware callbacks: available keys, value suggestions, a description per key, and
     * whether a key is required. Every other key set gets static keys with suggestions from
     * basicValues.
     */
    private static RequiredArgumentBuilder<
        CommandSourceStack, String> named(WorldManagerApi api, Set<String> keys) {
        if (keys.equals(CREATE)) {
            return NamedCommandArguments.fields(
                context -> {
                    // A LinkedHashSet keeps the create option order first, with gen.* keys
                    // appended after it in the order the generator reports its parameters.
                    LinkedHashSet<String> available = new LinkedHashSet<>(CreateCommandOptions.available(context));
                    // Once a template is chosen, no gen.* keys are offered; only the plain create
                    // options remain.
                    if (context.containsKey("template")) {
                        return available;
                    }
                    // Generator options seen so far, including defaults, decide which parameters
                    // are currently available. A parameter with a whenKey is offered only after
                    // that key has been set.
                    Map<String, String> options = generatorContext(api, context);
                    api.generatorParameters(selectedGenerator(api, context)).stream()
                        .filter(item -> item.available(options)
                            && (item.whenKey() == null || options.containsKey(item.whenKey())))
                        .forEach(item -> available.add("gen." + item.key()));
                    return available;
                },
                (key, context) -> key.equals("preset")
                    ? api.generatorPresets(context.get("generator"), context.get("type"))
                    : key.startsWith("gen.")
                        ? parameterValues(api, key.substring(4), context)
                        : basicValues(api, keys, key),
                (key, context) -> {
                    // A gen.* key's description is the parameter's own description plus a required
                    // or optional suffix. An unknown parameter shows the raw key.
                    if (key.startsWith("gen.")) {
                        return api.generatorParameters(selectedGenerator(api, context)).stream()
                            .filter(item -> item.key().equals(key.substring(4)))
                            .map(item -> item.description()
                                + (requiredCreateField(api, key, context)
                                    ? Messages.english("commands.world_manager_commands.29eded178f")
                                    : Messages.english("commands.world_manager_commands.9ebaaa74a4")))
                            .findFirst()
                            .orElse(key);
                    }
                    return switch (key) {
                        case "name", "group" -> Messages.english("commands.world_manager_commands.84bdaaf6e7", key);
                        case "type" -> Messages.english("commands.world_manager_commands.fcf6aa52ca");
                        case "template" -> Messages.english("commands.world_manager_commands.8cb42b5130");
                        case "parameters" -> Messages.english("commands.world_manager_commands.6aeec6c11d");
                        case "preset" -> Messages.english("commands.world_manager_commands.1bb5813555");
                        default -> Messages.english("commands.world_manager_commands.8622de2b26", key);
                    };
                },
                (key, context) -> requiredCreateField(api, key, context)
            );
        }
        return NamedCommandArguments.fields(keys, key -> basicValues(api, keys, key));
    }

    /**
     * Static value suggestions per field key; an unknown key gets none.
     */
    private static List<String> basicValues(WorldManagerApi api, Set<String> keys, String key) {
        return switch (key) {
            // When the key set includes "name" (the create command), the group keyed "non" is left
            // out. Group keys are sorted, and no grouping yields no suggestions.
            case "group" -> api.grouping() == null ? List.of()
                : api.grouping().groups().stream()
                    .filter(group -> !keys.contains("name") || !group.key().equals("non"))
                    .map(WorldGroupView::key)
                    .sorted()
                    .toList();
            case "type" -> keys.equals(IMPORT) ? IMPORT_TYPES : api.dimensionTypes();
            case "generator" -> api.generators();
            case "template" -> api.generatorTemplates().stream()
                .map(GeneratorTemplateView::id)
                .toList();
            case "preset" -> api.generatorPresets();
            case "force", "public" -> List.of("true", "false");
            case "page" -> List.of("1", "2", "3");
            // With no catalog in the snapshot, no world suggestions are given. Import suggests
            // only discovered entries whose dimension type ends in ":unresolved_dimension_type",
            // as unique dimension keys sorted without regard to case.
            case "world" -> api.snapshot().catalog() == null ? List.of()
                : keys.equals(IMPORT)
                    ? api.snapshot().catalog().entries().stream()
                        .filter(world -> world.discovered() && world.dimensionType().endsWith(":unresolved_dimension_type"))
                        .map(WorldCatalogEntry::dimensionKey)
                        .distinct()
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .toList()
                : keys.equals(WORLD_FORCE)
                    ? RESOLVER.suggestions(new WorldCatalog(api.snapshot().catalog().entries().stream()
                        .filter(world -> "managed".equals(world.management())
                            && !world.quarantined()
                            && !"never".equals(world.loadPolicy().mode()))
                        .collect(Collectors.toMap(WorldCatalogEntry::id, world -> world))), "")
                    : RESOLVER.suggestions(api.snapshot().catalog(), "");
            default -> List.of();
        };
    }

    /**
     * Picks the generator the create command will use. An explicit "generator" wins. Otherwise a
     * preset is looked up in the type's world presets, with "minecraft:" added when it has no
     * namespace, so preset=flat looks up "minecraft:flat". Failing that, standard types fall back
     * to "minecraft:noise" and anything else gets "", which matches no generator parameters.
     */
    private static String selectedGenerator(WorldManagerApi api, Map<String, String> context) {
        if (context.containsKey("generator")) {
            return context.get("generator");
        }
        String preset = context.get("preset");
        if (preset != null && context.containsKey("type")) {
            String generator = api.worldPresetGenerators(context.get("type"))
                .get(preset.contains(":") ? preset : "minecraft:" + preset);
            if (generator != null) {
                return generator;
            }
        }
        return standardType(context) ? "minecraft:noise" : "";
    }

    /**
     * True only for one of the three vanilla dimension types; a missing type counts as
     * non-standard.
     */
    private static boolean standardType(Map<String, String> context) {
        String type = context.get("type");
        return type != null && IMPORT_TYPES.contains(type);
    }

    /**
     * Decides whether a create key must be filled in, given the fields typed so far. It checks in
     * order: the base required options, then the noise-specific biome rules, then the generator's
     * own required parameters.
     */
    private static boolean requiredCreateField(
        WorldManagerApi api, String key, Map<String, String> context
    ) {
        if (CreateCommandOptions.REQUIRED.contains(key)) {
            // Base required options stay required, except "type", which a template can supply.
            return !key.equals("type") || !context.containsKey("template");
        }
        // The biome rules apply only to the noise generator with a known type and no raw
        // "parameters" string, since raw parameters take over option handling.
        if (selectedGenerator(api, context).equals("minecraft:noise")
            && context.containsKey("type") && !context.containsKey("parameters")) {
            String preset = context.get("preset");
            boolean fromWorldPreset = preset != null
                && api.worldPresetGenerators(context.get("type"))
                    .containsKey(preset.contains(":") ? preset : "minecraft:" + preset);
            // A custom type is one that is neither vanilla nor matched by a world preset. It has
            // no default biome source, so both a preset and gen.biome_source are demanded.
            boolean custom = !standardType(context) && !fromWorldPreset;
            if (custom && (key.equals("preset") || key.equals("gen.biome_source"))) {
                return true;
            }
            String source = generatorContext(api, context).get("biome_source");
            // The default source is "minecraft:the_end" for the End and "minecraft:multi_noise"
            // for other vanilla types.
            String defaultSource = custom ? null : context.get("type").equals("minecraft:the_end")
                ? "minecraft:the_end" : "minecraft:multi_noise";
            // When the source differs from the default, or the type is custom, the source's own
            // key becomes required. For example, type=minecraft:overworld with
            // gen.biome_source=fixed gives source "minecraft:fixed", which differs from
            // multi_noise, so gen.biome is required. The && pairs bind tighter than ||, so each
            // key is matched only with its own source.
            if ((custom || !Objects.equals(source, defaultSource))
                && (key.equals("gen.biome_preset") && "minecraft:multi_noise".equals(source)
                    || key.equals("gen.biome") && "minecraft:fixed".equals(source)
                    || key.equals("gen.biomes") && "minecraft:checkerboard".equals(source))) {
                return true;
            }
        }
        // Otherwise a gen.* key is required only if the selected generator marks that parameter as
        // required.
        return key.startsWith("gen.") && api.generatorParameters(selectedGenerator(api, context))
            .stream().anyMatch(item -> item.key().equals(key.substring(4)) && item.required());
    }

    /**
     * Builds the generator options implied so far, keyed without the "gen." prefix. For the noise
     * generator on a vanilla type, biome_source is seeded with its default first, so a typed
     * gen.biome_source overwrites it.
     */
    private static Map<String, String> generatorContext(
        WorldManagerApi api, Map<String, String> context
    ) {
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        if (selectedGenerator(api, context).equals("minecraft:noise") && standardType(context)) {
            options.put("biome_source", context.get("type").equals("minecraft:the_end")
                ? "minecraft:the_end" : "minecraft:multi_noise");
        }
        context.forEach((key, value) -> {
            if (key.startsWith("gen.")) {
                // Only biome_source values without a namespace get "minecraft:" added.
                // gen.biome_source=fixed becomes "minecraft:fixed", while gen.biome=plains stays
                // "plains".
                options.put(key.substring(4), value.contains(":") ? value
                    : key.equals("gen.biome_source") ? "minecraft:" + value : value);
            }
        });
        return options;
    }

    /**
     * Suggests values for one generator parameter. An unknown parameter yields none, and plain
     * value types return the API's list as is. Comma-separated LAYERS and IDENTIFIERS values are
     * completed entry by entry.
     */
    static List<String> parameterValues(
        WorldManagerApi api, String key, Map<String, String> context
    ) {
        String generator = selectedGenerator(api, context);
        GeneratorParameterDescriptor descriptor = api.generatorParameters(generator).stream()
            .filter(parameter -> parameter.key().equals(key))
            .findFirst()
            .orElse(null);
        if (descriptor == null) {
            return List.of();
        }
        List<String> values = api.generatorParameterValues(generator, key);
        // The text typed so far for this parameter. When nothing is typed, lastIndexOf(',') is -1,
        // so the prefix becomes "" and the whole value is completed.
        String typed = context.getOrDefault("gen." + key, "");
        if (descriptor.valueType() != GeneratorParameterDescriptor.ValueType.LAYERS
            && descriptor.valueType() != GeneratorParameterDescriptor.ValueType.IDENTIFIERS) {
            return values;
        }
        // Only the last comma-separated entry is completed; earlier entries are kept as typed.
        String prefix = typed.substring(0, typed.lastIndexOf(',') + 1);
        String item = typed.substring(prefix.length());
        // For layers, once an entry has a '*' the height after it is completed. Typing
        // "minecraft:bedrock*1,minecraft:stone*4" keeps "minecraft:bedrock*1,minecraft:stone*" and
        // offers heights 1, 2, 3, 4, 16 and 64 in place of the 4.
        if (descriptor.valueType() == GeneratorParameterDescriptor.ValueType.LAYERS) {
            int star = item.lastIndexOf('*');
            if (star >= 0) {
                return List.of("1", "2", "3", "4", "16", "64").stream()
                    .map(height -> prefix + item.substring(0, star + 1) + height)
                    .toList();
            }
            // A layer entry without '*' is offered as each known value with a height of 1
            // appended.
            return values.stream().map(value -> prefix + value + "*1").toList();
        }
        return values.stream().map(value -> prefix + value).toList();
    }

    /**
     * Prints help for one generator's parameters, including any whenKey condition and default for
     * each one, and returns the parameter count. An unknown generator id is an error with result
     * 0.
     */
    private static int parameterHelp(
        CommandSourceStack source, WorldManagerApi api, String generator
    ) {
        if (!api.generators().contains(generator)) {
            return error(source, Messages.english("commands.world_manager_commands.5fb8e14671", generator));
        }
        source.sendSuccess(() -> ChatMessages.message(source, "commands.world_manager_commands.6ecb2bce18", generator)
            .withStyle(ChatFormatting.AQUA), false);
        List<GeneratorParameterDescriptor> descriptors = api.generatorParameters(generator);
        if (descriptors.isEmpty()) {
            // A generator with no parameters still gets an explanatory line; "minecraft:debug"
            // gets its own message.
            feedback(source, generator.equals("minecraft:debug")
                ? Messages.english("commands.world_manager_commands.8e251de909")
                : Messages.english("commands.world_manager_commands.1a25a673c0"));
        }
        for (GeneratorParameterDescriptor descriptor : descriptors) {
            feedback(source, "gen." + descriptor.key() + ": — " + descriptor.description());
            if (descriptor.whenKey() != null) {
                feedback(source, Messages.english("commands.world_manager_commands.9df0a50f6f", descriptor.whenKey(),
                    String.join(", ", descriptor.whenValues())));
            }
            if (descriptor.defaultValue() != null) {
                feedback(source, Messages.english("commands.world_manager_commands.8104fa2273", descriptor.defaultValue()));
            }
        }
        if (generator.equals("minecraft:noise")) {
            feedback(source, Messages.english("commands.world_manager_commands.f8f39a60c6"));
        }
        return descriptors.size();
    }

    /**
     * Everything here, including seed and public parsing inside createWorld, reports
     * IllegalArgumentException as a red error with result 0 instead of letting it escape.
     */
    private static int runCreate(
        CommandContext<CommandSourceStack> context, WorldManagerApi api
    ) {
        try {
            String raw = StringArgumentType.getString(context, "fields");
            var fields = CreateCommandOptions.parse(raw);
            return createWorld(context.getSource(), api, fields);
        } catch (IllegalArgumentException invalid) {
            return error(context.getSource(), invalid.getMessage());
        }
    }

    /**
     * Parses the named fields against the allowed and required sets and runs the action. A parse
     * or validation failure becomes a red error line and result 0.
     */
    private static int runNamed(
        CommandContext<CommandSourceStack> context, Set<String> allowed,
        Set<String> required, ToIntFunction<NamedOptions> action
    ) {
        try {
            return action.applyAsInt(NamedCommandArguments.parse(context, allowed, required));
        } catch (IllegalArgumentException invalid) {
            return error(context.getSource(), invalid.getMessage());
        }
    }

    /**
     * Shows one page of all worlds; an invalid page surfaces as IllegalArgumentException and is
     * turned into an error.
     */
    static int list(CommandSourceStack source, WorldManagerApi api, int page) {
        try {
            return InteractiveWorldLists.allWorlds(source, api, page);
        } catch (IllegalArgumentException invalid) {
            return error(source, invalid.getMessage());
        }
    }

    /**
     * Validates a create request, prints a summary of what will be created, then submits it. A
     * missing catalog or grouping stops it early with result 0.
     */
    private static int createWorld(
        CommandSourceStack source, WorldManagerApi api, NamedOptions fields
    ) {
        ManagerSnapshot snapshot = api.snapshot();
        if (snapshot.catalog() == null || api.grouping() == null) {
            return error(source, Messages.english("commands.world_manager_commands.98a5b19d8b"));
        }
        // gen.* fields become generator options with the prefix dropped, in the order they were
        // typed.
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        fields.values().forEach((key, value) -> {
            if (key.startsWith("gen.")) {
                options.put(key.substring(4), value);
            }
        });
        // The seed stays null when not given; a non-numeric or out-of-range seed such as "abc" is
        // turned into IllegalArgumentException, which runCreate reports.
        Long seed = null;
        if (fields.optional("seed") != null) {
            try {
                seed = Long.parseLong(fields.required("seed"));
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException(Messages.english("commands.world_manager_commands.cdd00918e3"));
            }
        }
        WorldCreationRequest request = new WorldCreationRequest(
                fields.required("name"),
                fields.optional("alias"),
                fields.required("group"),
                fields.optional("type"),
                fields.optional("generator"),
                fields.optional("preset"),
                seed,
                fields.optional("parameters"),
                Map.of(),
                options,
                publicValue(fields.optional("public")),
                fields.optional("default_spawn_location") == null ? null
                    : WorldSpawnLocation.parse(fields.required("default_spawn_location")),
                fields.optional("template")
            );
        // The resolved request is used for the preview and the summary, while api.createWorld
        // below receives the request as built from the typed fields.
        WorldCreationRequest effective = api.resolveCreationRequest(request);
        // The planner checks the resolved values against the current catalog, groups, dimension
        // types, generators and presets. The seed is passed as text or null.
        WorldCreationPreview preview = CREATION_PLANNER.preview(
                effective.name(),
                effective.alias(),
                effective.group(),
                effective.dimensionType(),
                effective.generator(),
                effective.preset(),
                effective.seed() == null ? null : effective.seed().toString(),
                snapshot.catalog(),
                api.grouping().groups(),
                api.dimensionTypes(),
                api.generators(),
                api.generatorPresets(),
                api.worldPresetGenerators(effective.dimensionType())
            );
        // An invalid preview prints one failure line per issue and creates nothing.
        if (!preview.valid()) {
            for (String issue : preview.issues()) {
                source.sendFailure(ChatMessages.message(source, "commands.world_manager_commands.a7743f3f2f", issue));
            }
            return 0;
        }
        source.sendSuccess(() -> ChatMessages.message(source, "commands.world_manager_commands.81b8de8048")
            .withStyle(ChatFormatting.AQUA), false);
        // The summary shows the name lower-cased with Locale.ROOT.
        feedback(source, Messages.english("commands.world_manager_commands.5c03289c4f",
            fields.required("name").toLowerCase(Locale.ROOT)));
        feedback(source, Messages.english("commands.world_manager_commands.9652ccfe23", preview.displayName()));
        feedback(source, Messages.english("commands.world_manager_commands.0644c4a9d1", preview.group()));
        feedback(source, Messages.english("commands.world_manager_commands.ba8c26584d", preview.dimensionType()));
        feedback(source, Messages.english("commands.world_manager_commands.c0b21842a7",
            preview.generator() == null ? Messages.english("commands.world_manager_commands.e006cd23f6")
                : preview.generator()));
        feedback(source, Messages.english("commands.world_manager_commands.87d3b88a2b",
            preview.preset() == null ? Messages.english("commands.world_manager_commands.a1d1270be0")
                : preview.preset()));
        feedback(source, Messages.english("commands.world_manager_commands.fb05bf5a9f", preview.seed()));
        if (effective.template() != null) {
            feedback(source, Messages.english("commands.world_manager_commands.30d01cab0c", effective.template()));
        }
        if (effective.generateStructures() != null) {
            feedback(source, Messages.english("commands.world_manager_commands.ef7aae6a23",
                effective.generateStructures()
                    ? Messages.english("commands.world_manager_commands.a03d418133")
                    : Messages.english("commands.world_manager_commands.b041cf59b9")));
        }
        // Structure rules are summarised as two counts: rules set to true and rules set to false.
        if (!effective.structureRules().isEmpty()) {
            feedback(source, Messages.english("commands.world_manager_commands.647d2f6d59",
                effective.structureRules().values().stream().filter(Boolean::booleanValue).count(),
                effective.structureRules().values().stream().filter(value -> !value).count()));
        }
        if (effective.worldBorder() != null) {
            feedback(source, Messages.english("commands.world_manager_commands.5febfc8399",
                effective.worldBorder().centerX(),
                effective.worldBorder().centerZ(),
                effective.worldBorder().size()));
        }
        if (effective.defaultSpawnLocation() != null) {
            feedback(source, Messages.english("commands.world_manager_commands.3290e030e0", effective.defaultSpawnLocation()));
        }
        // The options line says whether a raw parameters string was given, whether there are no
        // generator options, or whether options follow; the options are then listed sorted by key.
        feedback(source, Messages.english("commands.world_manager_commands.6a5127d581",
            fields.optional("parameters") != null
                ? Messages.english("commands.world_manager_commands.8debcc9fe4")
                : effective.generatorOptions().isEmpty()
                    ? Messages.english("commands.world_manager_commands.f5ef33d7e7")
                    : Messages.english("commands.world_manager_commands.42d49bb98f")));
        effective.generatorOptions().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> feedback(source,
                Messages.english("commands.world_manager_commands.eef9d501a1", entry.getKey(), entry.getValue())));
        feedback(source, Messages.english("commands.world_manager_commands.0726011eaa", preview.loadPolicy()));
        // The creation result is reported through operation(), which may finish later on the
        // server thread.
        return operation(source, api.createWorld(request, source.getTextName()));
    }

    /**
     * Info defaults to page 1 and the normal view; flags() reuses the same path with the flags
     * view.
     */
    static int info(CommandSourceStack source, WorldManagerApi api, String reference) {
        return info(source, api, reference, 1);
    }

    static int info(CommandSourceStack source, WorldManagerApi api, String reference, int page) {
        return info(source, api, reference, page, false);
    }

    static int flags(CommandSourceStack source, WorldManagerApi api, String reference, int page) {
        return info(source, api, reference, page, true);
    }

    /**
     * Resolves the reference and shows either the detail view or the flags view of the matched
     * world. Not-found and ambiguous references return 0 after resolve() has already reported
     * them.
     */
    private static int info(
        CommandSourceStack source, WorldManagerApi api, String reference, int page, boolean flags
    ) {
        ManagerSnapshot snapshot = api.snapshot();
        WorldResolution resolution = resolve(source, snapshot, reference);
        if (resolution.status() != WorldResolution.Status.FOUND) {
            return 0;
        }
        try {
            return flags ? WorldInfoDisplay.showFlags(
                source, api, snapshot.catalog(), resolution.world(), page)
                : WorldInfoDisplay.show(
                    source, api, snapshot.catalog(), resolution.world(), page);
        } catch (IllegalArgumentException invalid) {
            return error(source, invalid.getMessage());
        }
    }

    /**
     * Absent means false. Only the exact lowercase "true" or "false" is accepted, stricter than
     * the case-insensitive force flag on tp.
     */
    private static boolean publicValue(String value) {
        if (value == null) {
            return false;
        }
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException(Messages.english("commands.world_manager_commands.81e7457b4f"));
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Prints a validation summary and every issue, with MANAGED_IN_NON issues in their own
     * localized wording and one extra hint when any GROUP_EMPTY issue exists. The result is 1 when
     * the grouping state is READY, or, with no grouping, when validation is valid; otherwise it is
     * 0.
     */
    static int validate(CommandSourceStack source, WorldManagerApi api) {
        ManagerSnapshot snapshot = api.snapshot();
        feedback(source, Messages.english("commands.world_manager_commands.ec6459ccd0",
            api.grouping() == null ? snapshot.status() : api.grouping().state(),
            snapshot.validation().errorCount(),
            snapshot.validation().warningCount()));
        for (ValidationIssue issue : snapshot.validation().issues()) {
            feedback(source, issue.code().equals("MANAGED_IN_NON")
                ? Messages.english("commands.world_manager_commands.e10748bc77", issue.message())
                : issue.toString());
        }
        if (snapshot.validation().issues().stream().anyMatch(issue -> issue.code().equals("GROUP_EMPTY"))) {
            feedback(source, Messages.english("commands.world_manager_commands.ec30ec6114"));
        }
        return (api.grouping() == null ? snapshot.validation().valid()
            : api.grouping().state() == GroupingState.READY) ? 1 : 0;
    }

    /**
     * Resolves the reference to a single world and applies the operation to its numeric id. Any
     * other outcome returns 0 without calling the operation.
     */
    private static int resolvedOperation(
        CommandSourceStack source,
        WorldManagerApi api,
        String reference,
        IntFunction<CompletableFuture<WorldOperationResult>> operation
    ) {
        WorldResolution resolution = resolve(source, api.snapshot(), reference);
        if (resolution.status() != WorldResolution.Status.FOUND) {
            return 0;
        }
        return operation(source, operation.apply(resolution.world().id()));
    }

    /**
     * Resolves a reference against the snapshot catalog and reports failures itself, so callers
     * only check the status. With no catalog it reports the snapshot message and returns
     * not-found.
     */
    private static WorldResolution resolve(
        CommandSourceStack source, ManagerSnapshot snapshot, String reference
    ) {
        if (snapshot.catalog() == null) {
            error(source, Messages.english("commands.world_manager_commands.953b432eef", snapshot.message()));
            return WorldResolution.notFound();
        }
        WorldResolution resolution = RESOLVER.resolve(snapshot.catalog(), reference);
        if (resolution.status() == WorldResolution.Status.NOT_FOUND) {
            error(source, Messages.english("commands.world_manager_commands.b5a01266aa", reference));
        } else if (resolution.status() == WorldResolution.Status.AMBIGUOUS) {
            // For an ambiguous reference, each candidate is listed with its display name, id and
            // dimension key so the user can pick an unambiguous one.
            String candidates = String.join(", ", resolution.candidates().stream()
                .map(world -> Messages.english("commands.world_manager_commands.94a8e5c5e0", world.displayName(), world.id(),
                    world.dimensionKey()))
                .toList());
            error(source, Messages.english("commands.world_manager_commands.5bc708b0a7", reference, candidates));
        }
        return resolution;
    }

    /**
     * Reports an operation result. A future that is already done is joined right away, and its
     * real outcome becomes the command result. Otherwise the result is delivered later and 1 is
     * returned at once with a pending notice.
     */
    static int operation(
        CommandSourceStack source, CompletableFuture<WorldOperationResult> operation
    ) {
        if (operation.isDone()) {
            try {
                // A failed future throws CompletionException from join(); rootMessage digs out the
                // innermost cause for the error text.
                return sendOperationResult(source, operation.join());
            } catch (CompletionException failure) {
                return error(source, Messages.english("commands.world_manager_commands.dbaebd3ec7", rootMessage(failure)));
            }
        }
        // The callback hops back onto the server thread through execute(), so chat messages are
        // sent from the server's own thread whatever thread completed the future.
        operation.whenComplete((result, throwable) -> source.getServer().execute(() -> {
            if (throwable != null) {
                error(source, Messages.english("commands.world_manager_commands.dbaebd3ec7", rootMessage(throwable)));
            } else {
                sendOperationResult(source, result);
            }
        }));
        feedback(source, Messages.english("commands.world_manager_commands.f685ce0be1"));
        return 1;
    }

    /**
     * Maps a result to chat output and a command result. ACTION_REQUIRED is shown as normal
     * feedback but returns 0, success returns 1, and any other failure prints "CODE: message" in
     * red.
     */
    private static int sendOperationResult(
        CommandSourceStack source, WorldOperationResult result
    ) {
        if (result.code() == WorldOperationCode.ACTION_REQUIRED) {
            feedback(source, Messages.english("commands.world_manager_commands.62ea890586", result.message()));
            return 0;
        }
        if (result.successful()) {
            feedback(source, result.message());
            return 1;
        }
        return error(source, result.code() + ": " + result.message());
    }

    /**
     * Follows the cause chain to its end. For example, a CompletionException wrapping an
     * IllegalStateException("busy") yields "busy". A cause without a message yields its simple
     * class name.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null
            ? current.getClass().getSimpleName()
            : current.getMessage();
    }

    /**
     * Messages are rendered for the source, then split on any line break so each line becomes its
     * own chat line. The whole message turns yellow when it contains the text of one particular
     * localized message.
     */
    private static void feedback(CommandSourceStack source, String message) {
        boolean warning = message.contains(Messages.english("commands.world_manager_commands.652336a258"));
        for (String line : ChatMessages.render(source, message).split("\\R")) {
            source.sendSuccess(() -> Component.literal(line)
                .withStyle(warning ? ChatFormatting.YELLOW : ChatFormatting.WHITE), false);
        }
    }

    /**
     * Sends each rendered line as a red failure and always returns 0, so callers can return it
     * directly as the command result.
     */
    static int error(CommandSourceStack source, String message) {
        for (String line : ChatMessages.render(source, message).split("\\R")) {
            source.sendFailure(Component.literal(line).withStyle(ChatFormatting.RED));
        }
        return 0;
    }
}
