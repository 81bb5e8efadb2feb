/*
 * Builds and sends a paged chat view of one world, either its general settings and technical
 * details or its flags, spawning and player-limit policy, drawn as an indented tree of rows. show
 * picks rows() or flagRows() (which calls capacity() when a full-world policy exists), splits the
 * result with page(), then sends a heading, every row of the chosen page and the navigation
 * controls. Each Row is an immutable record holding either literal text or a message key with
 * arguments, its parent rows for indentation, and optional edit data. Row.render turns that edit
 * data into a clickable edit button, gated by permissions, whose command text comes from
 * editCommand or limitCommand.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldInfoFormatter;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleSnapshot;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagValue;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldFlagValues;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalFromRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSpawningRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.VanillaSpawnMobs;

final class WorldInfoDisplay {

    /**
     * Maximum rows on one page, counting the parent rows that page() repeats at the top of a page.
     */
    static final int PAGE_LINES = 8;
    /**
     * Key of the placeholder row that rows() appends last; show replaces its argument with the
     * live runtime description at send time, so the runtime string passed to rows() is never
     * displayed by show.
     */
    private static final String RUNTIME_KEY = "commands.world_manager_commands.d51e606027";
    /**
     * Key of the row that render(source, world, page) turns into a click opening page 1 of the
     * flags view.
     */
    private static final String FLAGS_LINK = "commands.world_info.flags_link";
    /**
     * Key of the technical-details heading; page() stops filling a page when it meets this row, so
     * the details section always starts on a fresh page.
     */
    private static final String DETAILS_HEADING = "commands.world_info.details_heading";
    /**
     * Maps suffixes of formatter message keys to edit parameter names; plain() makes a formatter
     * line editable when its text starts with the localized prefix of one of these keys.
     */
    private static final Map<String, String> EDITABLE_METADATA = Map.ofEntries(
            Map.entry("5c03289c4f", "name"),
            Map.entry("568ba03dde", "public"),
            Map.entry("6e69bdbad2", "permission"),
            Map.entry("3290e030e0", "default_spawn_location"),
            Map.entry("b0ecd86f7b", "group"),
            Map.entry("ab8e11d47f", "type"),
            Map.entry("ad12637c9b", "generator"),
            Map.entry("c02631ef29", "load_policy"),
            Map.entry("db7e8fe631", "idle_timeout"));

    /**
     * Static helpers only; no instances.
     */
    private WorldInfoDisplay() {
    }

    /**
     * Info view; returns 1 as the command result.
     */
    static int show(CommandSourceStack source, WorldManagerApi api, WorldCatalog catalog, WorldCatalogEntry world, int number) {
        return show(source, api, catalog, world, number, false);
    }

    /**
     * Same display switched to the flags view.
     */
    static int showFlags(CommandSourceStack source, WorldManagerApi api, WorldCatalog catalog, WorldCatalogEntry world, int number) {
        return show(source, api, catalog, world, number, true);
    }

    private static int show(CommandSourceStack source, WorldManagerApi api, WorldCatalog catalog, WorldCatalogEntry world, int number, boolean flagsView) {
        List<WorldFlagValue> flags;
        // Flag values are fetched only for the flags view; a rules service that throws
        // UnsupportedOperationException yields an empty list, so the flags view still shows its
        // fixed rows.
        try {
            flags = flagsView ? api.worldRules().values(world.id()) : List.of();
        } catch (UnsupportedOperationException ignored) {
            flags = List.of();
        }
        // The capacity policy is read only when the API is the bootstrap implementation; a null
        // policy hides all capacity rows and keeps the player-limit flag among the ordinary flags.
        var policy = api instanceof WorldManagerBootstrap manager ? manager.fullWorldPolicy() : null;
        // The info view passes "" as runtime because the placeholder row is filled in per send
        // below.
        var page = page(flagsView ? flagRows(catalog, world, flags, policy) : rows(catalog, world, api.lifecycle(world.id()), ""), number);
        source.sendSuccess(() -> ChatMessages.message(source, flagsView ? "commands.world_info.calm_flags_heading" : "commands.world_info.calm_heading", world.displayName(), page.number(), page.totalPages())
                .withStyle(style -> style.withColor(ChatFormatting.GOLD).withBold(true)), false);
        for (Row row : page.entries()) {
            // The runtime row is rebuilt with the original parents, so its indentation is
            // unchanged, and its text is fetched only when it is actually shown.
            Row displayed = RUNTIME_KEY.equals(row.messageKey())
                    ? message(RUNTIME_KEY, ChatFormatting.WHITE, row.parents(), api.runtimeDescription(world.id()))
                    : row;
            source.sendSuccess(() -> displayed.render(source, world, page.number()), false);
        }
        // Only the flags view gets a link back to the info view; null means no back link.
        var back = flagsView
                ? ChatMessages.message(source, "commands.world_info.back_info")
                .withStyle(style -> style.withColor(ChatFormatting.GOLD)
                        .withClickEvent(WorldNavigationClicks.worldInfo(world.id())))
                : null;
        // The function maps a page number to a click that reopens the same view at that page.
        InteractiveWorldLists.navigation(source, page, next -> flagsView
                ? WorldNavigationClicks.worldFlags(world.id(), next)
                : WorldNavigationClicks.worldInfo(world.id(), next), back);
        return 1;
    }

    /**
     * Info view rows in display order: editable settings, the flags link, then the details heading
     * followed by formatter lines that are not duplicates of rows already shown, and finally the
     * runtime placeholder.
     */
    static List<Row> rows(WorldCatalog catalog, WorldCatalogEntry world, WorldLifecycleSnapshot lifecycle, String runtime) {
        var rows = new ArrayList<Row>();
        rows.add(setting("name", ChatFormatting.WHITE, world.technicalName()).editable("name", null));
        rows.add(message("commands.world_info.alias", ChatFormatting.WHITE,
                List.of(), world.displayName()).editable("alias", null));
        // Groups are sorted alphabetically and joined with ", "; an empty group set shows a
        // localized placeholder instead.
        rows.add(setting("group", ChatFormatting.WHITE, world.worldGroups().isEmpty()
                ? Messages.english("messages.world_info_formatter.946d517eef")
                : String.join(", ", world.worldGroups().stream().sorted().toList())).editable("group", null));
        // LOADED shows green, UNLOADED and FAILED red, and every other state aqua.
        var stateColor = switch (lifecycle.state()) {
            case LOADED -> ChatFormatting.GREEN;
            case UNLOADED, FAILED -> ChatFormatting.RED;
            default -> ChatFormatting.AQUA;
        };
        // The state text key comes from the enum name in lower case, for example LOADED gives
        // "commands.world_info.state.loaded".
        rows.add(setting("state", stateColor, Messages.english("commands.world_info.state." + lifecycle.state().name().toLowerCase(Locale.ROOT))));
        rows.add(setting("public", ChatFormatting.AQUA, world.access().publicAccess()).editable("public", null));
        rows.add(setting("load_policy", ChatFormatting.AQUA, world.loadPolicy().mode()).editable("load_policy", null));
        var spawn = world.defaultSpawnLocation();
        // A spawn at x 10, y 64, z -3 reads "10 / 64 / -3"; with no spawn the localized
        // placeholder is shown and also passed to the hint.
        var spawnText = spawn == null
                ? Messages.english("messages.world_info_formatter.aa3abbc9be")
                : spawn.x() + " / " + spawn.y() + " / " + spawn.z();
        rows.add(setting("spawn", ChatFormatting.WHITE, spawnText).editable("default_spawn_location", null)
                .hint(Messages.english("messages.world_info_formatter.3290e030e0", spawn == null ? spawnText : spawn)));
        rows.add(message(FLAGS_LINK, ChatFormatting.GOLD, List.of()));
        rows.add(setting("type", ChatFormatting.AQUA, world.dimensionType()).editable("type", null));
        rows.add(setting("generator", ChatFormatting.AQUA, world.worldgen().generator()).editable("generator", null));
        rows.add(setting("permission", ChatFormatting.WHITE, world.access().permission()).editable("permission", null));
        // The timeout is shown through toSeconds(); a null timeout shows the same placeholder used
        // for empty groups.
        rows.add(setting("idle_timeout", ChatFormatting.AQUA, world.loadPolicy().idleTimeout() == null
                ? Messages.english("messages.world_info_formatter.946d517eef") : world.loadPolicy().idleTimeout().toSeconds())
                .editable("idle_timeout", null));
        // The border row has no editable(), so it never gets an edit button.
        rows.add(setting("border", ChatFormatting.WHITE, world.worldBorder() == null
                ? Messages.english("messages.world_info_formatter.49b95b79d2")
                : Messages.english("messages.world_info_formatter.a25d6a491b",
                world.worldBorder().centerX(), world.worldBorder().centerZ(), world.worldBorder().size())));
        var technical = message(DETAILS_HEADING, ChatFormatting.GOLD, List.of());
        rows.add(technical);
        // The formatter's first line is skipped by the subList below.
        var metadata = new WorldInfoFormatter().format(catalog, world, lifecycle);
        // Built with the same arguments the formatter uses, so the equality test below finds the
        // combined counters line exactly.
        var counts = Messages.english("messages.world_info_formatter.a336bd2365",
                lifecycle.players(), lifecycle.pendingTeleports(), lifecycle.activeReferences());
        for (var line : metadata.subList(1, metadata.size())) {
            var row = plain(line);
            // Drops lines already covered above: those plain() made editable, the state line, and
            // lines starting with the prefix that message key gives with an empty argument.
            if (row.parameter() != null
                    || line.equals(Messages.english("messages.world_info_formatter.0aa96e156d", lifecycle.state()))
                    || line.startsWith(Messages.english("messages.world_info_formatter.b9d9e51d2c", ""))) {
                continue;
            }
            // The single counters line is split into three rows so each number gets its own label
            // and value.
            if (line.equals(counts)) {
                rows.add(message("commands.world_info.players", ChatFormatting.AQUA, List.of(technical), lifecycle.players()));
                rows.add(message("commands.world_info.pending_teleports", ChatFormatting.AQUA, List.of(technical), lifecycle.pendingTeleports()));
                rows.add(message("commands.world_info.active_references", ChatFormatting.AQUA, List.of(technical), lifecycle.activeReferences()));
            } else {
                // Every other line becomes a child of the details heading, which page() repeats on
                // following pages.
                rows.add(row.under(technical));
            }
        }
        rows.add(message(RUNTIME_KEY, ChatFormatting.WHITE, List.of(technical), runtime));
        return List.copyOf(rows);
    }

    /**
     * Flags view rows: resolved flags under a heading when any exist, then the nametag and portal
     * rules, the capacity tree, and the spawning tree by category and mob.
     */
    static List<Row> flagRows(WorldCatalog catalog, WorldCatalogEntry world, List<WorldFlagValue> flags, FullWorldPolicyConfiguration policy) {
        var rows = new ArrayList<Row>();
        if (!flags.isEmpty()) {
            var heading = message("commands.world_info.flags", ChatFormatting.AQUA, List.of());
            rows.add(heading);
            for (var flag : flags) {
                // With a policy, the player limit is shown by capacity() instead, so it is skipped
                // here to avoid listing it twice.
                if (flag.id().equals("hworld:player-limit") && policy != null) {
                    continue;
                }
                var value = flag.resolvedValue() == null ? "?" : flag.resolvedValue().toString();
                // Only available flags whose resolved value is a Boolean get a logical value;
                // those are coloured green or red and become toggles, while all others are aqua
                // and get a suggested edit command.
                var logical = flag.available() && flag.resolvedValue() instanceof Boolean enabled ? enabled : null;
                var color = logical == null ? ChatFormatting.AQUA : logical ? ChatFormatting.GREEN : ChatFormatting.RED;
                // Built-in flags are edited under their short key, any other flag as "flag." plus
                // its id.
                var key = WorldFlagValues.key(flag.id());
                rows.add(message("commands.world_info.flag", color, List.of(heading), flag.id(), value,
                                Messages.english("worldrules.source." + flag.source()))
                        .hint(Messages.english("commands.world_info.flag_source",
                                Messages.english("worldrules.source." + flag.source())))
                        .editable(WorldFlagValues.builtin(key) ? key : "flag." + flag.id(), logical));
            }
        }
        // Only an explicit Boolean.FALSE turns this off; a missing entry or any other value counts
        // as enabled.
        var keepNamed = !Boolean.FALSE.equals(world.flags().get("skipping-nametag-mobs"));
        rows.add(message("commands.world_info.skipping_nametag_mobs", keepNamed
                ? ChatFormatting.GREEN : ChatFormatting.RED, List.of(), keepNamed)
                .editable("skipping-nametag-mobs", keepNamed));
        var portalFrom = world.flags().get("portal-from");
        rows.add(message("commands.world_info.portal_from", ChatFormatting.AQUA, List.of(),
                WorldPortalFromRule.describe(portalFrom, catalog)).editable("portal-from", null));
        var portalTo = world.flags().get("portal-to");
        rows.add(message("commands.world_info.portal_to", ChatFormatting.AQUA, List.of(),
                WorldPortalFromRule.describe(portalTo, catalog)).editable("portal-to", null));
        // The spawning heading is created here but added after capacity(), so the capacity rows
        // sit between the portal rows and the spawning section.
        var spawning = message("commands.world_info.spawning", ChatFormatting.AQUA, List.of());
        capacity(rows, catalog, world, flags, policy);
        rows.add(spawning);
        for (var category : WorldSpawningRule.CATEGORIES) {
            var enabled = WorldSpawningRule.enabled(world.flags(), category);
            // Each category row is a child of the spawning heading and toggles with its current
            // value.
            var branch = message("commands.world_info.spawn_category", enabled ? ChatFormatting.GREEN : ChatFormatting.RED,
                    List.of(spawning), category, enabled).editable("spawn." + category, enabled)
                    .hint(Messages.english("commands.world_info.mob_category_hint"));
            rows.add(branch);
            for (var id : VanillaSpawnMobs.category(category)) {
                // Mob rows have two parents, so they are indented one level deeper; the hint tells
                // whether the value comes from the category or from a per-mob override.
                var effective = WorldSpawningRule.enabled(world.flags(), category, id);
                rows.add(message("commands.world_info.spawn_mob", effective ? ChatFormatting.GREEN : ChatFormatting.RED,
                                List.of(spawning, branch), id, effective).editable("spawn." + id, effective)
                        .hint(Messages.english(WorldSpawningRule.override(world.flags(), id) == null
                                ? "commands.world_info.mob_inherited" : "commands.world_info.mob_override", category)));
            }
        }
        return List.copyOf(rows);
    }

    /**
     * Adds the player-limit subtree: a root limit row, the global max-redirects row, then for each
     * cause an event branch with its action, redirect details, custom commands and disconnect
     * messages.
     */
    private static void capacity(List<Row> rows, WorldCatalog catalog, WorldCatalogEntry world, List<WorldFlagValue> flags, FullWorldPolicyConfiguration policy) {
        if (policy == null) {
            return;
        }
        // Only the first flag with this id is used; without one, the limit shows "?" and the root
        // gets no source hint.
        var flag = flags.stream().filter(value -> value.id().equals("hworld:player-limit")).findFirst().orElse(null);
        var limit = flag == null || flag.resolvedValue() == null ? "?" : flag.resolvedValue().toString();
        var root = message("commands.world_info.limit", ChatFormatting.AQUA, List.of(), limit)
                .editable("player-limit", null);
        if (flag != null) {
            root = root.hint(Messages.english("commands.world_info.flag_source",
                    Messages.english("worldrules.source." + flag.source())));
        }
        rows.add(root);
        rows.add(message("capacity.max", ChatFormatting.AQUA, List.of(root), policy.maxRedirects()).suggest(
                "/hworld limit configure max-redirects:"));
        // Per-world overrides are looked up by "id:" plus the world id first, then by technical
        // name, and default to an empty map.
        var overrides = policy.worlds().getOrDefault("id:" + world.id(), policy.worlds().getOrDefault(world.technicalName(), Map.of()));
        for (var cause : FullWorldPolicyConfiguration.Cause.values()) {
            var rule = policy.rule(world, cause);
            // Event names are the ones used in the suggested commands.
            var event = switch (cause) {
                case LOGIN -> "login";
                case TELEPORT -> "tp";
                case ENTER -> "enter";
            };
            var branch = message("commands.world_info.event", ChatFormatting.AQUA, List.of(root), event);
            rows.add(branch);
            var parents = List.of(root, branch);
            var action = switch (rule.action()) {
                // CANCEL is named by cause: "dont-enter" for ENTER, "cancel-tp" for LOGIN and
                // TELEPORT.
                case CANCEL -> cause == FullWorldPolicyConfiguration.Cause.ENTER ? "dont-enter" : "cancel-tp";
                case SAFE_LOCATION -> "tp-safe-location";
                case TEMP_BYPASS -> "temp-bypass";
                case REDIRECT -> "redirect-world";
                case DISCONNECT -> "disconnect";
            };
            // The rule's source path is the per-world key for this cause, else the per-world
            // "if-full" key, else the global cause key. For world id 7 with an override for the
            // cause, it reads "worlds.id:7." plus the cause key.
            var source = overrides.containsKey(cause.key) ? "worlds.id:" + world.id() + "." + cause.key
                    : overrides.containsKey("if-full") ? "worlds.id:" + world.id() + ".if-full" : cause.key;
            // When the policy has no id-keyed section for this world, the id prefix is rewritten
            // to the technical name, matching where the override was found; a global key contains
            // no such prefix and stays as is.
            if (!policy.worlds().containsKey("id:" + world.id())) {
                source = source.replace("worlds.id:" + world.id() + ".", "worlds." + world.technicalName() + ".");
            }
            rows.add(message("commands.world_info.action", ChatFormatting.AQUA, parents, action)
                    .hint(Messages.english("commands.world_info.rule_source",
                            "player-limit." + source))
                    .suggest("/hworld limit set world:" + NamedOptions.quote(world.technicalName()) + " event:" + event
                            + " action:"));
            // Redirect rules also show the target, the location mode and, when set, each
            // coordinate, each row suggesting a command for that one field.
            if (rule.action() == FullWorldPolicyConfiguration.Action.REDIRECT) {
                rows.add(message("capacity.target", ChatFormatting.AQUA, parents, targetName(catalog, rule.world()))
                        .suggest(limitCommand(world, event, rule, action, "target", catalog)));
                var location = switch (rule.location()) {
                    case DEFAULT_SPAWN -> "default_spawn_location";
                    case COORDINATES -> "coordinates";
                    case NON_CHANGE_LOCATION -> "non-change-location";
                };
                rows.add(message("capacity.location", ChatFormatting.AQUA, parents, location)
                        .suggest(limitCommand(world, event, rule, action, "location", catalog)));
                if (rule.coordinates() != null) {
                    rows.add(message("commands.world_info.x", ChatFormatting.AQUA, parents, rule.coordinates().x())
                            .suggest(limitCommand(world, event, rule, action, "x", catalog)));
                    rows.add(message("commands.world_info.y", ChatFormatting.AQUA, parents, rule.coordinates().y())
                            .suggest(limitCommand(world, event, rule, action, "y", catalog)));
                    rows.add(message("commands.world_info.z", ChatFormatting.AQUA, parents, rule.coordinates().z())
                            .suggest(limitCommand(world, event, rule, action, "z", catalog)));
                }
            }
            // Command texts and their numbers are read at the same index, so both lists are
            // expected to have the same length.
            for (var i = 0; i < rule.commands().size(); i++) {
                rows.add(message("commands.world_info.custom_command", ChatFormatting.LIGHT_PURPLE, parents,
                                rule.commandNumbers().get(i), rule.commands().get(i))
                        .suggest(limitCommand(world, event, rule, action, "custom-command-" + rule.commandNumbers().get(i), catalog)));
            }
            if (rule.action() == FullWorldPolicyConfiguration.Action.DISCONNECT) {
                rows.add(message("capacity.message", ChatFormatting.AQUA, parents, rule.messageKey())
                        .suggest(limitCommand(world, event, rule, action, "message-key", catalog)));
                rows.add(message("capacity.literal_message", ChatFormatting.AQUA, parents, rule.message())
                        .suggest(limitCommand(world, event, rule, action, "message", catalog)));
            }
        }
    }

    /**
     * Builds a full "/hworld limit set" command that restates the rule's current values in
     * insertion order and moves the edited field to the end with an empty value. For a redirect
     * edited on "x" it reads "... target:... location:... y:... z:... x:".
     */
    private static String limitCommand(WorldCatalogEntry world, String event, FullWorldPolicyConfiguration.Rule rule, String action, String field, WorldCatalog catalog) {
        var values = new LinkedHashMap<String, String>();
        values.put("world", world.technicalName());
        values.put("event", event);
        values.put("action", action);
        if (rule.action() == FullWorldPolicyConfiguration.Action.REDIRECT) {
            values.put("target", targetName(catalog, rule.world()));
            var location = switch (rule.location()) {
                case DEFAULT_SPAWN -> "default_spawn_location";
                case COORDINATES -> "coordinates";
                case NON_CHANGE_LOCATION -> "non-change-location";
            };
            // When the location itself is being edited, coordinates are left out as well, since
            // they only apply to some location modes.
            if (!field.equals("location")) {
                values.put("location", location);
                if (rule.coordinates() != null) {
                    values.put("x", Double.toString(rule.coordinates().x()));
                    values.put("y", Double.toString(rule.coordinates().y()));
                    values.put("z", Double.toString(rule.coordinates().z()));
                }
            }
        }
        for (var i = 0; i < rule.commands().size(); i++) {
            values.put("custom-command-" + rule.commandNumbers().get(i), rule.commands().get(i));
        }
        if (rule.action() == FullWorldPolicyConfiguration.Action.DISCONNECT) {
            values.put("message-key", rule.messageKey());
            // A blank literal message is omitted rather than written as an empty option.
            if (!rule.message().isBlank()) {
                values.put("message", rule.message());
            }
        }
        // Removing the field keeps it from appearing twice, since it is appended last without a
        // value.
        values.remove(field);
        var result = new StringBuilder("/hworld limit set");
        values.forEach((key, value) -> result.append(' ').append(key).append(':').append(NamedOptions.quote(value)));
        return result.append(' ').append(field).append(':').toString();
    }

    /**
     * Resolves an "id:N" reference to that world's technical name; any other text, a non-numeric
     * id or an id missing from the catalog returns the reference unchanged.
     */
    private static String targetName(WorldCatalog catalog, String reference) {
        if (!reference.startsWith("id:")) {
            return reference;
        }
        try {
            return catalog.find(Integer.parseInt(reference.substring(3))).map(WorldCatalogEntry::technicalName).orElse(reference);
        } catch (NumberFormatException ignored) {
            return reference;
        }
    }

    /**
     * Greedy split: each page starts with the parents of its first new row, then takes rows until
     * it holds PAGE_LINES entries or meets the details heading after some content. With 20
     * parentless rows and the heading at index 11, page 1 holds rows 0 to 7, page 2 rows 8 to 10,
     * and page 3 starts at the heading.
     */
    static CommandPage<Row> page(List<Row> rows, int requested) {
        var pages = new ArrayList<List<Row>>();
        int cursor = 0;
        while (cursor < rows.size()) {
            // each page starts with the parent rows of its first entry so the tree stays readable
            var content = new ArrayList<>(rows.get(cursor).parents());
            while (cursor < rows.size() && content.size() < PAGE_LINES
                    && (content.isEmpty() || !DETAILS_HEADING.equals(rows.get(cursor).messageKey()))) {
                content.add(rows.get(cursor++));
            }
            pages.add(List.copyOf(content));
        }
        // An empty row list still yields one empty page.
        if (pages.isEmpty()) {
            pages.add(List.of());
        }
        // Each whole page is one entry with a page size of 1, so the selected entry is unwrapped
        // into the returned page.
        var selected = CommandPage.of(pages, requested, 1);
        return new CommandPage<>(selected.entries().getFirst(), selected.number(), selected.totalPages());
    }

    /**
     * Formatter lines become literal rows, yellow when they contain a given localized phrase, and
     * editable when they start with a prefix from EDITABLE_METADATA.
     */
    private static Row plain(String text) {
        // The first matching prefix wins; Map.ofEntries gives no fixed iteration order.
        var row = new Row(text, null, List.of(), text.contains(Messages.english("commands.world_manager_commands.652336a258")) ? ChatFormatting.YELLOW : ChatFormatting.WHITE, List.of(), null, null, null, null);
        for (var field : EDITABLE_METADATA.entrySet()) {
            var prefix = Messages.english("messages.world_info_formatter." + field.getKey(), "");
            if (text.startsWith(prefix)) {
                return row.editable(field.getValue(), null);
            }
        }
        return row;
    }

    /**
     * Stores the key and arguments so the text is localized only when the row is rendered.
     */
    private static Row message(String key, ChatFormatting color, List<Row> parents, Object... arguments) {
        return new Row(null, key, Arrays.asList(arguments), color, parents, null, null, null, null);
    }

    /**
     * Setting rows use the key "commands.world_info.setting." plus the name and take no parents.
     */
    private static Row setting(String name, ChatFormatting color, Object value) {
        return message("commands.world_info.setting." + name, color, List.of(), value);
    }

    /**
     * For world "lobby" and parameter "name" this gives "/hworld edit world world:" plus the
     * quoted name, " parameter:name new:", leaving the new value for the user to type.
     */
    static String editCommand(String worldName, String parameter) {
        return "/hworld edit world world:" + NamedOptions.quote(worldName) + " parameter:" + parameter + " new:";
    }

    /**
     * A row holds either literal text (messageKey null) or a key with arguments. Parents set the
     * tree depth, parameter and expectedValue drive world-edit buttons, details is hover text, and
     * command is a capacity suggestion that takes precedence over parameter.
     */
    record Row(String canonical, String messageKey, List<Object> arguments, ChatFormatting valueColor,
               List<Row> parents, String parameter, Boolean expectedValue, String details,
               String command) {
        /**
         * Immutable copies let the copy methods below share the same lists.
         */
        Row {
            arguments = List.copyOf(arguments);
            parents = List.copyOf(parents);
        }

        /**
         * Copy methods return a new row and leave the original unchanged, so a base row can be
         * reused.
         */
        Row editable(String field, Boolean expected) {
            return new Row(canonical, messageKey, arguments, valueColor, parents, field, expected, details, command);
        }

        Row hint(String text) {
            return new Row(canonical, messageKey, arguments, valueColor, parents, parameter, expectedValue, text, command);
        }

        Row suggest(String text) {
            return new Row(canonical, messageKey, arguments, valueColor, parents, parameter, expectedValue, details, text);
        }

        /**
         * Replaces all parents with the one given.
         */
        Row under(Row parent) {
            return new Row(canonical, messageKey, arguments, valueColor, List.of(parent), parameter, expectedValue, details, command);
        }

        String text() {
            return messageKey == null ? canonical : Messages.english(messageKey, arguments.toArray());
        }

        /**
         * The prefix is empty at top level, "├─ " with one parent and "  ├─ " with two. Text
         * without ": " is drawn as a gold heading with a trailing colon removed; otherwise the
         * label is grey, then " - ", then the value.
         */
        MutableComponent render(CommandSourceStack source) {
            var text = messageKey == null
                    ? ChatMessages.render(source, canonical)
                    : ChatMessages.message(source, messageKey, arguments.toArray()).getString();
            if ("commands.world_info.flag".equals(messageKey)) {
                // Flag rows show only "id: value", because the source already appears in the hover
                // hint.
                text = arguments.get(0) + ": " + arguments.get(1);
            }
            var component = Component.literal(parents.isEmpty() ? "" : "  ".repeat(parents.size() - 1) + "├─ ")
                    .withStyle(ChatFormatting.DARK_GRAY);
            // The hover is set on the prefix component, which the label and value are then
            // appended to.
            if (details != null) {
                component.withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(
                        Component.literal(ChatMessages.render(source, details)))));
            }
            var separator = text.indexOf(": ");
            if (separator < 0) {
                return component.append(Component.literal(text.strip().replaceFirst(":$", "")).withStyle(style -> style
                        .withColor(ChatFormatting.GOLD).withBold(false)));
            }
            var value = text.substring(separator + 2);
            // Literal "true" and "false" values override the row colour with green and red, so
            // "Players: 3" shows "3" in the row's own colour.
            var color = value.equals("true") ? ChatFormatting.GREEN
                    : value.equals("false") ? ChatFormatting.RED : valueColor;
            return component
                    .append(Component.literal(text.substring(0, separator).strip()).withStyle(style -> style
                            .withColor(ChatFormatting.GRAY).withBold(false)))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(value).withStyle(style -> style
                            .withColor(color).withBold(false)));
        }

        /**
         * The flags link gets its click and hover. Capacity suggestions need config.capacity, plus
         * config.capacity.command for custom-command rows; world edits need world.edit, plus
         * world.edit_worldgen for worldgen parameters. Without these the row has no button.
         */
        MutableComponent render(CommandSourceStack source, WorldCatalogEntry world, int page) {
            var rendered = render(source);
            if (FLAGS_LINK.equals(messageKey)) {
                rendered.withStyle(style -> style.withColor(ChatFormatting.GOLD).withBold(false)
                        .withClickEvent(WorldNavigationClicks.worldFlags(world.id(), 1))
                        .withHoverEvent(new HoverEvent.ShowText(
                                ChatMessages.message(source, "commands.world_info.open_flags"))));
            } else if (command != null && CommandPermissions.allowed(source, "config.capacity")
                    && (!command.contains("custom-command-") || CommandPermissions.allowed(source, "config.capacity.command"))) {
                appendEdit(source, world, page, rendered);
            } else if (parameter != null && CommandPermissions.allowed(source, "world.edit")
                    && (!CommandPermissions.worldgen(parameter) || CommandPermissions.allowed(source, "world.edit_worldgen"))) {
                appendEdit(source, world, page, rendered);
            }
            return rendered;
        }

        private void appendEdit(CommandSourceStack source, WorldCatalogEntry world, int page, MutableComponent rendered) {
            var button = editButton(source, world, page);
            // The filler is computed from the rendered line and the button text, so it is placed
            // before the button is appended.
            rendered.append(Component.literal(ChatMenuLayout.filler(rendered.getString(), button.getString()))
                    .withStyle(ChatFormatting.DARK_GRAY)).append(button);
        }

        /**
         * A capacity command is suggested as is; a row without an expected value suggests
         * editCommand; otherwise a toggle click carries the current value and page, so the view
         * can reopen on the same page.
         */
        MutableComponent editButton(CommandSourceStack source, WorldCatalogEntry world, int page) {
            var click = command != null ? new ClickEvent.SuggestCommand(command)
                    : expectedValue == null
                    ? new ClickEvent.SuggestCommand(editCommand(world.technicalName(), parameter))
                    : WorldSettingsClicks.toggle(world.id(), parameter, expectedValue, page);
            return ChatMessages.message(source, "commands.world_info.edit_button")
                    .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE).withBold(false)
                            .withClickEvent(click).withHoverEvent(new HoverEvent.ShowText(
                                    ChatMessages.message(source, expectedValue == null
                                            ? "commands.world_info.edit_hint" : "commands.world_info.toggle_hint"))));
        }
    }
}
