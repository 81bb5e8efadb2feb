/*
 * Renders paged, clickable chat listings of world groups and catalog worlds, plus a detail view of
 * one group, and sends every line to the command source through one helper. Each listing sorts its
 * input, cuts one page with CommandPage, sends a bold header, then one line per entry whose click
 * and hover come from WorldNavigationClicks. When the list is empty it also sends a notice, and it
 * ends with a navigation bar whose links rebuild the same view at another page number. The
 * listings return the number of entries shown as the command result, and the catalog-based views
 * throw IllegalArgumentException when the snapshot has no catalog.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Chat rendering for world group and catalog browsing commands. */
final class InteractiveWorldLists {
	private InteractiveWorldLists() {
	}

	/**
	 * Sorts by display name ignoring case, with the key breaking ties, so groups with equal names
	 * keep a stable order between pages. With an empty input the header still goes out, with a
	 * count of zero, followed by the empty-list notice.
	 */
	static int groups(CommandSourceStack source, List<WorldGroupView> groups, int requested) {
		List<WorldGroupView> sorted = groups.stream()
				.sorted(Comparator.comparing(WorldGroupView::displayName, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(WorldGroupView::key))
				.toList();
		CommandPage<WorldGroupView> page = CommandPage.of(sorted, requested);
		send(source, ChatMessages.message(source, "commands.interactive_world_lists.406b0f7947", sorted.size(), page.number(), page.totalPages())
				.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
		for (WorldGroupView group : page.entries()) {
			MutableComponent line = Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY)
					.append(link(source, group.displayName(), WorldNavigationClicks.groupInfo(group.key()),
							Messages.english("commands.interactive_world_lists.58a9b8b550"), ChatFormatting.AQUA, true))
					.append(ChatMessages.message(source, "commands.interactive_world_lists.906bb56a4a", group.worldIds().size()).withStyle(ChatFormatting.GRAY));
			send(source, line);
		}
		if (sorted.isEmpty()) {
			send(source, ChatMessages.message(source, "commands.interactive_world_lists.bf013a60c0").withStyle(ChatFormatting.GRAY));
		}
		navigation(source, page, WorldNavigationClicks::groups);
		return page.entries().size();
	}

	static int groupInfo(CommandSourceStack source, WorldManagerApi api, WorldGroupView group) {
		send(source, ChatMessages.message(source, "commands.interactive_world_lists.0644c4a9d1", group.displayName())
				.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
		field(source, Messages.english("labels.key"), group.key(), ChatFormatting.WHITE);
		// With no catalog, or no primary id, the placeholder text is shown. A null primary id is
		// looked up as -1, so it only matches a catalog entry whose id is -1.
		field(source, Messages.english("commands.interactive_world_lists.5877a62e58"),
				api.snapshot().catalog() == null
						? ChatMessages.render(source, Messages.english("commands.interactive_world_lists.946d517eef"))
						: api.snapshot().catalog().find(group.primaryWorldId() == null ? -1 : group.primaryWorldId())
								.map(WorldCatalogEntry::displayName)
								.orElse(ChatMessages.render(source, Messages.english("commands.interactive_world_lists.946d517eef"))),
				ChatFormatting.GOLD);
		field(source, Messages.english("commands.interactive_world_lists.ecb06bb7f9"),
				ChatMessages.render(source, group.reserved() ? Messages.english("commands.interactive_world_lists.2959bb1215") : Messages.english("commands.interactive_world_lists.cd5b158f21")),
				ChatFormatting.GRAY);
		if (group.actionRequired()) {
			field(source, Messages.english("commands.interactive_world_lists.317ecd3230"),
					ChatMessages.render(source, Messages.english("commands.interactive_world_lists.e929b8d071")), ChatFormatting.YELLOW);
		}
		// link takes a plain String label, so the localized count message is flattened with
		// getString before it is styled as a link.
		send(source, ChatMessages.message(source, "commands.interactive_world_lists.87d1b8dd30").withStyle(ChatFormatting.GRAY)
				.append(link(source, ChatMessages.message(source, "commands.interactive_world_lists.96a30d9eed", group.worldIds().size()).getString(),
						WorldNavigationClicks.groupWorlds(group.key(), 1), Messages.english("commands.interactive_world_lists.f628d2ca7b"), ChatFormatting.AQUA, true)));
		// Shows a single group, so the result is always 1.
		return 1;
	}

	static int allWorlds(CommandSourceStack source, WorldManagerApi api, int requested) {
		if (api.snapshot().catalog() == null) {
			throw new IllegalArgumentException(Messages.english("commands.interactive_world_lists.656a8dcbbe"));
		}
		List<WorldCatalogEntry> all = api.snapshot().catalog().entries().stream().sorted(worldOrder(api)).toList();
		// Collects the primary world id of every group, dropping nulls, so those worlds are
		// highlighted in the full list; with no grouping the set is empty and nothing is
		// highlighted.
		Set<Integer> primary = api.grouping() == null ? Set.of() : api.grouping().groups().stream()
				.map(WorldGroupView::primaryWorldId)
				.filter(Objects::nonNull)
				.collect(Collectors.toUnmodifiableSet());
		// A null group key tells worlds to page through the global world listing rather than a
		// group's.
		return worlds(source, api, all, primary, requested, null, Messages.english("commands.interactive_world_lists.31d5dcdc96"));
	}

	static int groupWorlds(CommandSourceStack source, WorldManagerApi api, WorldGroupView group, int requested) {
		if (api.snapshot().catalog() == null) {
			throw new IllegalArgumentException(Messages.english("commands.interactive_world_lists.656a8dcbbe"));
		}
		// Ids missing from the catalog are dropped silently, so this count can be smaller than the
		// group's world count shown by groupInfo.
		List<WorldCatalogEntry> worlds = group.worldIds().stream()
				.map(id -> api.snapshot().catalog().find(id).orElse(null))
				.filter(Objects::nonNull)
				.sorted(worldOrder(api))
				.toList();
		return worlds(source, api, worlds, group.primaryWorldId() == null ? Set.of() : Set.of(group.primaryWorldId()), requested,
				group.key(), Messages.english("commands.interactive_world_lists.fb8075ddfc", group.displayName()));
	}

	/**
	 * Works out each entry's status from the runtime registry and its source namespace. The status
	 * sets the dot, the colour and the tags, and the name is bold only when a non-vanilla
	 * namespace was found.
	 */
	private static int worlds(CommandSourceStack source, WorldManagerApi api, List<WorldCatalogEntry> worlds,
			Set<Integer> primary, int requested, String groupKey, String title) {
		CommandPage<WorldCatalogEntry> page = CommandPage.of(worlds, requested);
		send(source, ChatMessages.message(source, "commands.interactive_world_lists.eed4ec147c", title, worlds.size(), page.number(), page.totalPages())
				.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
		for (WorldCatalogEntry world : page.entries()) {
			boolean loaded = api.runtimeRegistered(world.id());
			boolean groupPrimary = primary.contains(world.id());
			String namespace = modNamespace(world);
			// A world counts as unresolved only when no namespace was found and its dimension type
			// carries the unresolved placeholder suffix.
			boolean unresolved = namespace == null && world.dimensionType().endsWith(":unresolved_dimension_type");
			ChatFormatting statusColor = loaded ? ChatFormatting.GREEN : ChatFormatting.RED;
			// Gold for a primary world overrides the green or red load-status colour.
			ChatFormatting nameColor = groupPrimary ? ChatFormatting.GOLD : statusColor;
			MutableComponent line = Component.literal(loaded ? "● " : "○ ").withStyle(statusColor)
					.append(link(source, world.displayName(), WorldNavigationClicks.worldInfo(world.id()),
							Messages.english("commands.interactive_world_lists.9ceae51903"), nameColor, namespace != null));
			if (groupPrimary) {
				line.append(ChatMessages.message(source, "commands.interactive_world_lists.5281aa158d").withStyle(ChatFormatting.GOLD));
			}
			line.append(ChatMessages.text(source, loaded
							? Messages.english("commands.interactive_world_lists.be021bbf63")
							: Messages.english("commands.interactive_world_lists.94a3a3cbfa"))
					.withStyle(statusColor));
			// Picks the tag in order: namespace, then unresolved, then the default text. Only the
			// namespace tag is light purple and bold, and the other two are gray.
			line.append(ChatMessages.text(source, namespace != null
							? Messages.english("commands.interactive_world_lists.9384eb92e9", namespace)
							: unresolved
							? Messages.english("commands.interactive_world_lists.deeaa2d4ae")
							: Messages.english("commands.interactive_world_lists.281b3aa2ff"))
							.withStyle(style -> style.withColor(namespace == null ? ChatFormatting.GRAY : ChatFormatting.LIGHT_PURPLE).withBold(namespace != null)));
			// Entries whose load policy mode is exactly "never" get an extra dark gray note.
			if ("never".equals(world.loadPolicy().mode())) {
				line.append(ChatMessages.message(source, "commands.interactive_world_lists.59fd8e78e4").withStyle(ChatFormatting.DARK_GRAY));
			}
			send(source, line);
		}
		if (worlds.isEmpty()) {
			send(source, ChatMessages.message(source, "commands.interactive_world_lists.67f75dce14").withStyle(ChatFormatting.GRAY));
		}
		navigation(source, page, groupKey == null ? WorldNavigationClicks::worlds : n -> WorldNavigationClicks.groupWorlds(groupKey, n));
		return page.entries().size();
	}

	/**
	 * Loaded worlds sort first (0 before 1), then by name lowercased with Locale.ROOT so the order
	 * does not depend on the server locale, and then by id. For example, an unloaded "alpha" with
	 * id 2 sorts after a loaded "beta" with id 5.
	 */
	private static Comparator<WorldCatalogEntry> worldOrder(WorldManagerApi api) {
		return Comparator.comparingInt((WorldCatalogEntry world) -> api.runtimeRegistered(world.id()) ? 0 : 1)
				.thenComparing(world -> world.displayName().toLowerCase(Locale.ROOT))
				.thenComparingInt(WorldCatalogEntry::id);
	}

	/**
	 * Checks three sources in turn, skipping "minecraft" and the unresolved placeholders: the
	 * dimension type namespace, then the generator namespace, then the owner namespace of
	 * externally managed worlds. For example, "minecraft:overworld" with generator "other:flat"
	 * yields "other".
	 */
	private static String modNamespace(WorldCatalogEntry world) {
		String dimension = namespace(world.dimensionType());
		if (dimension != null && !dimension.equals("minecraft") && !world.dimensionType().endsWith(":unresolved_dimension_type")) {
			return dimension;
		}
		String generator = namespace(world.worldgen().generator());
		if (generator != null && !generator.equals("minecraft") && !world.worldgen().generator().endsWith(":unresolved_generator")) {
			return generator;
		}
		if ("external".equals(world.management()) && !"minecraft".equals(world.ownerNamespace())) {
			// A null owner namespace passes the check above and is returned, which gives the same
			// null result as no match.
			return world.ownerNamespace();
		}
		return null;
	}

	/**
	 * Returns the text before the first colon, so "a:b:c" gives "a". A null identifier, or one
	 * with no colon, gives null.
	 */
	private static String namespace(String identifier) {
		if (identifier == null) {
			return null;
		}
		int separator = identifier.indexOf(':');
		return separator < 0 ? null : identifier.substring(0, separator);
	}

	/**
	 * Only player sources get a localized label; other sources get the label text exactly as
	 * passed. The value is appended literally in the given colour.
	 */
	private static void field(CommandSourceStack source, String label, String value, ChatFormatting color) {
		send(source, Component.literal((source.getPlayer() == null ? label : Messages.localize(label)) + ": ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(value).withStyle(color)));
	}

	/**
	 * Every link is underlined and carries the click action, with the hint rendered for this
	 * source as hover text.
	 */
	private static MutableComponent link(CommandSourceStack source, String label, ClickEvent action,
			String hint, ChatFormatting color, boolean bold) {
		return Component.literal(label)
				.withStyle(style -> style.withColor(color).withBold(bold).withUnderlined(true)
						.withClickEvent(action)
						.withHoverEvent(new HoverEvent.ShowText(ChatMessages.text(source, hint))));
	}

	/**
	 * Shortcut for a bar with nothing trailing after the arrows.
	 */
	static void navigation(CommandSourceStack source, CommandPage<?> page, IntFunction<ClickEvent> action) {
		navigation(source, page, action, null);
	}

	static void navigation(CommandSourceStack source, CommandPage<?> page, IntFunction<ClickEvent> action, Component trailing) {
		// A single page, or none, gets no bar, but any trailing component is still sent on its own
		// line.
		if (page.totalPages() <= 1) {
			if (trailing != null) {
				send(source, trailing);
			}
			return;
		}
		MutableComponent line = ChatMessages.message(source, "commands.interactive_world_lists.a6e70fef28").withStyle(ChatFormatting.GRAY);
		// The back arrow is a link only above page 1; on page 1 it is plain dark gray text.
		if (page.number() > 1) {
			line.append(link(source, "←", action.apply(page.number() - 1), Messages.english("commands.interactive_world_lists.3e0b771d35"), ChatFormatting.GOLD, true));
		} else {
			line.append(Component.literal("←").withStyle(ChatFormatting.DARK_GRAY));
		}
		// Shows a window of up to two pages on each side of the current one. On page 5 of 10 that
		// is 3 to 7, so the bar reads ← 1 … 3 4 5 6 7 … 10 →.
		int start = Math.max(1, page.number() - 2);
		int end = Math.min(page.totalPages(), page.number() + 2);
		// A jump to page 1 appears only when it lies outside the window, and the ellipsis only
		// when at least one page sits between them (start of 3 or more).
		if (start > 1) {
			line.append(link(source, " 1", action.apply(1), Messages.english("commands.interactive_world_lists.c961adbd77"), ChatFormatting.GOLD, false));
		}
		if (start > 2) {
			line.append(Component.literal(" …").withStyle(ChatFormatting.GRAY));
		}
		for (int target = start; target <= end; target++) {
			line.append(Component.literal(" ").withStyle(ChatFormatting.GRAY));
			// The current page number is bold, and the others are not.
			line.append(link(source, Integer.toString(target), action.apply(target), Messages.english("commands.interactive_world_lists.c84b4667db", target),
					ChatFormatting.GOLD, target == page.number()));
		}
		// On page 7 of 10 the window ends at 9, which is total - 1, so no ellipsis is shown, but
		// the link to 10 is still added below.
		if (end < page.totalPages() - 1) {
			line.append(Component.literal(" …").withStyle(ChatFormatting.GRAY));
		}
		if (end < page.totalPages()) {
			line.append(link(source, " " + page.totalPages(), action.apply(page.totalPages()),
					Messages.english("commands.interactive_world_lists.93c934d66c"), ChatFormatting.GOLD, false));
		}
		line.append(Component.literal(" ").withStyle(ChatFormatting.GRAY));
		// The forward arrow is a link only before the last page; on the last page it is plain dark
		// gray text.
		if (page.number() < page.totalPages()) {
			line.append(link(source, "→", action.apply(page.number() + 1), Messages.english("commands.interactive_world_lists.058ad76264"), ChatFormatting.GOLD, true));
		} else {
			line.append(Component.literal("→").withStyle(ChatFormatting.DARK_GRAY));
		}
		if (trailing != null) {
			// A trailing component shares the bar's line after a separator instead of getting its
			// own message.
			line.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY)).append(trailing);
		}
		send(source, line);
	}

	/**
	 * Every message goes out as a success reply, and the false flag keeps it from being broadcast
	 * to other operators.
	 */
	private static void send(CommandSourceStack source, Component message) {
		source.sendSuccess(() -> message, false);
	}
}
