/*
 * Per-structure overrides that flatten the shared placement settings into the record's own
 * components, adding an optional minecraft: placement id, a height mode and a frequency. The
 * constructor delegates the shared checks to ObjectGenerationSettings and keeps its normalized
 * lists. settings() rebuilds that object on demand, and document() merges its map with this rule's
 * own keys. fromDocument splits an incoming map the same way in reverse.
 */
package pl.mc.hazam.multiworldmanager.api.generator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Placement overrides for one natural structure feature. */
public record StructureGenerationRule(
	List<String> biomes,
	String placement,
	String height,
	boolean allBiomes,
	Integer minY,
	Integer maxY,
	List<String> mobs,
	StructureFrequency frequency
) {

	/**
	 * The full key set that fromDocument allows; any other key is rejected before parsing.
	 */
	public static final Set<String> FIELDS = Stream
		.concat(ObjectGenerationSettings.FIELDS.stream(), Stream.of("placement", "height", "frequency"))
		.collect(Collectors.toUnmodifiableSet());

	public StructureGenerationRule(
		final List<String> biomes,
		final String placement,
		final String height
	) {
		// The short form leaves all-biomes off, sets no Y range, mobs or frequency, and lets the
		// null height become "native".
		this(biomes, placement, height, false, null, null, List.of(), null);
	}

	public StructureGenerationRule {
		// Building the settings runs all of its checks (id rules, biome exclusivity, Y pairing),
		// and its copies replace biomes and mobs so neither is ever null.
		ObjectGenerationSettings settings = new ObjectGenerationSettings(biomes, allBiomes, minY, maxY, mobs);
		biomes = settings.biomes();
		mobs = settings.mobs();
		if (placement != null && !vanilla(placement)) {
			throw new IllegalArgumentException(Messages.english("messages.structure_generation_rule.6d4d16e5d4"));
		}
		// A null height defaults to "native"; any value other than "native" or "surface" is then
		// rejected.
		height = height == null ? "native" : height;
		if (!Set.of("native", "surface").contains(height)) {
			throw new IllegalArgumentException(Messages.english("messages.structure_generation_rule.ec02b28967"));
		}
		// A Y range is allowed only with native height. For example, height "surface" with a range
		// of 0..64 fails.
		if (minY != null && !height.equals("native")) {
			throw new IllegalArgumentException(Messages.english("messages.structure_generation_rule.4d766e9090"));
		}
	}

	public ObjectGenerationSettings settings() {
		// A new instance is made on each call, which reruns validation on values that already
		// passed.
		return new ObjectGenerationSettings(biomes, allBiomes, minY, maxY, mobs);
	}

	public boolean relocates() {
		// Biome, Y and mob overrides alone do not count; only a placement id or a frequency does.
		return placement != null || frequency != null;
	}

	private static boolean vanilla(final String id) {
		return id != null && id.matches("minecraft:[a-z0-9_./-]+");
	}

	public Map<String, Object> document() {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.putAll(settings().document());
		if (placement != null) {
			result.put("placement", placement);
		}
		// Height is always written, even when it is "native", unlike the optional keys.
		result.put("height", height);
		if (frequency != null) {
			result.put("frequency", frequency.document());
		}
		return Map.copyOf(result);
	}

	public static StructureGenerationRule fromDocument(final Object value) {
		if (
			!(value instanceof Map<?, ?> map)
				|| map.keySet().stream().anyMatch(key -> !FIELDS.contains(key))
		) {
			throw new IllegalArgumentException(Messages.english("messages.structure_generation_rule.5a0d1fc8f6"));
		}
		// Only this rule's own keys are removed, so ObjectGenerationSettings.fromDocument checks
		// the remaining subset against its own FIELDS.
		LinkedHashMap<Object, Object> common = new LinkedHashMap<>(map);
		common.remove("placement");
		common.remove("height");
		common.remove("frequency");
		ObjectGenerationSettings settings = ObjectGenerationSettings.fromDocument(common);
		// A "frequency" key whose value is not a non-empty map of known keys, including a null
		// value, makes StructureFrequency.fromDocument throw.
		return new StructureGenerationRule(
			settings.biomes(),
			text(map, "placement"),
			text(map, "height"),
			settings.allBiomes(),
			settings.minY(),
			settings.maxY(),
			settings.mobs(),
			map.containsKey("frequency") ? StructureFrequency.fromDocument(map.get("frequency")) : null
		);
	}

	private static String text(final Map<?, ?> map, final String key) {
		if (!map.containsKey(key)) {
			return null;
		}
		// A key that is present with a null or non-string value fails, unlike an absent key, which
		// gives null.
		if (!(map.get(key) instanceof String text)) {
			throw new IllegalArgumentException(Messages.english("messages.structure_generation_rule.93f9644364", key));
		}
		return text;
	}
}
