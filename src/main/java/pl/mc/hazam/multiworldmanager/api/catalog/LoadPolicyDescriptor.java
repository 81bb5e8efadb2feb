/*
 * Holds a world's load mode, idle timeout, trigger names and save-before-unload flag, with the
 * triggers held as an immutable copy.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.time.Duration;
import java.util.List;

public record LoadPolicyDescriptor(
		String mode,
		Duration idleTimeout,
		List<String> triggers,
		boolean saveBeforeUnload
) {
	public LoadPolicyDescriptor {
		triggers = List.copyOf(triggers);
	}
}
