/*
 * Couples an entry outcome with a world-use reservation, so try-with-resources releases the
 * reservation when done.
 */
package pl.mc.hazam.multiworldmanager.api.access;

import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;

public record WorldEntryPreparation(WorldOperationResult result, WorldUseToken reservation)
		implements AutoCloseable {
	/**
	 * A rejected entry reserves nothing, so closing it runs a no-op token.
	 */
	public static WorldEntryPreparation rejected(WorldOperationResult result) {
		return new WorldEntryPreparation(result, () -> {
		});
	}

	@Override
	public void close() {
		reservation.close();
	}
}
