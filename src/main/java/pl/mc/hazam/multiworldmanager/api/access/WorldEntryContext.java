/*
 * Bundles the player, target world, permission node and trigger handed to a
 * WorldEntryPermissionChecker.
 */
package pl.mc.hazam.multiworldmanager.api.access;

import java.util.UUID;

public record WorldEntryContext(
		UUID playerId,
		int worldId,
		String dimensionKey,
		String permission,
		String trigger
) {
}
