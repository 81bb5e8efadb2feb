/*
 * Maps a ledger state to a recovery stage from its pending entry's kind and phase, and renders a
 * diagnostic line for it. The assess factory is the usual way in, since the constructor rejects
 * any stage that disagrees with that mapping. requireStable gates player login: it returns when
 * nothing is pending and otherwise throws RECOVERY_REQUIRED with the diagnostic attached.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.util.Objects;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;

/**
 * Classifies one ledger state into a recovery stage.
 * Any pending journal entry requires recovery.
 */
public record ProfileRecoveryAssessment(PlayerTransferState state, ProfileRecoveryAssessment.Stage stage) {
    public enum Stage {
        STABLE_LEDGER,
        TRANSFER_BEFORE_APPLY,
        TRANSFER_APPLICATION_UNCERTAIN,
        CHECKPOINT_PUBLICATION_UNCERTAIN,
        RESPAWN_BEFORE_REPLACEMENT,
        RESPAWN_REPLACEMENT_UNCERTAIN,
        RESPAWN_AFTER_PUBLICATION
    }

    public ProfileRecoveryAssessment {
        Objects.requireNonNull(state);
        Objects.requireNonNull(stage);
        // Recomputes the stage, so a stage passed in that disagrees with the state fails here
        // instead of being stored.
        if (stage != classify(state)) {
            throw new IllegalArgumentException("Recovery stage does not match the ledger");
        }
    }

    public static ProfileRecoveryAssessment assess(PlayerTransferState state) {
        return new ProfileRecoveryAssessment(state, classify(Objects.requireNonNull(state)));
    }

    private static Stage classify(PlayerTransferState state) {
        PlayerTransferState.Pending pending = state.pending();
        if (pending == null) {
            return Stage.STABLE_LEDGER;
        }
        return switch (pending.kind()) {
            // Checkpoints map to one stage whatever their phase.
            case CHECKPOINT -> Stage.CHECKPOINT_PUBLICATION_UNCERTAIN;
            // Only APPLYING counts as uncertain; STARTED, PREPARED and APPLIED all map to the
            // before-apply stage.
            case TRANSFER -> pending.phase() == PlayerTransferState.Phase.APPLYING
                    ? Stage.TRANSFER_APPLICATION_UNCERTAIN
                    : Stage.TRANSFER_BEFORE_APPLY;
            case RESPAWN -> switch (pending.phase()) {
                // STARTED and PREPARED both come before the replacement, so they share a stage.
                case STARTED, PREPARED -> Stage.RESPAWN_BEFORE_REPLACEMENT;
                case APPLYING -> Stage.RESPAWN_REPLACEMENT_UNCERTAIN;
                case APPLIED -> Stage.RESPAWN_AFTER_PUBLICATION;
            };
        };
    }

    public boolean requiresRecovery() {
        return state.pending() != null;
    }

    public String diagnostic() {
        PlayerTransferState.Pending pending = state.pending();
        String prefix = "player=" + state.playerId()
                + " revision=" + state.revision()
                + " active=" + state.activeGroup()
                + " recovery_stage=" + stage;
        // With no pending entry, only the player, revision, active group and stage are reported.
        if (pending == null) {
            return prefix;
        }
        return prefix
                + " kind=" + pending.kind()
                + " phase=" + pending.phase()
                + " operation=" + pending.operationId()
                + " session=" + pending.sessionId()
                + " source=" + pending.sourceGroup()
                + " target=" + pending.targetGroup()
                + "; transaction identity, complete publications and durable position handoff require verification; journal preserved";
    }

    public static void requireStable(PlayerTransferState state) throws ProfileStorageException {
        if (Objects.requireNonNull(state).pending() == null) {
            return;
        }
        // At this point pending is non-null, so requiresRecovery is true and the check below
        // always throws.
        ProfileRecoveryAssessment assessment = assess(state);
        if (assessment.requiresRecovery()) {
            throw new ProfileStorageException(ProfileStorageException.Code.RECOVERY_REQUIRED,
                    "Player login requires recovery: " + assessment.diagnostic());
        }
    }
}
