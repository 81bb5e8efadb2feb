/*
 * Declares the respawn hooks. prepareRespawn turns a ticket, which carries the session, the
 * operation id and the requested destination, plus the current ledger state into an operation with
 * a capture and verify step before and after replacement, then finish or quarantine.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.util.Objects;
import java.util.UUID;

public interface ProfileRespawnBridge {
    record Request(TransferPosition destination, boolean keepAll) {
        /**
         * Only destination is checked; keepAll is carried as given.
         */
        public Request { Objects.requireNonNull(destination); }
    }
    record Ticket(ProfileTransferBridge.Session session, UUID operationId, Request request) {
        public Ticket { Objects.requireNonNull(session); Objects.requireNonNull(operationId); Objects.requireNonNull(request); }
    }

    interface Operation {
        TransferPosition source();
        String targetGroup();
        ProfileTransferBridge.Snapshot freezeAndCapture() throws Exception;
        void verifySource(ProfileTransferBridge.LoadedProfiles loaded) throws Exception;
        ProfileTransferBridge.Snapshot replaceAndCapture() throws Exception;
        void verifyResult(ProfileTransferBridge.LoadedProfiles loaded) throws Exception;
        void finish() throws Exception;
        void quarantine(Throwable problem);
    }

    Operation prepareRespawn(Ticket ticket, PlayerTransferState state) throws Exception;
}
