/*
 * Models whether one generated feature is enabled, along with optional placement overrides, and
 * converts between the record and a plain map document. The constructor substitutes NATIVE
 * settings for null and bounds attempts to 0..128 and rarity to 1..1,000,000. fromDocument accepts
 * a bare boolean or a map holding a boolean "enabled". It strips this rule's own keys and hands
 * the rest to ObjectGenerationSettings.fromDocument. document() reverses this and leaves out unset
 * overrides.
 */
package pl.mc.hazam.multiworldmanager.api.generator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Enablement and placement overrides for a generated feature. */
public record FeatureGenerationRule(
	boolean enabled,
	ObjectGenerationSettings settings,
	Integer attemptsPerChunk,
	Integer rarity
) {

	public static final int MAX_ATTEMPTS = 128;
	public static final int MAX_RARITY = 1_000_000;
	/**
	 * Every key a map form of this rule may hold: the shared placement keys plus enabled,
	 * attempts_per_chunk and rarity.
	 */
	public static final Set<String> FIELDS = Stream
		.concat(ObjectGenerationSettings.FIELDS.stream(), Stream.of("enabled", "attempts_per_chunk", "rarity"))
		.collect(Collectors.toUnmodifiableSet());

	public FeatureGenerationRule {
		// Replacing null here means customPlacement() and document() can call settings without a
		// null check.
		settings = settings == null ? ObjectGenerationSettings.NATIVE : settings;
		// Zero attempts is accepted, whereas rarity starts at 1.
		if (attemptsPerChunk != null && (attemptsPerChunk < 0 || attemptsPerChunk > MAX_ATTEMPTS)) {
			throw new IllegalArgumentException(Messages.english("messages.feature_generation_rule.7d753c29e7"));
		}
		if (rarity != null && (rarity < 1 || rarity > MAX_RARITY)) {
			throw new IllegalArgumentException(Messages.english("messages.feature_generation_rule.28248ca5b1"));
		}
	}

	/**
	 * Being enabled alone does not count; only shared placement changes, attempts or rarity make
	 * this true.
	 */
	public boolean customPlacement() {
		return settings.changesPlacement() || attemptsPerChunk != null || rarity != null;
	}

	public Map<String, Object> document() {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>(settings.document());
		result.put("enabled", enabled);
		if (attemptsPerChunk != null) {
			result.put("attempts_per_chunk", attemptsPerChunk);
		}
		if (rarity != null) {
			result.put("rarity", rarity);
		}
		return Map.copyOf(result);
	}

	/**
	 * For example, true gives an enabled rule with NATIVE settings, and {"enabled": false,
	 * "rarity": 4} gives a disabled rule with rarity 4. A map without a boolean "enabled" falls
	 * through to the exception.
	 */
	public static FeatureGenerationRule fromDocument(final Object value) {
		if (value instanceof Boolean enabled) {
			return new FeatureGenerationRule(enabled, null, null, null);
		}
		if (value instanceof Map<?, ?> map && map.get("enabled") instanceof Boolean enabled) {
			// The rule's own keys are removed first because ObjectGenerationSettings.fromDocument
			// rejects any key outside its FIELDS; attempts and rarity are still read from the
			// original map.
			LinkedHashMap<Object, Object> common = new LinkedHashMap<>(map);
			common.remove("enabled");
			common.remove("attempts_per_chunk");
			common.remove("rarity");
			return new FeatureGenerationRule(
				enabled,
				ObjectGenerationSettings.fromDocument(common),
				ObjectGenerationSettings.integer(map, "attempts_per_chunk"),
				ObjectGenerationSettings.integer(map, "rarity")
			);
		}
		throw new IllegalArgumentException(Messages.english("messages.feature_generation_rule.e7d744b3e8"));
	}
}
