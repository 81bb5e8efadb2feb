/*
 * Splits a teleport argument into a world reference and a force flag.
 */
package pl.mc.hazam.multiworldmanager.api.access;

import java.util.function.Predicate;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public record WorldTeleportRequest(String reference, boolean force) {
	public static WorldTeleportRequest parse(String input, Predicate<String> matchesWorld) {
		String reference = input.strip();
		// The suffix counts as a force marker only when matchesWorld rejects the whole stripped
		// input. In that case the last six characters and any trailing spaces are dropped.
		if (reference.endsWith(Messages.english("messages.world_teleport_request.9f23582d7d"))
				&& !matchesWorld.test(reference))
			return new WorldTeleportRequest(reference.substring(0, reference.length() - 6).stripTrailing(), true);
		return new WorldTeleportRequest(reference, false);
	}
}
