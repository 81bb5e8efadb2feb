/*
 * Builds the "inventory group" command subtree and runs its list, info, create, rename, assign and
 * delete actions against the inventory group configuration. Each subcommand reads one greedy
 * "fields" argument of named keys. That argument is parsed through parse, which turns an
 * IllegalArgumentException into an error reply. Reads go through configuration, which reports
 * "unavailable" and yields null when the API is not a WorldManagerBootstrap or when loading the
 * configuration throws IllegalStateException. Changes go through mutate, which submits the change
 * asynchronously and reports the outcome later on the server thread. Deletion takes two steps:
 * delete records a pending entry in the shared CONFIRMATIONS store, and the confirm subcommand
 * consumes it.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupMutation;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupsConfiguration;

/** Brigadier command tree for inventory group management. */
final class InventoryGroupCommands {
    /**
     * One store shared by every command source and keyed by actor, so a new delete request from
     * the same actor replaces that actor's earlier pending one; clear() empties it.
     */
    private static final InventoryGroupDeletionConfirmations CONFIRMATIONS = new InventoryGroupDeletionConfirmations();
    /**
     * Used both to resolve the world reference in assign and to produce world suggestions for the
     * "world" key.
     */
    private static final WorldReferenceResolver WORLDS = new WorldReferenceResolver();

    private InventoryGroupCommands() {
    }

    /**
     * Each subcommand passes the same key set to named, which drives suggestions, and to parse as
     * the allowed keys, along with a required subset; a bare "list" with no fields shows page 1.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node(WorldManagerApi api) {
        return Commands.literal("inventory")
            .then(Commands.literal("group")
                .then(Commands.literal("list")
                    .executes(context -> list(context.getSource(), api, 1))
                    .then(named(api, Set.of("page")).executes(context -> parse(context, Set.of("page"), Set.of(), fields -> list(
                        context.getSource(), api, CommandPage.requested(fields)))))) 
                .then(Commands.literal("info")
                    .then(named(api, Set.of("group", "page")).executes(context -> parse(context, Set.of("group", "page"), Set.of("group"), fields -> info(
                        context.getSource(), api, fields.required("group"), CommandPage.requested(fields)))))) 
                .then(Commands.literal("create")
                    .then(named(api, Set.of("name")).executes(context -> parse(context, Set.of("name"), Set.of("name"), fields -> mutate(
                        context.getSource(), api, InventoryGroupMutation.create(fields.required("name")))))))
                .then(Commands.literal("edit")
                    .then(named(api, Set.of("group", "parameter", "new")).executes(context -> parse(context,
                        Set.of("group", "parameter", "new"), Set.of("group", "parameter", "new"), fields -> {
                        // Only renaming is supported, so any other parameter value is rejected
                        // before a mutation is built.
                        if (!fields.required("parameter").equals("name")) {
                            return error(context.getSource(), "inventory.edit_parameter");
                        }
                        return mutate(context.getSource(), api, InventoryGroupMutation.rename(
                            fields.required("group"), fields.required("new")));
                    }))))
                .then(Commands.literal("assign")
                    .then(named(api, Set.of("world", "group")).executes(context -> parse(context, Set.of("world", "group"), Set.of("world", "group"), fields -> {
                        // Without a catalog a world reference cannot be turned into an id, so
                        // assign stops here.
                        WorldCatalog catalog = api.snapshot().catalog();
                        if (catalog == null) {
                            return error(context.getSource(), "inventory.unavailable");
                        }
                        WorldResolution world = WORLDS.resolve(catalog, fields.required("world"));
                        // Any status other than FOUND is rejected, so the assign mutation always
                        // receives a concrete world id.
                        if (world.status() != WorldResolution.Status.FOUND) {
                            return error(context.getSource(), "inventory.world_not_resolved", fields.required("world"));
                        }
                        return mutate(context.getSource(), api, InventoryGroupMutation.assign(
                            world.world().id(), fields.required("group")));
                    }))))
                .then(Commands.literal("delete")
                    .then(named(api, Set.of("name"), true).executes(context -> parse(context, Set.of("name"), Set.of("name"),
                        fields -> delete(context.getSource(), api, fields.required("name"), false)))))
                .then(Commands.literal("confirm")
                    .then(named(api, Set.of("name"), true).executes(context -> parse(context, Set.of("name"), Set.of("name"),
                        fields -> delete(context.getSource(), api, fields.required("name"), true))))));
    }

    /**
     * Drops every pending deletion confirmation at once.
     */
    static void clear() {
        CONFIRMATIONS.clear();
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> named(
        WorldManagerApi api,
        Set<String> keys) {
        return named(api, keys, false);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> named(
        WorldManagerApi api,
        Set<String> keys,
        boolean completeExistingGroups) {
        // The allowed-key function ignores values already typed and always returns the given keys.
        // Group names are suggested for "name" only when completeExistingGroups is set, as for
        // delete and confirm, because create expects a new name. The "page" key offers the fixed
        // values 1 to 3. Field descriptions come from the English messages
        // "inventory.field.<key>".
        return NamedCommandArguments.fields(ignored -> keys, (key, context) -> switch (key) {
            case "group" -> names(api);
            case "name" -> completeExistingGroups ? names(api) : List.of();
            // With no catalog, no world suggestions are offered; otherwise the resolver is asked
            // for every suggestion with an empty prefix.
            case "world" -> api.snapshot().catalog() == null
                ? List.of()
                : WORLDS.suggestions(api.snapshot().catalog(), "");
            case "parameter" -> List.of("name");
            case "page" -> List.of("1", "2", "3");
            default -> List.of();
        }, (key, context) -> Messages.english("inventory.field." + key));
    }

    /**
     * Returns group display names sorted case-insensitively, so "beta", "Alpha", "main" become
     * "Alpha", "beta", "main". It returns an empty list instead of failing when the API is not a
     * bootstrap or the configuration is unavailable.
     */
    private static List<String> names(WorldManagerApi api) {
        if (!(api instanceof WorldManagerBootstrap manager)) {
            return List.of();
        }
        try {
            return manager.inventoryConfiguration().groups().values().stream().map(InventoryGroupsConfiguration.Group::name)
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        } catch (IllegalStateException unavailable) {
            return List.of();
        }
    }

    /**
     * An IllegalArgumentException thrown either while parsing the fields or while the action runs
     * is reported through its message, and the command returns 0.
     */
    private static int parse(
        CommandContext<CommandSourceStack> context,
        Set<String> allowed,
        Set<String> required,
        ToIntFunction<NamedOptions> action) {
        try {
            return action.applyAsInt(NamedCommandArguments.parse(context, allowed, required));
        } catch (IllegalArgumentException invalid) {
            return WorldManagerCommands.error(context.getSource(),
                invalid.getMessage());
        }
    }

    /**
     * A null result means the error has already been sent, so callers just return 0.
     */
    private static InventoryGroupsConfiguration configuration(CommandSourceStack source, WorldManagerApi api) {
        if (api instanceof WorldManagerBootstrap manager) {
            try {
                return manager.inventoryConfiguration();
            } catch (IllegalStateException ignored) {
                // Fall through to a consistent message.
            }
        }
        // Reached both when the API is not a bootstrap and when loading the configuration threw.
        error(source, "inventory.unavailable");
        return null;
    }

    /**
     * Returns the number of groups shown on the requested page, or 0 on error. Groups are sorted
     * case-insensitively by display name before paging.
     */
    static int list(CommandSourceStack source, WorldManagerApi api, int requestedPage) {
        InventoryGroupsConfiguration config = configuration(source, api);
        if (config == null) {
            return 0;
        }
        // An IllegalArgumentException raised while paging or building rows is reported as an error
        // and returns 0.
        try {
            List<InventoryGroupsConfiguration.Group> groups = config.groups().values().stream()
                .sorted(Comparator.comparing(InventoryGroupsConfiguration.Group::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
            CommandPage<InventoryGroupsConfiguration.Group> page = CommandPage.of(groups, requestedPage);
            send(source, ChatMessages.message(source, "inventory.list_heading", groups.size(), page.number(),
                page.totalPages()).withStyle(ChatFormatting.AQUA));
            for (InventoryGroupsConfiguration.Group group : page.entries()) {
                // The "main" group is highlighted in green and all other groups are shown in aqua.
                MutableComponent name = Component.literal(group.name()).withStyle("main".equals(group.id())
                    ? ChatFormatting.GREEN : ChatFormatting.AQUA);
                // The name links to page 1 of the group's info only for sources that hold the
                // "inventory.group.info" permission.
                if (CommandPermissions.allowed(source, "inventory.group.info")) {
                    name.withStyle(style -> style.withClickEvent(WorldNavigationClicks.inventoryGroupInfo(group.id(), 1))
                        .withHoverEvent(new HoverEvent.ShowText(ChatMessages.message(source, "inventory.open_info"))));
                }
                send(source, Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY).append(name)
                    .append(ChatMessages.message(source, "inventory.world_count", count(config, group.id()))
                        .withStyle(ChatFormatting.GRAY)));
            }
            // Each page-navigation link rebuilds the list command with the target page number.
            InteractiveWorldLists.navigation(source, page, number ->
                WorldNavigationClicks.inventoryGroups(number));
            return page.entries().size();
        } catch (IllegalArgumentException invalid) {
            return WorldManagerCommands.error(source, invalid.getMessage());
        }
    }

    /**
     * Resolves the reference by id or by case-insensitive name, then lists the worlds assigned to
     * that group, paged. Returns 1 on success.
     */
    static int info(CommandSourceStack source, WorldManagerApi api, String reference, int requestedPage) {
        InventoryGroupsConfiguration config = configuration(source, api);
        if (config == null) {
            return 0;
        }
        InventoryGroupsConfiguration.Group group = resolve(config, reference);
        if (group == null) {
            return error(source, "inventory.unknown_group", reference);
        }
        try {
            // assignments maps a world id to a group id. Worlds mapped to this group are sorted by
            // the name worldName returns, so worlds missing from the catalog sort by their "#id"
            // text.
            List<Integer> worldIds = config.assignments().entrySet().stream()
                .filter(entry -> entry.getValue().equals(group.id()))
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparing(
                    worldId -> worldName(api, worldId),
                    String.CASE_INSENSITIVE_ORDER))
                .toList();
            CommandPage<Integer> page = CommandPage.of(worldIds, requestedPage);
            send(source, ChatMessages.message(source, "inventory.info_heading", group.name()).withStyle(ChatFormatting.AQUA));
            MutableComponent name = ChatMessages.message(source, "inventory.info_name", group.name())
                .withStyle(ChatFormatting.GRAY);
            // The "main" group gets no rename button. For other groups, the button pre-fills the
            // edit command with the quoted group name and leaves the new value for the user to
            // type.
            if (!"main".equals(group.id()) && CommandPermissions.allowed(source, "inventory.group.edit")) {
                name.append(Component.literal("  ").append(ChatMessages.message(source, "inventory.edit_button"))
                    .withStyle(style -> style.withColor(ChatFormatting.LIGHT_PURPLE)
                        .withClickEvent(new ClickEvent.SuggestCommand(
                            "/hworld inventory group edit group:" + NamedOptions.quote(group.name())
                                + " parameter:name new:"))));
            }
            send(source, name);
            send(source, ChatMessages.message(source, "inventory.info_id", group.id())
                .withStyle(ChatFormatting.DARK_GRAY));
            // The "main" group is labelled as native storage and every other group as isolated
            // storage.
            send(source, ChatMessages.message(source, "inventory.info_storage", "main".equals(group.id())
                    ? ChatMessages.message(source, "inventory.native_storage").getString()
                    : ChatMessages.message(source, "inventory.isolated_storage").getString())
                .withStyle(ChatFormatting.GRAY));
            send(source, ChatMessages.message(source, "inventory.info_worlds", worldIds.size(), page.number(), page.totalPages())
                .withStyle(ChatFormatting.GOLD));
            for (Integer worldId : page.entries()) {
                // A world is shown in green when it is registered at runtime and in red otherwise.
                MutableComponent row = Component.literal("  • " + worldName(api, worldId))
                    .withStyle(api.runtimeRegistered(worldId) ? ChatFormatting.GREEN : ChatFormatting.RED);
                // Rows link to world info only when the source has the "info" permission and the
                // world is still present in the catalog.
                if (CommandPermissions.allowed(source, "info") && api.snapshot().catalog() != null
                    && api.snapshot().catalog().find(worldId).isPresent()) {
                    row.withStyle(style -> style.withClickEvent(WorldNavigationClicks.worldInfo(worldId)));
                }
                send(source, row);
            }
            // When no worlds are assigned, the heading is still sent with a count of 0, followed
            // by this line.
            if (worldIds.isEmpty()) {
                send(source, ChatMessages.message(source, "inventory.no_worlds").withStyle(ChatFormatting.GRAY));
            }
            InteractiveWorldLists.navigation(source, page, number ->
                WorldNavigationClicks.inventoryGroupInfo(group.id(), number));
            return 1;
        } catch (IllegalArgumentException invalid) {
            return WorldManagerCommands.error(source, invalid.getMessage());
        }
    }

    /**
     * Falls back to "#" plus the id when there is no catalog or the world is not in it, so world 7
     * becomes "#7".
     */
    private static String worldName(WorldManagerApi api, int worldId) {
        WorldCatalog catalog = api.snapshot().catalog();
        return catalog == null
            ? "#" + worldId
            : catalog.find(worldId).map(world -> world.displayName()).orElse("#" + worldId);
    }

    /**
     * The checks run in a fixed order: resolve the group, refuse "main", refuse a group that still
     * has worlds, then either request or consume a confirmation. Because confirm repeats every
     * check, a group that gained worlds after the request is still refused.
     */
    private static int delete(
        CommandSourceStack source,
        WorldManagerApi api,
        String reference,
        boolean confirmed) {
        InventoryGroupsConfiguration config = configuration(source, api);
        if (config == null) {
            return 0;
        }
        InventoryGroupsConfiguration.Group group = resolve(config, reference);
        if (group == null) {
            return error(source, "inventory.unknown_group", reference);
        }
        if ("main".equals(group.id())) {
            return error(source, "inventory.main_protected");
        }
        // For example, a group with 3 assigned worlds is refused with its name and the count 3.
        long worlds = count(config, group.id());
        if (worlds != 0) {
            return error(source, "inventory.group_not_empty", group.name(), worlds);
        }
        // The actor string keys the confirmation, so only the same actor can confirm the request.
        String actor = CommandPermissions.actor(source);
        if (confirmed) {
            // This succeeds only if the actor's pending entry names this same group id and has not
            // expired; the entry is removed on success.
            if (!CONFIRMATIONS.consume(actor, group.id())) {
                return error(source, "inventory.confirm_missing");
            }
            return mutate(source, api, InventoryGroupMutation.delete(group.id()));
        }
        // This fails only when the store is full of other actors' pending entries.
        if (!CONFIRMATIONS.request(actor, group.id())) {
            return error(source, "inventory.busy");
        }
        send(source, ChatMessages.message(source, "inventory.delete_warning", group.name()).withStyle(ChatFormatting.YELLOW));
        // Shows the confirm command and also pre-fills it on click, with the group name quoted.
        send(source, Component.literal("/hworld inventory group confirm name:" + NamedOptions.quote(group.name()))
            .withStyle(style -> style.withColor(ChatFormatting.GOLD).withClickEvent(
                new ClickEvent.SuggestCommand("/hworld inventory group confirm name:" + NamedOptions.quote(group.name())))));
        return 1;
    }

    /**
     * Counts the world assignments whose group id equals groupId.
     */
    private static long count(InventoryGroupsConfiguration config, String groupId) {
        return config.assignments().values().stream().filter(groupId::equals).count();
    }

    /**
     * An exact id lookup wins first; otherwise the first group whose name matches ignoring case is
     * used. For example, "SURVIVAL" finds a group named "Survival" unless a group with the id
     * "SURVIVAL" exists.
     */
    private static InventoryGroupsConfiguration.Group resolve(InventoryGroupsConfiguration config, String reference) {
        InventoryGroupsConfiguration.Group byId = config.groups().get(reference);
        return byId != null
            ? byId
            : config.groups().values().stream()
                .filter(candidate -> candidate.name().equalsIgnoreCase(reference))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns 1 right after submitting the change; the result message arrives later, through
     * server.execute, on the server thread.
     */
    private static int mutate(CommandSourceStack source, WorldManagerApi api, InventoryGroupMutation mutation) {
        if (!(api instanceof WorldManagerBootstrap manager)) {
            return error(source, "inventory.unavailable");
        }
        final MinecraftServer server = source.getServer();
        manager.changeInventoryGroup(mutation, CommandPermissions.actor(source)).whenComplete((result, failure) -> server.execute(() -> {
            ServerPlayer player = source.getPlayer();
            // If the source was a player who is no longer the online player with that UUID, the
            // result is dropped instead of being sent to a stale player object.
            if (player != null && server.getPlayerList().getPlayer(player.getUUID()) != player) {
                return;
            }
            // A failed future gets a generic save-failed message, while an unsuccessful result
            // uses its own message key and arguments.
            if (failure != null) {
                error(source, "inventory.save_failed");
                return;
            }
            MutableComponent message = ChatMessages.message(source, result.messageKey(), result.arguments().toArray());
            if (result.successful()) {
                send(source, message.withStyle(ChatFormatting.GREEN));
            } else {
                source.sendFailure(message);
            }
        }));
        return 1;
    }

    private static void send(CommandSourceStack source, Component message) {
        // The false flag keeps the feedback from being broadcast to other operators.
        source.sendSuccess(() -> message, false);
    }

    /**
     * Always returns 0, so callers can return its value directly as the command result.
     */
    private static int error(CommandSourceStack source, String key, Object... arguments) {
        source.sendFailure(ChatMessages.message(source, key, arguments));
        return 0;
    }
}
