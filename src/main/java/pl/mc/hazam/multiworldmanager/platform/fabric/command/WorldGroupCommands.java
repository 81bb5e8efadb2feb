/*
 * Builds the Brigadier `group` command tree, which lists, inspects and edits world groups through
 * the grouping API. Each subcommand parses named fields through NamedCommandArguments and checks
 * that the grouping service and the world catalog both exist. It then resolves group and world
 * references to a single match and calls a GroupingApi method, whose GroupMutationResult becomes
 * chat feedback. A failing step sends its own error and returns 0, which stops the chain. The
 * list, info and worlds methods are package-visible, so navigation clicks can render the same
 * views outside the command tree.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupMutationResult;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupResolution;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingApi;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

final class WorldGroupCommands {

    /**
     * A single resolver instance serves both the suggestion lists built in named() and the lookups
     * in resolveGroup.
     */
    private static final GroupReferenceResolver GROUPS = new GroupReferenceResolver();

    private static final WorldReferenceResolver WORLDS = new WorldReferenceResolver();

    /**
     * Accepted values for the optional assign policy; the same list feeds the policy suggestions,
     * so what is offered matches what is accepted.
     */
    private static final List<String> POLICIES = List.of(
            "pinned",
            "startup",
            "on_demand",
            "never"
    );

    /**
     * Field-key sets are passed to runNamed as the allowed or the required keys; one set can fill
     * both roles, as GROUP does for info.
     */
    private static final Set<String> GROUP = Set.of("group");

    private static final Set<String> WORLD = Set.of("world");

    private static final Set<String> GROUP_WORLD = Set.of("group", "world");

    private static final Set<String> GROUP_WORLD_POLICY = Set.of("group", "world", "policy");

    private static final Set<String> NAME_ALIAS = Set.of("name", "alias");

    private static final Set<String> GROUP_ALIAS = Set.of("group", "alias");

    private static final Set<String> PAGE = Set.of("page");

    private static final Set<String> GROUP_PAGE = Set.of("group", "page");

    private WorldGroupCommands() {
    }

    /**
     * Every subcommand gives named() and runNamed the same allowed set, and gives runNamed a
     * required set that may be narrower. For example, assign allows group, world and policy but
     * requires only group and world, so policy may be left out.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node(WorldManagerApi api) {
        // Plain `list` shows page 1; with a page field, CommandPage.requested chooses the page
        // from the parsed fields.
        return Commands.literal("group")
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource(), api, 1))
                        .then(named(api, PAGE)
                                .executes(ctx -> runNamed(ctx, PAGE, Set.of(), fields -> list(
                                        ctx.getSource(),
                                        api,
                                        CommandPage.requested(fields)
                                )))))
                .then(Commands.literal("info")
                        .then(named(api, GROUP)
                                .executes(ctx -> runNamed(ctx, GROUP, GROUP, fields -> info(
                                        ctx.getSource(),
                                        api,
                                        fields.required("group")
                                )))))
                .then(Commands.literal("worlds")
                        .then(named(api, GROUP_PAGE)
                                .executes(ctx -> runNamed(ctx, GROUP_PAGE, GROUP, fields -> worlds(
                                        ctx.getSource(),
                                        api,
                                        fields.required("group"),
                                        CommandPage.requested(fields)
                                ))))
                )
                .then(Commands.literal("create")
                        .then(named(api, NAME_ALIAS)
                        .executes(ctx -> runNamed(ctx, NAME_ALIAS, Set.of("name"), fields -> {
                            // Availability is checked inside the action, so a missing service is
                            // reported only after the fields have parsed.
                            GroupingApi groups = available(ctx.getSource(), api);
                            if (groups == null) {
                                return 0;
                            }
                            // Without an alias the name is reused, so a group created with name
                            // farm and no alias also gets alias farm.
                            String name = fields.required("name");
                            return result(ctx.getSource(), groups.create(
                                    name,
                                    fields.has("alias") ? fields.optional("alias") : name,
                                    actor(ctx)
                            ));
                        })))) 
                .then(Commands.literal("rename")
                        .then(named(api, GROUP_ALIAS)
                        .executes(ctx -> runNamed(ctx, GROUP_ALIAS, GROUP_ALIAS, fields -> {
                            GroupingApi groups = available(ctx.getSource(), api);
                            if (groups == null) {
                                return 0;
                            }
                            // resolveGroup has already sent the not-found or ambiguous message, so
                            // a null here only needs to return 0.
                            WorldGroupView group = resolveGroup(ctx.getSource(), groups, fields.required("group"));
                            return group == null ? 0 : result(ctx.getSource(), groups.rename(
                                    group.key(),
                                    fields.required("alias"),
                                    actor(ctx)
                            ));
                        }))))
                .then(Commands.literal("assign")
                        .then(named(api, GROUP_WORLD_POLICY)
                        .executes(ctx -> runNamed(ctx, GROUP_WORLD_POLICY, GROUP_WORLD, fields -> {
                            GroupingApi groups = available(ctx.getSource(), api);
                            if (groups == null) {
                                return 0;
                            }
                            // The group and the world are both resolved before either is checked,
                            // so one invocation can report a bad group and a bad world together.
                            WorldGroupView group = resolveGroup(ctx.getSource(), groups, fields.required("group"));
                            Integer id = resolveWorld(ctx.getSource(), api, fields.required("world"));
                            if (group == null || id == null) {
                                return 0;
                            }
                            // A missing policy stays null and is passed to assign as is; only a
                            // non-null value outside POLICIES is rejected before the mutation.
                            String policy = fields.optional("policy");
                            if (policy != null && !POLICIES.contains(policy)) {
                                return error(
                                        ctx.getSource(), Messages.english("commands.world_group_commands.a306e7675e", 
                                        policy)
                                );
                            }
                            return result(ctx.getSource(), groups.assign(
                                    id,
                                    group.key(),
                                    policy,
                                    actor(ctx)
                            ));
                        })))) 
                .then(Commands.literal("unassign")
                        .then(named(api, WORLD)
                        .executes(ctx -> runNamed(ctx, WORLD, WORLD, fields -> {
                            GroupingApi groups = available(ctx.getSource(), api);
                            if (groups == null) {
                                return 0;
                            }
                            // Unassign needs only the world id; the world's current group is not
                            // resolved here.
                            Integer id = resolveWorld(ctx.getSource(), api, fields.required("world"));
                            return id == null ? 0 : result(
                                    ctx.getSource(),
                                    groups.unassign(id, actor(ctx))
                            );
                        })))) 
                .then(Commands.literal("set-primary")
                        .then(named(api, GROUP_WORLD)
                        .executes(ctx -> runNamed(ctx, GROUP_WORLD, GROUP_WORLD, fields -> {
                            GroupingApi groups = available(ctx.getSource(), api);
                            if (groups == null) {
                                return 0;
                            }
                            // As in assign, both lookups run before the null check so that each
                            // failure gets its own message.
                            WorldGroupView group = resolveGroup(ctx.getSource(), groups, fields.required("group"));
                            Integer id = resolveWorld(ctx.getSource(), api, fields.required("world"));
                            return group == null || id == null ? 0 : result(
                                    ctx.getSource(),
                                    groups.setPrimary(group.key(), id, actor(ctx))
                            );
                        })))) 
                .then(Commands.literal("reload")
                        .executes(context -> mutate(context, api, GroupingApi::reload)))
                .then(Commands.literal("validate")
                        .executes(context -> WorldManagerCommands.validate(context.getSource(), api)));
    }

    /**
     * Builds the argument node whose suggestions depend on the field key. Group and world
     * suggestions are read from the live grouping state and catalog each time suggestions are
     * requested, and they are empty while either source is missing.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> named(
            WorldManagerApi api,
            Set<String> keys
    ) {
        return NamedCommandArguments.fields(keys, (key) -> {
            return switch (key) {
                case "group" -> api.grouping() == null ? List.of() : GROUPS.suggestions(api.grouping().groups(), "");
                case "world" -> api.snapshot().catalog() == null ? List.of() : WORLDS.suggestions(api.snapshot().catalog(), "");
                case "policy" -> POLICIES;
                // Page hints are fixed values and do not depend on how many pages exist.
                case "page" -> List.of("1", "2", "3");
                default -> List.of();
            };
        });
    }

    /**
     * Parsing and the action share one try block. An IllegalArgumentException from either one
     * becomes a failure message carrying the exception text, and the command returns 0.
     */
    private static int runNamed(
            CommandContext<CommandSourceStack> ctx,
            Set<String> allowed,
            Set<String> required,
            ToIntFunction<NamedOptions> action
    ) {
        try {
            return action.applyAsInt(NamedCommandArguments.parse(ctx, allowed, required));
        } catch (IllegalArgumentException invalid) {
            return error(ctx.getSource(), invalid.getMessage());
        }
    }

    /**
     * Entry point shared by the typed command and the navigation clicks. An
     * IllegalArgumentException from the renderer is shown as a chat error instead of reaching the
     * caller.
     */
    static int list(CommandSourceStack source, WorldManagerApi api, int page) {
        GroupingApi groups = available(source, api);
        if (groups == null) {
            return 0;
        }
        try {
            return InteractiveWorldLists.groups(source, groups.groups(), page);
        } catch (IllegalArgumentException invalid) {
            return error(source, invalid.getMessage());
        }
    }

    /**
     * Needs the grouping service and a unique group match before rendering; each failing step has
     * already sent its own message.
     */
    static int info(CommandSourceStack source, WorldManagerApi api, String reference) {
        GroupingApi groups = available(source, api);
        if (groups == null) {
            return 0;
        }
        WorldGroupView group = resolveGroup(source, groups, reference);
        if (group == null) {
            return 0;
        }
        return InteractiveWorldLists.groupInfo(source, api, group);
    }

    /**
     * Same sequence as info, and like list it turns an IllegalArgumentException from the renderer
     * into a chat error.
     */
    static int worlds(CommandSourceStack source, WorldManagerApi api, String reference, int page) {
        GroupingApi groups = available(source, api);
        if (groups == null) {
            return 0;
        }
        WorldGroupView group = resolveGroup(source, groups, reference);
        if (group == null) {
            return 0;
        }
        try {
            return InteractiveWorldLists.groupWorlds(source, api, group, page);
        } catch (IllegalArgumentException invalid) {
            return error(source, invalid.getMessage());
        }
    }

    /**
     * Runs mutations that need only the grouping service and the actor name, such as reload.
     */
    private static int mutate(
            CommandContext<CommandSourceStack> ctx,
            WorldManagerApi api,
            BiFunction<GroupingApi, String, GroupMutationResult> operation
    ) {
        GroupingApi groups = available(ctx.getSource(), api);
        return groups == null ? 0 : result(ctx.getSource(), operation.apply(groups, actor(ctx)));
    }

    /**
     * Sends the matching error for NOT_FOUND or AMBIGUOUS; in the ambiguous case it lists the
     * candidate keys joined by commas. It then returns resolution.group() whatever the status, and
     * callers treat a null result as a failure that has already been reported.
     */
    private static WorldGroupView resolveGroup(
            CommandSourceStack source,
            GroupingApi api,
            String reference
    ) {
        GroupResolution resolution = GROUPS.resolve(api.groups(), reference);
        if (resolution.status() == GroupResolution.Status.NOT_FOUND) {
            error(source, Messages.english("commands.world_group_commands.ee11fd3fae", reference));
        } else if (resolution.status() == GroupResolution.Status.AMBIGUOUS) {
            error(
                    source, Messages.english("commands.world_group_commands.3bff471310", 
                    reference,
                    String.join(", ", resolution.candidates().stream()
                            .map(WorldGroupView::key)
                            .toList()))
            );
        }
        return resolution.group();
    }

    /**
     * Maps a world reference to its numeric id. Any status other than FOUND gives null, so a
     * status without its own message still fails the command.
     */
    private static Integer resolveWorld(
            CommandSourceStack source,
            WorldManagerApi api,
            String reference
    ) {
        // A missing catalog is reported here, separately from available(), because resolveWorld
        // reads the snapshot again.
        WorldCatalog catalog = api.snapshot().catalog();
        if (catalog == null) {
            error(source, Messages.english("commands.world_group_commands.656a8dcbbe"));
            return null;
        }
        WorldResolution resolution = WORLDS.resolve(catalog, reference);
        if (resolution.status() == WorldResolution.Status.NOT_FOUND) {
            error(source, Messages.english("commands.world_group_commands.b5a01266aa", reference));
        }
        if (resolution.status() == WorldResolution.Status.AMBIGUOUS) {
            // Each ambiguous candidate is formatted with its display name, id and dimension key,
            // and the entries are joined by commas.
            error(
                    source, Messages.english("commands.world_group_commands.08e5c053d8", 
                    reference,
                    String.join(", ", resolution.candidates().stream()
                            .map(world -> Messages.english("commands.world_group_commands.94a8e5c5e0", 
                                    world.displayName(),
                                    world.id(),
                                    world.dimensionKey()))
                            .toList()))
            );
        }
        return resolution.status() == WorldResolution.Status.FOUND
                ? resolution.world().id()
                : null;
    }

    /**
     * Group commands mix group references with world lookups, so both the grouping service and the
     * world catalog must exist. The error includes the snapshot's message to explain why they are
     * missing.
     */
    private static GroupingApi available(CommandSourceStack source, WorldManagerApi api) {
        GroupingApi grouping = api.grouping();
        if (grouping == null || api.snapshot().catalog() == null) {
            error(
                    source, Messages.english("commands.world_group_commands.82616134e8", 
                    api.snapshot().message())
            );
            return null;
        }
        return grouping;
    }

    /**
     * The source's text name is recorded as the actor of every mutation.
     */
    private static String actor(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getTextName();
    }

    /**
     * Success sends the result's message and returns 1. Failure shows the code before the message,
     * so a result with code C and message M is reported as `C: M`.
     */
    private static int result(CommandSourceStack source, GroupMutationResult result) {
        if (result.successful()) {
            feedback(source, result.message());
            return 1;
        }
        return error(source, result.code() + ": " + result.message());
    }

    private static void feedback(CommandSourceStack source, String message) {
        // Passing false keeps the success feedback from being broadcast to other operators.
        source.sendSuccess(() -> ChatMessages.text(source, message), false);
    }

    /**
     * Always returns 0, so callers can return error(...) directly as the command result.
     */
    private static int error(CommandSourceStack source, String message) {
        source.sendFailure(ChatMessages.text(source, message));
        return 0;
    }
}
