/*
 * Decides whether a player may enter a catalog world and reports the answer as a success or
 * ACCESS_DENIED result instead of throwing. Public worlds and the overworld dimension are let
 * through directly. Every other world is passed to a replaceable permission checker held in an
 * AtomicReference, which denies everyone until setChecker installs a real checker.
 */
package pl.mc.hazam.multiworldmanager.modules.access;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import pl.mc.hazam.multiworldmanager.api.access.WorldEntryContext;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPermissionChecker;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldEntryService {

    /**
     * With this default checker, only public worlds and the overworld can be entered until
     * setChecker is called.
     */
    private final AtomicReference<WorldEntryPermissionChecker> checker =
            new AtomicReference<>(context -> false);

    public void setChecker(WorldEntryPermissionChecker replacement) {
        // A null checker is refused here, so check can call the current checker without a null
        // test.
        checker.set(Objects.requireNonNull(replacement));
    }

    public WorldOperationResult check(UUID player, WorldCatalogEntry entry, String trigger) {
        // A missing player is denied before the entry's access settings are read; entry itself
        // must not be null, because entry.id() is used.
        if (player == null) {
            return WorldOperationResult.rejected(WorldOperationCode.ACCESS_DENIED,
                    entry.id(), Messages.english("messages.world_entry_service.76f749b77d"));
        }
        // dimensionKey must not be null, because equals is called on it.
        if (entry.access().publicAccess() || entry.dimensionKey().equals("minecraft:overworld")) {
            return WorldOperationResult.success(entry.id(),
                    Messages.english("messages.world_entry_service.37ac4bf359"));
        }
        String permission = entry.access().permission();
        WorldEntryContext context = new WorldEntryContext(player, entry.id(), entry.dimensionKey(),
                permission, trigger);
        // A checker that throws Exception ends in a denial that carries the exception message, so
        // checker failures never let a player in and are not thrown on to the caller.
        try {
            return checker.get().mayEnter(context)
                    ? WorldOperationResult.success(entry.id(),
                            Messages.english("messages.world_entry_service.90604b4cb1"))
                    : WorldOperationResult.rejected(WorldOperationCode.ACCESS_DENIED,
                            entry.id(), Messages.english("messages.world_entry_service.77423b5783", permission));
        } catch (Exception exception) {
            return WorldOperationResult.rejected(WorldOperationCode.ACCESS_DENIED,
                    entry.id(), Messages.english("messages.world_entry_service.ab607f5171", exception.getMessage()));
        }
    }
}
