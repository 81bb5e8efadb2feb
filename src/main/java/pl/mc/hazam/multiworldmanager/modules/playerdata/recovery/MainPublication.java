/*
 * Validates and carries one write to the "main" group, tying it to a player's pending journal
 * entry at a given ledger revision. The constructor accepts a role only when the entry's kind,
 * phase and source or target group make that write legal. The from factory builds an instance
 * straight from a journal state. The two match methods then compare it against a later state,
 * either exactly or by operation identity alone.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.util.Objects;
import java.util.UUID;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;

/**
 * A write to the MAIN group tied to a pending journal entry at a specific ledger
 * revision; the role must match the entry's kind and phase.
 */
public record MainPublication(
        UUID playerId,
        long ledgerRevision,
        PlayerTransferState.Pending transaction,
        MainPublication.Role role
) {
    public enum Role {
        SOURCE_SNAPSHOT,
        CHECKPOINT,
        RESPAWN_SOURCE_RESET,
        RESPAWN_TARGET_RESULT,
        GLOBAL_POSITION
    }

    public MainPublication {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(transaction);
        Objects.requireNonNull(role);
        // Revisions below 2 are rejected outright, so a value such as 0 or 1 can never be
        // published.
        if (ledgerRevision < 2) {
            throw new IllegalArgumentException("Invalid MAIN publication revision");
        }

        boolean started = transaction.phase() == PlayerTransferState.Phase.STARTED;
        // A respawn write counts only in the APPLYING phase; STARTED alone covers snapshot,
        // checkpoint and the checkpoint branch of GLOBAL_POSITION.
        boolean respawn = transaction.kind() == PlayerTransferState.Kind.RESPAWN
                && transaction.phase() == PlayerTransferState.Phase.APPLYING;
        boolean valid = switch (role) {
            case SOURCE_SNAPSHOT -> started
                    && transaction.kind() != PlayerTransferState.Kind.CHECKPOINT
                    && transaction.sourceGroup().equals("main");
            case CHECKPOINT -> started
                    && transaction.kind() == PlayerTransferState.Kind.CHECKPOINT
                    && transaction.sourceGroup().equals("main");
            case RESPAWN_SOURCE_RESET -> respawn
                    && transaction.sourceGroup().equals("main");
            // For example, a RESPAWN in APPLYING from "nether" to "main" accepts this role but
            // fails GLOBAL_POSITION, whose respawn branch needs a non-main target.
            case RESPAWN_TARGET_RESULT -> respawn
                    && transaction.targetGroup().equals("main")
                    && !transaction.sourceGroup().equals("main");
            // A started checkpoint decides here and never falls through to the respawn check, so
            // it is valid only when its source is not "main".
            case GLOBAL_POSITION -> {
                if (started && transaction.kind() == PlayerTransferState.Kind.CHECKPOINT) {
                    yield !transaction.sourceGroup().equals("main");
                }
                yield respawn && !transaction.targetGroup().equals("main");
            }
        };
        if (!valid) {
            throw new IllegalArgumentException("MAIN publication role does not match the durable write phase");
        }
    }

    public static MainPublication from(PlayerTransferState journal, Role role) {
        Objects.requireNonNull(journal);
        // A journal with no pending entry cannot be published; the revision is copied from the
        // journal and the constructor then checks the role.
        if (journal.pending() == null) {
            throw new IllegalArgumentException("MAIN publication needs a pending durable journal");
        }
        return new MainPublication(journal.playerId(), journal.revision(), journal.pending(), role);
    }

    public boolean matchesWrite(PlayerTransferState state) {
        // An exact match: any later revision or changed phase in the pending entry makes this
        // false.
        return playerId.equals(state.playerId())
                && ledgerRevision == state.revision()
                && transaction.equals(state.pending());
    }

    /**
     * Ignores revision and phase, so it stays true while the same operation advances through its
     * phases; it returns false once the state has no pending entry.
     */
    public boolean sameOperation(PlayerTransferState state) {
        PlayerTransferState.Pending pending = state.pending();
        return pending != null
                && playerId.equals(state.playerId())
                && transaction.operationId().equals(pending.operationId())
                && transaction.sessionId().equals(pending.sessionId())
                && transaction.kind() == pending.kind()
                && transaction.sourceGroup().equals(pending.sourceGroup())
                && transaction.targetGroup().equals(pending.targetGroup())
                && transaction.source().equals(pending.source())
                && transaction.target().equals(pending.target());
    }
}
