/*
 * Runs player teleports for the platform and reports each outcome as an asynchronous
 * WorldOperationResult. Implementations must supply teleport and fallback. Every other operation
 * has a default that rejects with UNSUPPORTED, fails, echoes a given result or does nothing, so a
 * platform adds a feature by overriding that method. commandTeleport and reactionTeleport choose
 * among teleport, teleportAt and teleportForced, based on a force flag and on whether an exact
 * target is given. unsupported() builds an instance whose teleport routes all end in a rejection.
 */
package pl.mc.hazam.multiworldmanager.modules.access;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;

public interface PlayerTeleportAdapter {

    /**
     * Plain teleport into a world, with a fallback location and a time limit; it is the route used
     * when no force flag and no exact target apply.
     */
    CompletionStage<WorldOperationResult> teleport(UUID playerId, int worldId, SafeLocation fallback, Duration timeout);

    /**
     * By default an exact-location request is answered at once with an UNSUPPORTED rejection for
     * the requested world, rather than falling back to a plain teleport.
     */
    default CompletionStage<WorldOperationResult> teleportAt(UUID playerId, int worldId, ForcedTeleportTarget target,
                                                             SafeLocation fallback, Duration timeout) {
        return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                WorldOperationCode.UNSUPPORTED, worldId, "Exact-location redirects are not supported by this platform"));
    }

    /**
     * By default the stage completes exceptionally, so any caller chaining on it reaches its
     * failure branch.
     */
    default CompletionStage<ForcedTeleportTarget> currentPosition(UUID playerId) {
        return CompletableFuture.failedFuture(new IllegalStateException("Player position is unavailable"));
    }

    /**
     * Performs the configured full-entry reaction for a player; the default just returns the entry's result.
     */
    default CompletionStage<WorldOperationResult> fullReaction(UUID playerId, FullWorldEntry entry) {
        return CompletableFuture.completedFuture(entry.result());
    }

    /** Picks the forced or regular teleport, at the exact target when one is given. */
    default CompletionStage<WorldOperationResult> commandTeleport(UUID playerId, int worldId, SafeLocation fallback,
                                                                  Duration timeout, boolean force,
                                                                  ForcedTeleportTarget target) {
        // There are four routes: a target with force goes to the forced exact overload, a target
        // alone goes to teleportAt, force alone goes to the forced plain overload, and neither
        // goes to teleport. For example, force=true with target=null calls
        // teleportForced(playerId, worldId, fallback, timeout).
        if (target != null) {
            return force ? teleportForced(playerId, worldId, target, fallback, timeout)
                    : teleportAt(playerId, worldId, target, fallback, timeout);
        }
        return force ? teleportForced(playerId, worldId, fallback, timeout)
                : teleport(playerId, worldId, fallback, timeout);
    }

    /** Continues a world reaction, at the exact target when one is given. */
    default CompletionStage<WorldOperationResult> reactionTeleport(UUID playerId, int worldId, SafeLocation fallback,
                                                                   Duration timeout, ForcedTeleportTarget target) {
        // This route never forces; it differs from commandTeleport only in choosing between the
        // plain and the exact-location teleport.
        return target == null ? teleport(playerId, worldId, fallback, timeout)
                : teleportAt(playerId, worldId, target, fallback, timeout);
    }

    /**
     * Both forced overloads reject with the same UNSUPPORTED result until they are overridden, so
     * commandTeleport with force set fails unless the platform provides them.
     */
    default CompletionStage<WorldOperationResult> teleportForced(UUID playerId, int worldId, ForcedTeleportTarget target,
                                                                 SafeLocation fallback, Duration timeout) {
        return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                WorldOperationCode.UNSUPPORTED, worldId,
                Messages.english("messages.player_teleport_adapter.7cf15172ca")));
    }

    default CompletionStage<WorldOperationResult> teleportForced(UUID playerId, int worldId, SafeLocation fallback,
                                                                 Duration timeout) {
        return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                WorldOperationCode.UNSUPPORTED, worldId,
                Messages.english("messages.player_teleport_adapter.7cf15172ca")));
    }

    default CompletionStage<WorldOperationResult> profileTeleport(UUID playerId, int worldId,
                                                                  ForcedTeleportTarget target, boolean exactIntent,
                                                                  String callerServer) {
        return null;
    }

    /**
     * Notification hook with an empty default; overriding it is optional.
     */
    default void redirected(UUID playerId, int worldId) {
    }

    /**
     * Empty by default, so a full world entry runs no follow-up commands unless an implementation
     * adds them.
     */
    default void postFullEntryCommands(UUID playerId, FullWorldEntry entry) {
    }

    /**
     * Required: sends the player to the fallback location after entry to deniedWorldId is refused,
     * with reason describing the refusal.
     */
    CompletionStage<WorldOperationResult> fallback(UUID playerId, int deniedWorldId, SafeLocation fallback,
                                                   Duration timeout, String reason);

    /**
     * The default hands the given result back unchanged, as an already completed stage.
     */
    default CompletionStage<WorldOperationResult> rejectTeleport(UUID playerId, WorldOperationResult result) {
        return CompletableFuture.completedFuture(result);
    }

    /**
     * Only the two abstract methods are implemented here, so every default above stays in effect
     * for this instance.
     */
    static PlayerTeleportAdapter unsupported() {
        return new PlayerTeleportAdapter() {
            @Override
            public CompletionStage<WorldOperationResult> teleport(UUID playerId, int worldId,
                                                                  SafeLocation fallback, Duration timeout) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.UNSUPPORTED, worldId,
                        Messages.english("messages.player_teleport_adapter.abd508e9e1")));
            }

            @Override
            public CompletionStage<WorldOperationResult> fallback(UUID playerId, int deniedWorldId,
                                                                  SafeLocation fallback, Duration timeout,
                                                                  String reason) {
                // The caller's reason becomes the rejection message, with code FAILED rather than
                // UNSUPPORTED.
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, deniedWorldId, reason));
            }
        };
    }
}
