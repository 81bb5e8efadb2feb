/*
 * Pairs a public-access flag with a world's entry permission node, which is validated on
 * construction.
 */
package pl.mc.hazam.multiworldmanager.api.access;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public record WorldAccessConfiguration(boolean publicAccess, String permission) {
	public WorldAccessConfiguration {
		// The node must be hworld.world.enter. followed by 1 to 128 lowercase letters, digits or _
		// . : / - characters; null is rejected.
		if (permission == null || !permission.matches("hworld\\.world\\.enter\\.[a-z0-9_.:/-]{1,128}"))
			throw new IllegalArgumentException(
					Messages.english("messages.world_access_configuration.7a3f13dd51"));
	}

	/**
	 * Only minecraft:overworld is public by default. For example, example:sky/islands gives
	 * hworld.world.enter.sky.islands, and a key without a colon is used whole.
	 */
	public static WorldAccessConfiguration defaults(String dimensionKey) {
		return new WorldAccessConfiguration(dimensionKey.equals("minecraft:overworld"),
				"hworld.world.enter." + dimensionKey.substring(dimensionKey.indexOf(':') + 1).replace('/', '.'));
	}
}
