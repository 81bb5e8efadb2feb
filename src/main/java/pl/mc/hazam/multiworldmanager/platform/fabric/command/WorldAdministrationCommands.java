/*
 * Builds the Brigadier command branches for deleting a world or an empty group, confirming a
 * deletion by name, and editing one world or group setting, all attached under a root supplied by
 * the caller. Named fields are parsed and suggested through NamedCommandArguments, and the
 * suggestions for the edit commands depend on which fields are already typed, such as the chosen
 * world or parameter. When a command runs, typed world and group references are resolved against
 * the API's current catalog snapshot and grouping through shared resolver instances. The request
 * then goes to WorldManagerApi together with the source's actor, and the outcome or error is
 * reported through WorldManagerCommands. A world edit that names a template becomes a template
 * preview rather than a parameter change.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupResolution;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagDefinition;
import pl.mc.hazam.multiworldmanager.modules.administration.WorldAdministrationService;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldFlagValues;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSpawningRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.VanillaSpawnMobs;

/**
 * Registers the {@code delete world|group}, {@code confirm delete} and
 * {@code edit world|group} administration commands.
 */
final class WorldAdministrationCommands {
    /**
     * Shared by every command path, both to turn a typed world reference into a catalog entry and
     * to list world name suggestions.
     */
    private static final WorldReferenceResolver WORLDS = new WorldReferenceResolver();
    private static final GroupReferenceResolver GROUPS = new GroupReferenceResolver();

    private WorldAdministrationCommands() {
    }

    /**
     * Both delete branches end in deletion() with kind "world" or "group". Group suggestions offer
     * only groups that are not reserved and hold no worlds, and they are empty when grouping is
     * unavailable.
     */
    static void attach(LiteralArgumentBuilder<CommandSourceStack> root, WorldManagerApi api) {
        root.then(Commands.literal("delete")
                .then(Commands.literal("world")
                        .then(NamedCommandArguments.fields(Set.of("name"), key -> worldNames(api))
                                .executes(context -> deletion(context, api, "world"))))
                .then(Commands.literal("group")
                        .then(NamedCommandArguments.fields(Set.of("name"), key -> api.grouping() == null ? List.of()
                                : api.grouping().groups().stream().filter(group -> !group.reserved()
                                        && group.worldIds().isEmpty())
                                .map(WorldGroupView::key).toList())
                                .executes(context -> deletion(context, api, "group")))));
        root.then(Commands.literal("confirm").then(Commands.literal("delete")
                .then(Commands.argument("name", StringArgumentType.string()).suggests((context, builder) -> {
                    // One leading double or single quote is stripped, so a partly quoted name
                    // still matches. For example, remaining text "\"My" gives prefix "my", which
                    // matches "My World", and the match is offered quoted again.
                    String prefix = builder.getRemaining().replaceFirst("^[\"']", "")
                            .toLowerCase(Locale.ROOT);
                    // Candidate names come from the API for this source's actor and are filtered
                    // by a case-insensitive prefix match.
                    api.deletionSuggestions(CommandPermissions.actor(context.getSource())).stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                            .forEach(name -> builder.suggest(NamedOptions.quote(name)));
                    return builder.buildFuture();
                }).executes(context -> WorldManagerCommands.operation(context.getSource(), api.confirmDeletion(
                        StringArgumentType.getString(context, "name"),
                        CommandPermissions.actor(context.getSource())))))));
        // Edit world and edit group share editFields and edit(); the boolean switches both
        // suggestions and execution into group mode.
        root.then(Commands.literal("edit")
                .then(Commands.literal("world").then(editFields(api, false).executes(
                        context -> edit(context, api, false))))
                .then(Commands.literal("group").then(editFields(api, true).executes(
                        context -> edit(context, api, true)))));
    }

    /**
     * editKeys picks the allowed keys from the fields parsed so far. The first lambda suggests
     * values for each key, and the second returns the description text for each key.
     */
    static RequiredArgumentBuilder<CommandSourceStack, String> editFields(WorldManagerApi api,
            boolean group) {
        return NamedCommandArguments.fields(context -> editKeys(group, context), (key, context) -> {
            if (key.equals("world")) return worldNames(api);
            if (key.equals("group")) return api.grouping() == null ? List.of()
                    : GROUPS.suggestions(api.grouping().groups(), "");
            if (!group && key.equals("template")) return api.generatorTemplates().stream()
                    .map(GeneratorTemplateView::id).toList();
            if (key.equals("parameter")) {
                // Group mode offers only the group field list; world mode builds its list from
                // world fields, vanilla mob parameters, flags and generator parameters.
                if (group) return WorldAdministrationService.GROUP_FIELDS;
                var fields = new ArrayList<String>(WorldAdministrationService.WORLD_FIELDS);
                fields.addAll(VanillaSpawnMobs.parameters());
                // worldRules() may throw UnsupportedOperationException, in which case flag entries
                // are left out. Definitions whose provider is "hworld" are never offered under the
                // flag. prefix.
                try {
                    api.worldRules().definitions().stream().filter(definition -> !definition.provider()
                            .equals("hworld")).forEach(definition -> fields.add("flag." + definition.id()));
                } catch (UnsupportedOperationException ignored) {
                }
                // gen.* names appear only once the world field resolves to a catalog entry,
                // because they come from that world's generator.
                WorldCatalogEntry entry = resolveWorld(api, context.get("world"));
                if (entry != null) {
                    api.generatorParameters(entry.worldgen().generator())
                            .forEach(parameter -> fields.add("gen." + parameter.key()));
                }
                return fields;
            }
            // Past this point only the "new" value field is handled, and its suggestions depend on
            // the parameter already typed.
            if (!key.equals("new")) return List.of();
            String parameter = context.getOrDefault("parameter", "");
            // Portal lists are comma separated, so the text already typed into "new" is passed on
            // to build suggestions for the next entry.
            if (!group && (parameter.equals("portal-from") || parameter.equals("portal-to"))) {
                return portalFromSuggestions(api, context.getOrDefault("new", ""));
            }
            if (!group && parameter.equals("skipping-nametag-mobs")) return List.of("true", "false");
            if (!group && WorldSpawningRule.parameter(parameter)) {
                // Mob parameters also accept "default"; the other spawning rules accept only
                // booleans.
                return WorldSpawningRule.mobParameter(parameter) ? List.of("true", "false", "default")
                        : List.of("true", "false");
            }
            // A flag may be given by its built-in name or with the "flag." prefix. The
            // five-character prefix is removed before normalising, so "flag.pvp" and "pvp" both
            // look up WorldFlagValues.id("pvp").
            if (!group && (WorldFlagValues.builtin(parameter) || parameter.startsWith("flag."))) {
                try {
                    String id = WorldFlagValues.id(parameter.startsWith("flag.")
                            ? parameter.substring(5) : parameter);
                    return api.worldRules().definitions().stream().filter(definition -> definition.id().equals(id))
                            .findFirst().map(WorldFlagDefinition::suggestions).orElse(List.of());
                } catch (UnsupportedOperationException ignored) {
                    return List.of();
                }
            }
            if (group) {
                // For a group's primary world, the dimension keys of the group's worlds are
                // suggested. Ids missing from the catalog are skipped, and an unresolved group
                // yields no suggestions.
                if (parameter.equals("primary") && api.grouping() != null && api.snapshot().catalog() != null) {
                    var result = GROUPS.resolve(api.grouping().groups(), context.get("group"));
                    if (result.status() != GroupResolution.Status.FOUND) return List.of();
                    return result.group().worldIds().stream()
                            .map(id -> api.snapshot().catalog().find(id).orElse(null))
                            .filter(Objects::nonNull).map(WorldCatalogEntry::dimensionKey).toList();
                }
                return List.of();
            }
            return switch (parameter) {
                // The group keyed "non" is left out of the choices for a world's group.
                case "group" -> api.grouping() == null ? List.of() : api.grouping().groups().stream()
                        .filter(item -> !item.key().equals("non"))
                        .map(WorldGroupView::key).toList();
                case "type" -> api.dimensionTypes();
                case "generator" -> api.generators();
                case "preset" -> api.generatorPresets();
                case "load_policy" -> List.of("pinned", "startup", "on_demand", "never");
                case "idle_timeout" -> List.of("60", "300", "600");
                case "public" -> List.of("true", "false");
                case "default_spawn_location" -> List.of("native");
                // Only gen.* parameters get suggestions here. For example, "gen.seed" asks
                // parameterValues for key "seed", passing a map with the world's generator and the
                // value typed so far under the full parameter name.
                default -> {
                    var entry = resolveWorld(api, context.get("world"));
                    yield parameter.startsWith("gen.") && entry != null
                            ? WorldManagerCommands.parameterValues(api, parameter.substring(4),
                                    Map.of("generator", entry.worldgen().generator(),
                                            parameter, context.getOrDefault("new", "")))
                            : List.of();
                }
            };
        }, (key, context) -> switch (key) {
            case "template" -> Messages.english("template_apply.field");
            case "parameter" -> Messages.english("commands.world_administration_commands.2b693ac976");
            case "new" -> Messages.english("commands.world_administration_commands.5c124b5925");
            default -> Messages.english("commands.world_administration_commands.ffa2040d6f");
        });
    }

    /**
     * Suggestions keep template and parameter/new apart: once a template is typed only world and
     * template remain, and once a parameter or new value is typed the template key is dropped.
     * Group mode always uses its fixed three keys.
     */
    static Set<String> editKeys(boolean group, Map<String, String> fields) {
        if (group) return Set.of("group", "parameter", "new");
        if (fields.containsKey("template")) return Set.of("world", "template");
        return fields.containsKey("parameter") || fields.containsKey("new")
                ? Set.of("world", "parameter", "new")
                : Set.of("world", "parameter", "new", "template");
    }

    /**
     * requestDeletion answers synchronously, so its result is wrapped in a completed future to
     * reuse the shared operation reporter. A parse failure such as a missing name is reported as
     * an error message.
     */
    private static int deletion(CommandContext<CommandSourceStack> context, WorldManagerApi api,
            String kind) {
        try {
            var fields = NamedCommandArguments.parse(context, Set.of("name"), Set.of("name"));
            return WorldManagerCommands.operation(context.getSource(), CompletableFuture.completedFuture(
                    api.requestDeletion(kind, fields.required("name"),
                            CommandPermissions.actor(context.getSource()))));
        } catch (IllegalArgumentException exception) {
            return WorldManagerCommands.error(context.getSource(), exception.getMessage());
        }
    }

    private static int edit(CommandContext<CommandSourceStack> context, WorldManagerApi api,
            boolean group) {
        try {
            // Group mode requires all three keys. World mode requires only world, because it needs
            // either template or both parameter and new, which are checked below.
            Set<String> keys = group ? Set.of("group", "parameter", "new")
                    : Set.of("world", "parameter", "new", "template");
            var fields = NamedCommandArguments.parse(context, keys, group ? keys : Set.of("world"));
            // The template path rejects parameter or new, resolves the world, and shows a template
            // preview without applying any edit.
            if (!group && fields.has("template")) {
                if (fields.has("parameter") || fields.has("new")) {
                    throw new IllegalArgumentException(
                            Messages.english("template_apply.exclusive"));
                }
                var entry = resolveWorld(api, fields.required("world"));
                if (entry == null) {
                    throw new IllegalArgumentException(Messages.english("commands.world_administration_commands.d6c40abcd6"));
                }
                return WorldTemplateApplicationCommands.preview(context.getSource(), api, entry.id(),
                        fields.required("template"));
            }
            // Without a template, both parameter and new must be present.
            if (!fields.has("parameter") || !fields.has("new")) {
                throw new IllegalArgumentException(Messages.english("template_apply.edit_required"));
            }
            String parameter = fields.required("parameter");
            String value = fields.required("new");
            if (!group) {
                // A mob parameter that VanillaSpawnMobs does not know is rejected before the world
                // is resolved.
                if (WorldSpawningRule.mobParameter(parameter) && !VanillaSpawnMobs.parameter(parameter)) {
                    return WorldManagerCommands.error(context.getSource(),
                            Messages.english("worldrules.mob_unknown", parameter));
                }
                var entry = resolveWorld(api, fields.required("world"));
                if (entry == null) return WorldManagerCommands.error(context.getSource(), Messages.english("commands.world_administration_commands.d6c40abcd6"));
                return WorldManagerCommands.operation(context.getSource(), api.editWorld(entry.id(), parameter, value,
                        CommandPermissions.actor(context.getSource())));
            }
            // Group edits need grouping support and a FOUND group resolution; otherwise a
            // localized error is returned.
            if (api.grouping() == null) return WorldManagerCommands.error(context.getSource(), Messages.english("commands.world_administration_commands.7a768f6b6b"));
            var resolution = GROUPS.resolve(api.grouping().groups(), fields.required("group"));
            if (resolution.status() != GroupResolution.Status.FOUND) return WorldManagerCommands.error(context.getSource(), Messages.english("commands.world_administration_commands.bd08368102"));
            // A primary world typed as a reference is converted to that world's catalog id before
            // editGroup receives it.
            if (parameter.equals("primary")) {
                var entry = resolveWorld(api, value);
                if (entry == null) return WorldManagerCommands.error(context.getSource(), Messages.english("commands.world_administration_commands.e1448c8089"));
                value = String.valueOf(entry.id());
            }
            return WorldManagerCommands.operation(context.getSource(), api.editGroup(resolution.group().key(),
                    parameter, value, CommandPermissions.actor(context.getSource())));
        } catch (IllegalArgumentException exception) {
            return WorldManagerCommands.error(context.getSource(), exception.getMessage());
        }
    }

    /**
     * Returns null when there is no catalog, the reference is null, or resolution ends in any
     * status other than FOUND; callers treat null as an unknown world.
     */
    private static WorldCatalogEntry resolveWorld(WorldManagerApi api, String reference) {
        if (api.snapshot().catalog() == null || reference == null) return null;
        var resolved = WORLDS.resolve(api.snapshot().catalog(), reference);
        return resolved.status() == WorldResolution.Status.FOUND ? resolved.world() : null;
    }

    // Suggests the next entry of a comma-separated world list, keeping the already typed entries.
    static List<String> portalFromSuggestions(WorldManagerApi api, String prefix) {
        // Example: prefix "a, b" has its last comma at index 1, so selected becomes "a," plus the
        // tail's leading space, giving "a, ". The chosen set is then {"a", ""}, and each
        // suggestion is "a, " followed by a world name. An empty prefix gives selected "".
        int separator = prefix.lastIndexOf(',');
        String selected = separator < 0 ? "" : prefix.substring(0, separator + 1);
        if (separator >= 0) {
            String tail = prefix.substring(separator + 1);
            selected += tail.substring(0, tail.length() - tail.stripLeading().length());
        }
        var chosen = Arrays.stream(selected.split(",")).map(String::trim)
                .map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // Once "all" or "non" is among the entries, nothing further is offered.
        if (chosen.contains("all") || chosen.contains("non")) return List.of();
        var values = new ArrayList<String>();
        // "all" and "non" are offered only as the first entry of the list.
        if (selected.isEmpty()) values.addAll(List.of("all", "non"));
        if (api.snapshot().catalog() != null) {
            // Names already chosen are skipped, compared without case. Each remaining name
            // replaces the partial last entry while everything before it is kept, including the
            // space after the comma.
            api.snapshot().catalog().entries().stream().map(WorldCatalogEntry::technicalName)
                    .filter(name -> !chosen.contains(name.toLowerCase(Locale.ROOT)))
                    .map(name -> prefix.substring(0, prefix.length()
                            - prefix.substring(separator + 1).stripLeading().length()) + name)
                    .forEach(values::add);
        }
        return values;
    }

    /**
     * Empty when the snapshot has no catalog; otherwise the resolver's suggestions for an empty
     * prefix.
     */
    private static List<String> worldNames(WorldManagerApi api) {
        return api.snapshot().catalog() == null ? List.of() : WORLDS.suggestions(api.snapshot().catalog(), "");
    }

}
