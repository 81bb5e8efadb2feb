/*
 * Validates a structure frequency override in one of two layouts: random spread (spacing,
 * separation) or concentric rings (distance, spread, count), each with an optional probability.
 * Every field is nullable, and null leaves that value unset. The constructor checks each range,
 * that spacing exceeds separation, that the layouts are not mixed, and that probability is finite.
 * document() and fromDocument convert to and from a map of the set fields.
 */
package pl.mc.hazam.multiworldmanager.api.generator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Exact random-spread or concentric-ring frequency override. */
public record StructureFrequency(
	Integer spacing,
	Integer separation,
	Integer distance,
	Integer spread,
	Integer count,
	Float probability
) {

	/**
	 * Inclusive upper bounds checked by range(); the lower bounds are 1 for spacing, spread and
	 * count and 0 for separation and distance.
	 */
	public static final int MAX_SPACING = 4096;
	public static final int MAX_SEPARATION = 4095;
	public static final int MAX_DISTANCE = 1023;
	public static final int MAX_SPREAD = 1023;
	public static final int MAX_COUNT = 4095;
	public static final Set<String> FIELDS =
		Set.of("spacing", "separation", "distance", "spread", "count", "probability");

	public StructureFrequency {
		range(spacing, 1, MAX_SPACING, "spacing");
		range(separation, 0, MAX_SEPARATION, "separation");
		range(distance, 0, MAX_DISTANCE, "distance");
		range(spread, 1, MAX_SPREAD, "spread");
		range(count, 1, MAX_COUNT, "count");
		// Checked only when both values are present. Spacing 8 with separation 7 passes, while 8
		// with 8 fails.
		if (spacing != null && separation != null && spacing <= separation) {
			throw new IllegalArgumentException(Messages.english("messages.structure_frequency.3709e7873f"));
		}
		// Random-spread and concentric-ring fields cannot be mixed
		if (
			(spacing != null || separation != null)
				&& (distance != null || spread != null || count != null)
		) {
			throw new IllegalArgumentException(Messages.english("messages.structure_frequency.6f4a56ae08"));
		}
		// isFinite must be tested first because every comparison with NaN is false, so NaN would
		// otherwise pass the range test.
		if (
			probability != null
				&& (!Float.isFinite(probability) || probability < 0 || probability > 1)
		) {
			throw new IllegalArgumentException(Messages.english("messages.structure_frequency.78a9c48a10"));
		}
	}

	private static void range(
		final Integer value,
		final int min,
		final int max,
		final String key
	) {
		// A null value means the field is unset and skips the check.
		if (value != null && (value < min || value > max)) {
			throw new IllegalArgumentException(Messages.english("messages.structure_frequency.9f0e042ea0", key, min, max));
		}
	}

	public Map<String, Object> document() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		if (spacing != null) {
			values.put("spacing", spacing);
		}
		if (separation != null) {
			values.put("separation", separation);
		}
		if (distance != null) {
			values.put("distance", distance);
		}
		if (spread != null) {
			values.put("spread", spread);
		}
		if (count != null) {
			values.put("count", count);
		}
		if (probability != null) {
			values.put("probability", probability);
		}
		return Map.copyOf(values);
	}

	/**
	 * An empty map is rejected, so at least one field must be present; for example,
	 * {"probability": 0.5} alone is accepted.
	 */
	public static StructureFrequency fromDocument(final Object value) {
		if (
			!(value instanceof Map<?, ?> map)
				|| map.isEmpty()
				|| map.keySet().stream().anyMatch(key -> !FIELDS.contains(key))
		) {
			throw new IllegalArgumentException(Messages.english("messages.structure_frequency.24660b4938"));
		}
		Float probability = null;
		if (map.containsKey("probability")) {
			if (!(map.get("probability") instanceof Number number)) {
				throw new IllegalArgumentException(Messages.english("messages.structure_frequency.6c2f0135af"));
			}
			// floatValue narrows the number. For example, 1e40 becomes infinity, which the
			// constructor then rejects as not finite.
			probability = number.floatValue();
		}
		// Through integer(), a fractional value such as spacing 2.5 is rejected rather than
		// truncated.
		return new StructureFrequency(
			ObjectGenerationSettings.integer(map, "spacing"),
			ObjectGenerationSettings.integer(map, "separation"),
			ObjectGenerationSettings.integer(map, "distance"),
			ObjectGenerationSettings.integer(map, "spread"),
			ObjectGenerationSettings.integer(map, "count"),
			probability
		);
	}
}
