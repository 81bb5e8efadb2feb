/*
 * Binds one secondary profile write to the pending transfer recorded in a PlayerTransferState
 * journal. forWrite copies the pending operation fields and ledger revision, and the compact
 * constructor checks that the role fits phase, kind and revisions. validate then ties the proof to
 * a profile key and the revision being published. sameOperation compares a stored proof with a
 * later journal state.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

import java.util.Objects;
import java.util.UUID;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/** Storable authority proof of the exact durable operation and owner for one secondary revision. */
public record ProfilePublication(UUID playerId, UUID operationId, UUID sessionId,
                                 long ledgerRevision, PlayerTransferState.Kind kind,
                                 PlayerTransferState.Phase phase,
                                 String sourceGroup, String targetGroup,
                                 TransferPosition source, TransferPosition target,
                                 ProfilePublication.Role role, long previousRevision) {

    public enum Role {
        SOURCE_SNAPSHOT,
        FIRST_TARGET,
        CHECKPOINT,
        RESPAWN_SOURCE_RESET,
        RESPAWN_TARGET_RESULT
    }

    public ProfilePublication {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(role);
        // The Pending instance is discarded; it is built only so its constructor validates the
        // transfer fields.
        new PlayerTransferState.Pending(operationId, sessionId, sourceGroup, targetGroup,
                source, target, phase, kind);
        // previousRevision is the profile revision before the write, so MAX_VALUE is excluded to
        // keep previousRevision + 1 representable.
        if (ledgerRevision < 2 || previousRevision < 0
                || previousRevision == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid publication ledger/profile revision");
        }
        // FIRST_TARGET is the only role for a profile with no prior revision and needs a group
        // change. The other roles need an existing profile. The two respawn roles apply only in
        // APPLYING, the rest only in STARTED.
        boolean roleValid = switch (role) {
            case SOURCE_SNAPSHOT -> phase == PlayerTransferState.Phase.STARTED
                    && kind != PlayerTransferState.Kind.CHECKPOINT
                    && previousRevision > 0;
            case FIRST_TARGET -> phase == PlayerTransferState.Phase.STARTED
                    && kind != PlayerTransferState.Kind.CHECKPOINT
                    && !sourceGroup.equals(targetGroup) && previousRevision == 0;
            case CHECKPOINT -> phase == PlayerTransferState.Phase.STARTED
                    && kind == PlayerTransferState.Kind.CHECKPOINT && previousRevision > 0;
            case RESPAWN_SOURCE_RESET -> phase == PlayerTransferState.Phase.APPLYING
                    && kind == PlayerTransferState.Kind.RESPAWN && previousRevision > 0;
            case RESPAWN_TARGET_RESULT -> phase == PlayerTransferState.Phase.APPLYING
                    && kind == PlayerTransferState.Kind.RESPAWN
                    && !sourceGroup.equals(targetGroup) && previousRevision > 0;
        };
        // Target-side roles write to targetGroup, the others to sourceGroup; the written group
        // must never be "main", which uses native storage.
        String writtenGroup = role == Role.FIRST_TARGET
                || role == Role.RESPAWN_TARGET_RESULT ? targetGroup : sourceGroup;
        if (!roleValid || writtenGroup.equals("main")) {
            throw new IllegalArgumentException("Publication role does not match this secondary write");
        }
    }

    public static ProfilePublication forWrite(PlayerTransferState journal, Role role,
                                              ProfileKey key, long expectedRevision) {
        Objects.requireNonNull(journal);
        Objects.requireNonNull(key);
        PlayerTransferState.Pending pending = journal.pending();
        // The journal's recorded revision for this group must equal the expected one, e.g. journal
        // 3 and expected 3 give previousRevision 3, validated against a published revision of 4.
        if (pending == null || !journal.playerId().equals(key.playerId())
                || journal.profileRevision(key.groupId().toString()) != expectedRevision) {
            throw new IllegalArgumentException(
                    "Publication does not match the player's pending profile revision");
        }
        var proof = new ProfilePublication(journal.playerId(), pending.operationId(),
                pending.sessionId(), journal.revision(), pending.kind(), pending.phase(),
                pending.sourceGroup(), pending.targetGroup(), pending.source(),
                pending.target(), role, expectedRevision);
        // The proof encodes the predecessor revision; incrementExact rejects overflow.
        proof.validate(key, Math.incrementExact(expectedRevision));
        return proof;
    }

    /**
     * Checks the player, the group string chosen by role exactly as the constructor does, and that
     * the published revision is previousRevision + 1.
     */
    public void validate(ProfileKey key, long publishedRevision) {
        String group = role == Role.FIRST_TARGET
                || role == Role.RESPAWN_TARGET_RESULT ? targetGroup : sourceGroup;
        if (!playerId.equals(key.playerId()) || !group.equals(key.groupId().toString())
                || publishedRevision != previousRevision + 1) {
            throw new IllegalArgumentException(
                    "Publication identity/revision does not match its profile");
        }
    }

    /**
     * Phase, ledger revision, role and previousRevision are not compared, so a proof still matches
     * after the journal advances phase or revision within the same operation.
     */
    public boolean sameOperation(PlayerTransferState state) {
        var pending = state.pending();
        return pending != null && playerId.equals(state.playerId())
                && operationId.equals(pending.operationId())
                && sessionId.equals(pending.sessionId())
                && kind == pending.kind()
                && sourceGroup.equals(pending.sourceGroup())
                && targetGroup.equals(pending.targetGroup())
                && source.equals(pending.source()) && target.equals(pending.target());
    }

}
