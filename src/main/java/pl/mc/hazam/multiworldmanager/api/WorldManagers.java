/*
 * Keeps the attached WorldManagerApi in one static atomic slot: attach claims the empty slot,
 * current reads it, and detach empties it again.
 */
package pl.mc.hazam.multiworldmanager.api;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * Punkt dostępu do bieżącego API; naraz może być dołączony tylko jeden manager.
 */
public final class WorldManagers {
  private static final AtomicReference<WorldManagerApi> CURRENT = new AtomicReference<>();

  private WorldManagers() {}

  public static Optional<WorldManagerApi> current() { return Optional.ofNullable(CURRENT.get()); }

  public static void attach(WorldManagerApi manager) {
    // Compare-and-set from null makes a second attach throw instead of replacing the attached
    // manager.
    if (!CURRENT.compareAndSet(null, manager)) {
      throw new IllegalStateException(Messages.english("messages.world_managers.4b4124af27"));
    }
  }

  /**
   * Clears only when the given instance is the attached one (identity comparison); otherwise
   * nothing happens.
   */
  public static void detach(WorldManagerApi manager) { CURRENT.compareAndSet(manager, null); }
}
