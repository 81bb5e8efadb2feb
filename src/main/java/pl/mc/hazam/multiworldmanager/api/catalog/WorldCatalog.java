/*
 * Immutable lookup of world entries by numeric id and by dimension key, built once from an
 * id-keyed map.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class WorldCatalog {
	private final Map<Integer, WorldCatalogEntry> entries;
	private final Map<String, WorldCatalogEntry> dimensions;

	public WorldCatalog(Map<Integer, WorldCatalogEntry> entries) {
		this.entries = Map.copyOf(entries);
		HashMap<String, WorldCatalogEntry> index = new HashMap<>();
		// The index is built from the caller's map; if two entries share a dimension key, the one
		// iterated last replaces the earlier one.
		entries.values().forEach(world -> index.put(world.dimensionKey(), world));
		dimensions = Map.copyOf(index);
	}

	public Optional<WorldCatalogEntry> findDimension(String key) {
		return Optional.ofNullable(dimensions.get(key));
	}

	public Optional<WorldCatalogEntry> find(int id) {
		return Optional.ofNullable(entries.get(id));
	}

	public List<WorldCatalogEntry> entries() {
		// The list is sorted by id on each call, so listings and first-match searches always see
		// the same order.
		return entries.values().stream().sorted(Comparator.comparing(WorldCatalogEntry::id)).toList();
	}

	public int size() {
		return entries.size();
	}
}
