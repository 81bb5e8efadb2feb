/*
 * Builds warning lines for a world whose generation still needs attention. Accepted worldgen
 * yields no notices at all.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.ArrayList;
import java.util.List;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldgenNoticeFormatter {
	private WorldgenNoticeFormatter() {
	}

	public static List<String> notices(WorldCatalogEntry world) {
		if (world.worldgen().accepted())
			return List.of();
		ArrayList<String> notices = new ArrayList<>();
		// A non-blank dimension_type_notice property comes first, whatever the fallback state.
		if (world.worldgen().properties().get("dimension_type_notice") instanceof String notice && !notice.isBlank())
			notices.add(Messages.english(
					"messages.worldgen_notice_formatter.95a789b033", world.displayName(), notice));
		// Fallback adds three lines naming the world, its dimension type and generator, in place
		// of the plain approval notice. The else branch therefore covers only a
		// configured_worldgen entry without fallback.
		if (world.worldgen().usesFallback()) {
			notices.add(Messages.english(
					"messages.worldgen_notice_formatter.2e17624a0b", world.displayName()));
			notices.add(Messages.english(
					"messages.worldgen_notice_formatter.5bbe56e3aa",
					world.dimensionType(), world.worldgen().generator()));
			notices.add(Messages.english(
					"messages.worldgen_notice_formatter.7ed8a29252"));
		} else if (world.worldgen().requiresApproval())
			notices.add(Messages.english(
					"messages.worldgen_notice_formatter.da6ebfd4a2", world.displayName()));
		// Immutable, and empty when no condition applies.
		return List.copyOf(notices);
	}
}
