/*
 * Outcome of resolving a world reference: exactly one world, nothing, or several candidates to
 * choose from.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.List;

public record WorldResolution(Status status, WorldCatalogEntry world, List<WorldCatalogEntry> candidates) {
	public enum Status {
		FOUND,
		NOT_FOUND,
		AMBIGUOUS
	}

	public WorldResolution {
		// Stored as an immutable copy; a null list or a null element fails.
		candidates = List.copyOf(candidates);
	}

	public static WorldResolution found(WorldCatalogEntry world) {
		// A found result also lists its world as the only candidate, while world is null for the
		// other two statuses.
		return new WorldResolution(Status.FOUND, world, List.of(world));
	}

	public static WorldResolution notFound() {
		return new WorldResolution(Status.NOT_FOUND, null, List.of());
	}

	public static WorldResolution ambiguous(List<WorldCatalogEntry> candidates) {
		return new WorldResolution(Status.AMBIGUOUS, null, candidates);
	}
}
