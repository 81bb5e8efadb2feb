/*
 * Result of inspecting a world's generation: a status, a message, the source dimension, the
 * detected facts and candidate choices.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record WorldgenInspection(
		Status status,
		String message,
		String sourceDimensionKey,
		Map<String, Object> detected,
		List<Candidate> candidates
) {
	public enum Status {AVAILABLE, UNAVAILABLE}

	public record Candidate(String key, String description) {
	}

	public WorldgenInspection {
		// Maps and lists are copied so the inspection can't change afterwards; null candidate
		// elements are rejected.
		detected = Collections.unmodifiableMap(new LinkedHashMap<>(detected));
		candidates = List.copyOf(candidates);
	}

	/**
	 * An unavailable result carries only its message, with a null source and empty facts and
	 * candidates.
	 */
	public static WorldgenInspection unavailable(String message) {
		return new WorldgenInspection(Status.UNAVAILABLE, message, null, Map.of(), List.of());
	}
}
