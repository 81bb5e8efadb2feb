/*
 * Holds coordinates for a forced teleport. It rejects non-finite values and any X or Z more than
 * 30,000,000 from the origin.
 */
package pl.mc.hazam.multiworldmanager.api.access;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public record ForcedTeleportTarget(double x, double y, double z) {
	public ForcedTeleportTarget {
		// Y is only checked for being finite here; its bounds depend on the world, so withinHeight
		// tests them.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Math.abs(x) > 30_000_000D
				|| Math.abs(z) > 30_000_000D)
			throw new IllegalArgumentException(Messages.english("messages.forced_teleport_target.63f974240b"));
	}

	/**
	 * The whole body must fit, e.g. y=318 with height 1.8 fails for maxY 319 because 319.8 > 319.
	 */
	public boolean withinHeight(int minY, int maxY, double playerHeight) {
		return y >= minY && y + playerHeight <= maxY;
	}
}
