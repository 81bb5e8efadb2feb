/*
 * Resolves a typed world reference against a catalog by trying tiers in order: technical name
 * ignoring case, exact display name, display name ignoring case, numeric id, then dimension key.
 * The first tier with any match decides, and several matches in a tier give an ambiguous result
 * rather than a pick. A separate method lists dimension keys that start with a typed prefix.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WorldReferenceResolver {
	public WorldResolution resolve(WorldCatalog catalog, String argument) {
		// Null, empty or whitespace-only input is reported as not found without searching.
		String value = argument == null ? "" : argument.trim();
		if (value.isEmpty())
			return WorldResolution.notFound();

		// Candidates stay in id order because catalog.entries() is already sorted.
		List<WorldCatalogEntry> technical = catalog.entries().stream()
				.filter(world -> world.technicalName().equalsIgnoreCase(value))
				.toList();
		if (technical.size() == 1)
			return WorldResolution.found(technical.getFirst());
		if (technical.size() > 1)
			return WorldResolution.ambiguous(technical);

		// The case-sensitive match ranks above the insensitive one, so typing Lobby finds Lobby
		// alone even when lobby also exists.
		List<WorldCatalogEntry> exact = catalog.entries().stream()
				.filter(world -> world.displayName().equals(value))
				.sorted(Comparator.comparingInt(WorldCatalogEntry::id))
				.toList();
		if (exact.size() == 1)
			return WorldResolution.found(exact.getFirst());
		if (exact.size() > 1)
			return WorldResolution.ambiguous(exact);

		List<WorldCatalogEntry> insensitive = catalog.entries().stream()
				.filter(world -> world.displayName().equalsIgnoreCase(value))
				.sorted(Comparator.comparingInt(WorldCatalogEntry::id))
				.toList();
		if (insensitive.size() == 1)
			return WorldResolution.found(insensitive.getFirst());
		if (insensitive.size() > 1)
			return WorldResolution.ambiguous(insensitive);

		// A number that matches no id falls through to the dimension key check, e.g. 7 with no
		// world 7 still tries the key 7.
		try {
			int id = Integer.parseInt(value);
			WorldCatalogEntry byId = catalog.find(id).orElse(null);
			if (byId != null)
				return WorldResolution.found(byId);
		} catch (NumberFormatException ignored) {
			// The argument is not a world identifier.
		}

		// The last tier is an exact, case-sensitive key match, and the lowest id wins if several
		// entries match.
		return catalog.entries().stream()
				.filter(world -> world.dimensionKey().equals(value))
				.findFirst()
				.map(WorldResolution::found)
				.orElseGet(WorldResolution::notFound);
	}

	public List<String> suggestions(WorldCatalog catalog, String remaining) {
		// Matching uses the lowercased key as a case-insensitive prefix; a null or blank prefix
		// matches every key.
		String prefix = remaining == null ? "" : remaining.trim().toLowerCase(Locale.ROOT);
		Map<String, String> unique = new LinkedHashMap<>();
		catalog.entries().stream()
				.map(WorldCatalogEntry::dimensionKey)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
				.forEach(name -> unique.putIfAbsent(name.toLowerCase(Locale.ROOT), name));
		return List.copyOf(unique.values());
	}
}
