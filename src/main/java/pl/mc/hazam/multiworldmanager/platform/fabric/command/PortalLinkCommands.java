/*
 * Registers the `link`, `link list` and `unlink` subcommands under a given command root. Arguments
 * are `key:value` fields parsed through `NamedOptions`, either directly or via
 * `NamedCommandArguments`. World references are resolved against the API's current catalog
 * snapshot. Changes go to the `WorldManagerBootstrap` behind the API. Listing merges configured
 * links with runtime portal observations into sorted, paged chat rows. Parsing and resolution
 * failures surface as `IllegalArgumentException` and are reported to the command source instead of
 * propagating.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalKind;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalLink;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalLinkConfiguration;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalScale;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PortalLinkObservations;

final class PortalLinkCommands {

    /**
     * `scale` is the only optional field for `link`; `REQUIRED` lists the other three.
     */
    static final Set<String> LINK_FIELDS = Set.of("from", "to", "type", "scale");
    static final Set<String> REQUIRED = Set.of("from", "to", "type");
    /**
     * Passed as both the allowed and the required set, so `unlink` needs both `from` and `type`.
     */
    private static final Set<String> UNLINK_FIELDS = Set.of("from", "type");
    /**
     * Both list fields are optional: without `from` all links are listed, and `page` picks the
     * page.
     */
    private static final Set<String> LIST_FIELDS = Set.of("from", "page");
    private static final WorldReferenceResolver WORLDS = new WorldReferenceResolver();

    private PortalLinkCommands() {}

    static void attach(LiteralArgumentBuilder<CommandSourceStack> root, WorldManagerApi api) {
        // A bare `link` or `unlink` prints help; the named-field argument triggers the change
        // itself.
        root.then(Commands.literal("link")
                .executes(ctx -> usage(ctx.getSource()))
                .then(named(api, LINK_FIELDS).executes(ctx -> mutate(ctx, api, false)))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource(), api, null, 1))
                        .then(named(api, LIST_FIELDS).executes(ctx -> {
                            try {
                                NamedOptions fields = NamedCommandArguments.parse(ctx, LIST_FIELDS, Set.of());
                                // The `from` filter becomes a catalog id; null means no filter.
                                Integer from = fields.has("from")
                                        ? resolve(api, fields.required("from")).id() : null;
                                return list(ctx.getSource(), api, from, CommandPage.requested(fields));
                            } catch (IllegalArgumentException invalid) {
                                return WorldManagerCommands.error(ctx.getSource(), invalid.getMessage());
                            }
                        }))));
        root.then(Commands.literal("unlink")
                .executes(ctx -> usage(ctx.getSource()))
                .then(named(api, UNLINK_FIELDS).executes(ctx -> mutate(ctx, api, true))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> named(
            WorldManagerApi api, Set<String> keys) {
        // Suggests world names only for `from` and `to`. Fields are marked required only when they
        // are in `REQUIRED`, and never for the list form.
        return NamedCommandArguments.fields(
                ignored -> keys,
                (key, context) -> values(key.equals("from") || key.equals("to")
                        ? api.snapshot().catalog() : null, key),
                (key, context) -> Messages.english("portal.field." + key),
                (key, context) -> !keys.equals(LIST_FIELDS) && REQUIRED.contains(key));
    }

    /**
     * Completion suggestions per field; world fields fall back to an empty list when no catalog is
     * available.
     */
    static List<String> values(WorldCatalog catalog, String key) {
        return switch (key) {
            case "from", "to" -> catalog == null ? List.of() : catalog.entries().stream()
                    .map(WorldCatalogEntry::technicalName).distinct()
                    .sorted(String.CASE_INSENSITIVE_ORDER).toList();
            case "type" -> List.of("nether", "end");
            case "scale" -> List.of("1:1", "1:5", "8:1", "1:8");
            case "page" -> List.of("1", "2", "3");
            default -> List.of();
        };
    }

    static NamedOptions parseLink(String raw) {
        // Validates the raw field text strictly with link's allowed and required keys.
        NamedOptions fields = NamedOptions.parse(raw, LINK_FIELDS, REQUIRED);
        // The return values are discarded; any exception these calls throw stops the command
        // before the manager is reached or a world is resolved.
        PortalKind.parse(fields.required("type"));
        PortalScale.parse(fields.optional("scale"));
        return fields;
    }

    private static int mutate(
            CommandContext<CommandSourceStack> ctx,
            WorldManagerApi api,
            boolean remove) {
        try {
            // `link` parses the raw `fields` string through `parseLink`, while `unlink` uses the
            // shared argument parser with both keys required.
            NamedOptions fields = remove
                    ? NamedCommandArguments.parse(ctx, UNLINK_FIELDS, UNLINK_FIELDS)
                    : parseLink(StringArgumentType.getString(ctx, "fields"));
            // Obtained before world lookup, so an API that is not a `WorldManagerBootstrap`
            // reports `portal.unavailable` first.
            WorldManagerBootstrap manager = manager(api);
            int from = resolve(api, fields.required("from")).id();
            String actor = CommandPermissions.actor(ctx.getSource());
            // `to` is resolved only when linking; `unlink` is identified by source world and type
            // alone.
            return WorldManagerCommands.operation(ctx.getSource(), remove
                    ? manager.unlinkWorlds(from, fields.required("type"), actor)
                    : manager.linkWorlds(
                            from,
                            resolve(api, fields.required("to")).id(),
                            fields.required("type"),
                            fields.optional("scale"),
                            actor));
        } catch (IllegalArgumentException invalid) {
            return WorldManagerCommands.error(ctx.getSource(), invalid.getMessage());
        }
    }

    static int list(CommandSourceStack source, WorldManagerApi api, Integer from, int requestedPage) {
        try {
            PortalLinkConfiguration configuration = manager(api).portalLinks();
            WorldCatalog catalog = api.snapshot().catalog();
            // With no server attached there are no observations, so only configured links are
            // shown.
            List<PortalLinkObservations.Observation> observations = source.getServer() == null
                    ? List.of()
                    : PortalLinkObservations.snapshot(source.getServer());
            // The whole filtered list is built first so the heading can show the total count
            // before paging.
            List<LinkRow> sorted = rows(configuration.links(), observations, catalog, from);
            CommandPage<LinkRow> page = CommandPage.of(sorted, requestedPage);

            source.sendSuccess(() -> ChatMessages.message(
                            source,
                            "portal.list_heading",
                            sorted.size(), page.number(), page.totalPages())
                    .withStyle(ChatFormatting.AQUA), false);
            source.sendSuccess(() -> ChatMessages.message(
                            source, configuration.enabled() ? "portal.active" : "portal.inactive")
                    .withStyle(ChatFormatting.GRAY), false);
            for (LinkRow link : page.entries()) {
                // Configured rows are labelled in gold and show their scale; observed rows are
                // labelled in dark aqua and show the native-scale message.
                MutableComponent row = ChatMessages.message(
                                source, link.custom() ? "portal.label_custom" : "portal.label_observed")
                        .withStyle(link.custom() ? ChatFormatting.GOLD : ChatFormatting.DARK_AQUA)
                        .append(Component.literal(" " + link.from()).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" → ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(link.to()).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(" | " + link.kind() + " | ")
                                .withStyle(ChatFormatting.AQUA))
                        .append(link.custom()
                                ? Component.literal(link.scale()).withStyle(ChatFormatting.AQUA)
                                : ChatMessages.message(source, "portal.native_scale")
                                        .withStyle(ChatFormatting.GRAY));
                // `row` is a fresh local on each iteration, so each supplier sends its own line.
                source.sendSuccess(() -> row, false);
            }
            if (sorted.isEmpty()) {
                source.sendSuccess(() -> ChatMessages.message(source, "portal.no_links")
                        .withStyle(ChatFormatting.GRAY), false);
            }
            // True when there are no observed rows, including when the list is empty, so an empty
            // list prints both notices.
            if (sorted.stream().noneMatch(row -> !row.custom())) {
                source.sendSuccess(() -> ChatMessages.message(source, "portal.no_observations")
                        .withStyle(ChatFormatting.GRAY), false);
            }
            // Page-navigation clicks carry the same `from` filter, so paging keeps the current
            // filter.
            InteractiveWorldLists.navigation(
                    source, page, number -> WorldNavigationClicks.portalLinks(from, number));
            return 1;
        } catch (IllegalArgumentException invalid) {
            return WorldManagerCommands.error(source, invalid.getMessage());
        }
    }

    /**
     * Configured links are filtered by source world id, and observations by the dimension key of
     * that world. When `from` is set but the catalog is null, `sourceDimension` stays null and no
     * observed row matches.
     */
    static List<LinkRow> rows(
            List<PortalLink> custom,
            List<PortalLinkObservations.Observation> observed,
            WorldCatalog catalog,
            Integer from) {
        ArrayList<LinkRow> result = new ArrayList<>();
        for (PortalLink link : custom) {
            if (from == null || link.sourceWorldId() == from) {
                result.add(new LinkRow(name(catalog, link.sourceWorldId()),
                        name(catalog, link.targetWorldId()),
                        link.kind().key(), link.scale().toString(), true));
            }
        }
        String sourceDimension = from == null || catalog == null
                ? null : catalog.find(from).map(WorldCatalogEntry::dimensionKey).orElse(null);
        for (PortalLinkObservations.Observation observation : observed) {
            if (from == null || observation.fromDimension().equals(sourceDimension)) {
                result.add(new LinkRow(name(catalog, observation.fromDimension()),
                        name(catalog, observation.toDimension()),
                        observation.portalId(), null, false));
            }
        }
        // `distinct` drops identical rows using record equality. Rows are then ordered by source
        // name, then configured before observed (`!custom` is false first), then kind, then
        // target. E.g. for source `lobby`, a custom `nether` link sorts before an observed row
        // from the same world.
        return result.stream().distinct().sorted(Comparator
                .comparing(LinkRow::from, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(row -> !row.custom())
                .thenComparing(LinkRow::kind)
                .thenComparing(LinkRow::to, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * `scale` is null for observed rows; `kind` holds the configured kind key or the observed
     * portal id.
     */
    record LinkRow(String from, String to, String kind, String scale, boolean custom) {}

    private static String name(WorldCatalog catalog, int id) {
        // Unknown ids are shown as `id:` plus the number, e.g. `id:7`.
        return catalog == null ? "id:" + id
                : catalog.find(id).map(WorldCatalogEntry::technicalName).orElse("id:" + id);
    }

    private static String name(WorldCatalog catalog, String dimension) {
        // Takes the first catalog world with that dimension key, or shows the raw key when none
        // matches.
        return catalog == null ? dimension : catalog.entries().stream()
                .filter(world -> world.dimensionKey().equals(dimension))
                .findFirst()
                .map(WorldCatalogEntry::technicalName)
                .orElse(dimension);
    }

    private static WorldCatalogEntry resolve(WorldManagerApi api, String reference) {
        WorldCatalog catalog = api.snapshot().catalog();
        if (catalog != null) {
            WorldResolution resolution = WORLDS.resolve(catalog, reference);
            // Any status other than `FOUND`, and a missing catalog, fall through to the
            // `portal.world_not_resolved` error naming the reference as typed.
            if (resolution.status() == WorldResolution.Status.FOUND) return resolution.world();
        }
        throw new IllegalArgumentException(
                Messages.english("portal.world_not_resolved", reference));
    }

    private static WorldManagerBootstrap manager(WorldManagerApi api) {
        if (api instanceof WorldManagerBootstrap manager) return manager;
        throw new IllegalArgumentException(Messages.english("portal.unavailable"));
    }

    private static int usage(CommandSourceStack source) {
        // Always returns 1, since showing help counts as a successful run.
        source.sendSuccess(() -> ChatMessages.message(source, "portal.help")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }
}
