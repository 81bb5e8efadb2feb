/*
 * Holds the shared placement overrides: a biome list or an all-biomes flag, an inclusive Y range
 * and a mob list, all restricted to minecraft: identifiers. The constructor normalizes the lists
 * and validates every field. document() writes only the values that are set, and fromDocument
 * parses such a map back. The public integer helper is also used by the feature, structure and
 * frequency rules to read whole numbers.
 */
package pl.mc.hazam.multiworldmanager.api.generator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Strict placement overrides limited to vanilla identifiers. */
public record ObjectGenerationSettings(
	List<String> biomes,
	boolean allBiomes,
	Integer minY,
	Integer maxY,
	List<String> mobs
) {

	public static final int MIN_Y = -2032;
	public static final int MAX_Y = 2031;
	public static final int MAX_IDS = 256;
	public static final Set<String> FIELDS = Set.of("biomes", "min_y", "max_y", "mobs");
	/**
	 * Carries no overrides, so changesPlacement() is false and document() is empty.
	 */
	public static final ObjectGenerationSettings NATIVE = new ObjectGenerationSettings(List.of(), false, null, null, List.of());

	public ObjectGenerationSettings {
		// ids turns null into an empty immutable list, so biomes and mobs are never null after
		// construction.
		biomes = ids(biomes, "biomes");
		mobs = ids(mobs, "mobs");
		if (allBiomes && !biomes.isEmpty()) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.5d8d13d0f0"));
		}
		// The bounds must be given together. Equal values pass, so 10..10 is valid, while 10..5
		// fails.
		if ((minY == null) != (maxY == null)
			|| minY != null && (minY < MIN_Y || maxY > MAX_Y || minY > maxY)) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.561bf63e64"));
		}
	}

	private static List<String> ids(final List<String> input, final String field) {
		// List.copyOf throws NullPointerException on a null element, so that case fails before the
		// vanilla check.
		List<String> values = input == null ? List.of() : List.copyOf(input);
		// Rejects more than 256 ids, non-minecraft ids and duplicates. For example,
		// ["minecraft:plains", "minecraft:plains"] fails because the set size 1 differs from the
		// list size 2.
		if (
			values.size() > MAX_IDS
				|| values.stream().anyMatch(id -> !vanilla(id))
				|| new HashSet<>(values).size() != values.size()
		) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.c93c1c25fc", field));
		}
		return values;
	}

	public static boolean vanilla(final String id) {
		// The regex must match the whole string and needs at least one character after the colon,
		// so uppercase letters or a bare "minecraft:" are rejected.
		return id != null && id.matches("minecraft:[a-z0-9_./-]+");
	}

	public boolean changesPlacement() {
		// Mobs alone do not count as a placement change.
		return allBiomes || !biomes.isEmpty() || minY != null;
	}

	public Map<String, Object> document() {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		if (allBiomes) {
			// All-biomes is written as the string "all" rather than a list, which is the form
			// fromDocument recognizes.
			result.put("biomes", "all");
		} else if (!biomes.isEmpty()) {
			result.put("biomes", biomes);
		}
		if (minY != null) {
			result.put("min_y", minY);
			result.put("max_y", maxY);
		}
		if (!mobs.isEmpty()) {
			result.put("mobs", mobs);
		}
		return Map.copyOf(result);
	}

	public static ObjectGenerationSettings fromDocument(final Map<?, ?> map) {
		if (map.keySet().stream().anyMatch(key -> !FIELDS.contains(key))) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.db88ec93fa", FIELDS));
		}
		// Only the exact string "all" sets the flag; any other non-list biomes value fails inside
		// list().
		boolean all = "all".equals(map.get("biomes"));
		return new ObjectGenerationSettings(
			all
				? List.of()
				: list(map, "biomes"),
			all,
			integer(map, "min_y"),
			integer(map, "max_y"),
			list(map, "mobs")
		);
	}

	private static List<String> list(final Map<?, ?> map, final String key) {
		if (!map.containsKey(key)) {
			return List.of();
		}
		// An absent key yields an empty list, but a key that is present must hold a non-empty list
		// of strings.
		if (!(map.get(key) instanceof List<?> values)
			|| values.isEmpty()
			|| values.stream().anyMatch(value -> !(value instanceof String))) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.ba6246d0ce", key));
		}
		return values.stream().map(String.class::cast).toList();
	}

	public static Integer integer(final Map<?, ?> map, final String key) {
		if (!map.containsKey(key)) {
			return null;
		}
		if (!(map.get(key) instanceof Number number)) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.fd5ffeee7b", key));
		}
		try {
			// Going through BigDecimal accepts whole values of any Number type. For example, 64.0
			// gives 64, while 64.5 or values outside int range throw ArithmeticException, and NaN
			// throws NumberFormatException; both are reported as the same error.
			return new BigDecimal(number.toString()).intValueExact();
		} catch (final ArithmeticException | NumberFormatException invalid) {
			throw new IllegalArgumentException(Messages.english("messages.object_generation_settings.fd5ffeee7b", key));
		}
	}
}
