/*
 * Turns a catalog entry and its lifecycle snapshot into the ordered lines of a world info report.
 * Sections run from identity and access through worldgen details, load policy and links to
 * quarantine and the live lifecycle counters. Apart from raw property and link rows, each line
 * comes from Messages.english. The catalog is used only to name link targets. The three helpers
 * share one message key for absent values, so empty lists, blank text and null ids read the same.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleSnapshot;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldInfoFormatter {
	/**
	 * Assumes the entry's access, worldgen and loadPolicy and the snapshot are all non-null, since
	 * each is dereferenced without a check.
	 */
	public List<String> format(WorldCatalog catalog, WorldCatalogEntry world, WorldLifecycleSnapshot lifecycle) {
		List<String> lines = new ArrayList<>();
		lines.add(Messages.english("messages.world_info_formatter.7d6508c8f6", world.displayName()));
		lines.add(Messages.english("messages.world_info_formatter.5c03289c4f", world.technicalName()));
		lines.add(Messages.english("messages.world_info_formatter.2142935cd2", world.id()));
		lines.add(Messages.english("messages.world_info_formatter.9d3398e52a", world.dimensionKey()));
		lines.add(Messages.english("messages.world_info_formatter.2ed03c6fe9", world.directory()));
		lines.add(Messages.english("messages.world_info_formatter.568ba03dde", world.access().publicAccess()));
		lines.add(Messages.english("messages.world_info_formatter.6e69bdbad2", world.access().permission()));
		// A null spawn gets a placeholder message; otherwise the location object itself is passed
		// as the message argument.
		lines.add(Messages.english("messages.world_info_formatter.3290e030e0",
				world.defaultSpawnLocation() == null
						? Messages.english("messages.world_info_formatter.aa3abbc9be")
						: world.defaultSpawnLocation()));
		// A set border shows center X, center Z and size, in that order; a null border gets a
		// placeholder message.
		lines.add(Messages.english("messages.world_info_formatter.b9d9e51d2c",
				world.worldBorder() == null
						? Messages.english("messages.world_info_formatter.49b95b79d2")
						: Messages.english("messages.world_info_formatter.a25d6a491b", world.worldBorder().centerX(),
								world.worldBorder().centerZ(), world.worldBorder().size())));
		// Groups are sorted, so the unordered set never changes the output between runs.
		lines.add(Messages.english("messages.world_info_formatter.b0ecd86f7b",
				listOrNone(world.worldGroups().stream().sorted().toList())));
		lines.add(Messages.english("messages.world_info_formatter.46299337fb", world.management()));
		lines.add(Messages.english("messages.world_info_formatter.39660081c6", world.ownerNamespace()));
		lines.add(Messages.english("messages.world_info_formatter.2fc171f9e2", textOrNone(world.environment())));
		lines.add(Messages.english("messages.world_info_formatter.ab8e11d47f", world.dimensionType()));
		lines.add(Messages.english("messages.world_info_formatter.75fcc2e6d2"));
		// This line appears only when fallback generation was detected, and its wording depends on
		// whether that worldgen was accepted.
		if (world.worldgen().usesFallback())
			lines.add(world.worldgen().accepted()
					? Messages.english("messages.world_info_formatter.ceaa9117a8")
					: Messages.english("messages.world_info_formatter.a53d3394c1"));
		// Acceptance compares the fingerprint of the detected facts with the stored
		// accepted_worldgen value; see WorldgenDescriptor.accepted.
		lines.add(Messages.english("messages.world_info_formatter.cc8ddb26a4", world.worldgen().accepted()
				? Messages.english("messages.world_info_formatter.2959bb1215")
				: Messages.english("messages.world_info_formatter.cd5b158f21")));
		lines.add(Messages.english("messages.world_info_formatter.3d6aa15eff", world.worldgen().source()));
		lines.add(Messages.english("messages.world_info_formatter.ad12637c9b", world.worldgen().generator()));
		lines.add(Messages.english("messages.world_info_formatter.7cffa16a77",
				textOrNone(world.worldgen().settingsKey())));
		lines.add(Messages.english("messages.world_info_formatter.2c7e777b22"));
		// An empty property map gets one placeholder line instead of leaving the block empty.
		if (world.worldgen().properties().isEmpty()) {
			lines.add(Messages.english("messages.world_info_formatter.2a3923da4b"));
		} else {
			// Properties are sorted by key, so the map's insertion order doesn't affect the
			// report.
			world.worldgen().properties().entrySet().stream().sorted(Map.Entry.comparingByKey())
					.forEach(entry -> {
						// The three worldgen bookkeeping keys are summarized by fixed messages
						// instead of printing their nested raw values.
						if (entry.getKey().equals("detected_worldgen"))
							lines.add(Messages.english("messages.world_info_formatter.47694277e1"));
						else if (entry.getKey().equals("configured_worldgen"))
							lines.add(Messages.english("messages.world_info_formatter.fcafd05074"));
						else if (entry.getKey().equals("accepted_worldgen"))
							lines.add(Messages.english("messages.world_info_formatter.504d986868"));
						else if (entry.getKey().equals("source_candidates")
								&& entry.getValue() instanceof List<?> candidates) {
							for (Object entryValue : candidates)
								if (entryValue instanceof Map<?, ?> candidate)
									lines.add(Messages.english("messages.world_info_formatter.60dd8388c7",
											candidate.get("key"), candidate.get("description")));
						}
						else
							lines.add("    " + entry.getKey() + ": " + entry.getValue());
					});
		}
		lines.add(Messages.english("messages.world_info_formatter.45e26639dd"));
		lines.add(Messages.english("messages.world_info_formatter.c02631ef29", world.loadPolicy().mode()));
		// A null timeout gets the shared none message; otherwise whole seconds are shown, e.g.
		// 90.5 s becomes 90.
		lines.add(Messages.english("messages.world_info_formatter.db7e8fe631",
				world.loadPolicy().idleTimeout() == null
						? Messages.english("messages.world_info_formatter.946d517eef")
						: Messages.english("messages.world_info_formatter.dae58fb2bf",
								world.loadPolicy().idleTimeout().toSeconds())));
		// An empty trigger list also shows the shared none message.
		lines.add(Messages.english("messages.world_info_formatter.5f43cb041d",
				listOrNone(world.loadPolicy().triggers())));
		lines.add(Messages.english("messages.world_info_formatter.7e0af84ea7",
				world.loadPolicy().saveBeforeUnload()));
		lines.add(Messages.english("messages.world_info_formatter.5886b649e7"));
		// No links gives one placeholder line.
		if (world.links().isEmpty()) {
			lines.add(Messages.english("messages.world_info_formatter.c5a2563ab0"));
		} else {
			// Links are sorted by name, and each target id is resolved through the catalog.
			world.links().entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey))
					.forEach(link -> lines.add("  " + link.getKey() + ": "
							+ describeTarget(catalog, link.getValue())));
		}
		// Reasons are joined in the set's iteration order, which, unlike groups, is not sorted and
		// may differ between runs.
		lines.add(Messages.english("messages.world_info_formatter.9ac448ff77", world.quarantined()
				? Messages.english("messages.world_info_formatter.84aff8ee6a",
						String.join(", ", world.quarantineReasons()))
				: Messages.english("messages.world_info_formatter.cd5b158f21")));
		// State and counters come from the snapshot passed in, not from the catalog entry.
		lines.add(Messages.english("messages.world_info_formatter.0aa96e156d", lifecycle.state()));
		lines.add(Messages.english("messages.world_info_formatter.a336bd2365", lifecycle.players(),
				lifecycle.pendingTeleports(), lifecycle.activeReferences()));
		// lastError is shown only when it holds non-blank text.
		if (lifecycle.lastError() != null && !lifecycle.lastError().isBlank())
			lines.add(Messages.english("messages.world_info_formatter.86c4e1ddd4", lifecycle.lastError()));
		// Returned as an immutable copy.
		return List.copyOf(lines);
	}

	/**
	 * A null id gives the shared none message; an id missing from the catalog still prints through
	 * a fallback message carrying the raw id.
	 */
	private static String describeTarget(WorldCatalog catalog, Integer targetId) {
		if (targetId == null)
			return Messages.english("messages.world_info_formatter.946d517eef");
		// A known target is named by display name, id and dimension key.
		return catalog.find(targetId)
				.map(target -> Messages.english("messages.world_info_formatter.94a8e5c5e0",
						target.displayName(), target.id(), target.dimensionKey()))
				.orElse(Messages.english("messages.world_info_formatter.be2062c89d", targetId));
	}

	/**
	 * An empty list gives the shared none message; otherwise elements are joined by comma and
	 * space, e.g. [a, b] gives "a, b".
	 */
	private static String listOrNone(List<?> values) {
		return values.isEmpty()
				? Messages.english("messages.world_info_formatter.946d517eef")
				: String.join(", ", values.stream().map(String::valueOf).toList());
	}

	/**
	 * Null and blank strings both count as absent.
	 */
	private static String textOrNone(String value) {
		return value == null || value.isBlank()
				? Messages.english("messages.world_info_formatter.946d517eef")
				: value;
	}
}
