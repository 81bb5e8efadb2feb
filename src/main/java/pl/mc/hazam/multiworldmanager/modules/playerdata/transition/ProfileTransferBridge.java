/*
 * Declares the contract for moving a player between worlds. resolve answers a ticket, given the
 * ledger state, with either a Denied reason or a Ready plan and operation. The operation captures
 * a snapshot that persists state and loads profile revisions, then applies them, rolls back to the
 * snapshot or quarantines on a problem.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface ProfileTransferBridge {
    final class CaptureRefused extends RuntimeException {
        public CaptureRefused(String reason) {
            super(reason);
        }
    }

    record Session(UUID playerId, UUID generation) {
        public Session { Objects.requireNonNull(playerId); Objects.requireNonNull(generation); }
    }
    enum Cause { TELEPORT, ENTER, LOGIN }
    record Intent(int worldId, TransferPosition explicitPosition, boolean force, Cause cause) {
        public Intent {
            // A null explicit position is allowed, but a given one must lie in the requested
            // world; world 3 with a position in world 5, for example, is refused.
            if (worldId < 1 || explicitPosition != null && explicitPosition.worldId() != worldId)
                throw new IllegalArgumentException("Invalid requested world");
            Objects.requireNonNull(cause);
        }
    }
    record Ticket(Session session, UUID operationId, Intent intent) {}
    record Plan(Ticket ticket, String sourceGroup, String targetGroup, TransferPosition source, TransferPosition target) {
        public Plan {
            Objects.requireNonNull(ticket); Objects.requireNonNull(source); Objects.requireNonNull(target);
            // Groups follow the ledger's canonical rule, but unlike a TRANSFER journal entry the
            // two may be equal.
            PlayerTransferState.group(sourceGroup); PlayerTransferState.group(targetGroup);
        }
    }
    sealed interface Decision permits Denied, Ready {}
    record Denied(String reason) implements Decision { public Denied { Objects.requireNonNull(reason); } }
    record Ready(Plan plan, Operation operation) implements Decision {
        public Ready { Objects.requireNonNull(plan); Objects.requireNonNull(operation); }
    }

    interface Snapshot { LoadedProfiles persistAndLoad(PlayerTransferState state) throws Exception; }
    interface LoadedProfiles { Map<String, Long> revisions(); }
    interface Operation {
        Snapshot freezeAndCapture() throws Exception;
        void apply(LoadedProfiles loaded) throws Exception;
        void rollback(Snapshot snapshot) throws Exception;
        boolean moveWithinGroup() throws Exception;
        void finish() throws Exception;
        void quarantine(Throwable problem);
    }

    CompletionStage<Decision> resolve(Ticket ticket, PlayerTransferState preVisitSnapshot);
    /**
     * Does nothing unless an implementation overrides it.
     */
    default void afterDurableFinish(PlayerTransferState pending, PlayerTransferState finished) throws Exception {}
}
