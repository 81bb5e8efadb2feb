/*
 * Describes how a world's terrain is generated. Its free-form property map also carries the
 * detection and approval bookkeeping that the methods below read.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record WorldgenDescriptor(
		String source,
		String generator,
		String settingsKey,
		Map<String, Object> properties
) {
	public WorldgenDescriptor {
		properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
	}

	/**
	 * True only when metadata_status is AVAILABLE and the detected_worldgen map has fallback_used
	 * set to Boolean TRUE.
	 */
	public boolean usesFallback() {
		return "AVAILABLE".equals(properties.get("metadata_status")) && properties.get("detected_worldgen") instanceof Map<?, ?> facts
				&& Boolean.TRUE.equals(facts.get("fallback_used"));
	}

	public boolean accepted() {
		if ("AVAILABLE".equals(properties.get("metadata_status")) && properties.get("detected_worldgen") instanceof Map<?, ?> facts) {
			// Accepted means the fingerprint of the detected facts equals the stored
			// accepted_worldgen value; a null fingerprint never matches.
			String fingerprint = WorldgenApproval.fingerprint(facts);
			return fingerprint != null && fingerprint.equals(properties.get("accepted_worldgen"));
		}
		return false;
	}

	/**
	 * Approval is needed when the worldgen is not accepted and either fallback was used or a
	 * configured_worldgen entry exists.
	 */
	public boolean requiresApproval() {
		return !accepted() && (usesFallback() || properties.containsKey("configured_worldgen"));
	}
}
