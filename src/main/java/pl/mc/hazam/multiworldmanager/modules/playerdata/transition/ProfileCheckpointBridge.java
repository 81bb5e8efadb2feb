/*
 * Declares the hooks for a profile checkpoint taken on autosave or logout: prepareCheckpoint turns
 * a ticket and the current ledger state into an operation that captures, verifies, finishes or
 * quarantines the checkpoint.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.util.Objects;
import java.util.UUID;

public interface ProfileCheckpointBridge {
    enum Reason { AUTOSAVE, LOGOUT }
    record Ticket(ProfileTransferBridge.Session session, UUID operationId, Reason reason) {
        /**
         * Each ticket component must be non-null.
         */
        public Ticket { Objects.requireNonNull(session); Objects.requireNonNull(operationId); Objects.requireNonNull(reason); }
    }

    interface Operation {
        TransferPosition position();
        ProfileTransferBridge.Snapshot freezeAndCapture() throws Exception;
        void verifySaved(ProfileTransferBridge.LoadedProfiles loaded) throws Exception;
        void finish() throws Exception;
        void quarantine(Throwable problem);
    }

    Operation prepareCheckpoint(Ticket ticket, PlayerTransferState state) throws Exception;
}
