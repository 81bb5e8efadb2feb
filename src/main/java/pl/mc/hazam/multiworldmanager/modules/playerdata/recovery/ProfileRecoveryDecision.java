/*
 * Validates and carries the outcome of recovering a player's interrupted profile handoff. The
 * outcome is either a usable candidate or a quarantine. The compact constructor checks each
 * decision against the intent's pending operation, so no instance can exist that pairs an action
 * with the wrong operation kind, phase, group, position or revision set. MainPlan separately
 * checks the MAIN role chain against the observed native state. diagnostic renders the decision as
 * one log line.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState.Kind;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState.Pending;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState.Phase;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/** Resolved recovery action. Only recovery candidates contain a handoff; quarantine never exposes one. */
public record ProfileRecoveryDecision(ProfileRecoveryIntent intent, Action action, Reason reason,
        String selectedGroup, TransferPosition position, Map<String, Long> profileRevisions, MainPlan main) {
    public enum Action { RETURN_SOURCE, COMPLETE_TRANSFER, COMPLETE_CHECKPOINT, COMPLETE_RESPAWN, QUARANTINE }
    public enum Reason { PROTOCOL_CANDIDATE, SOURCE_PUBLICATION_MISSING, TARGET_PROFILE_MISSING,
        SECONDARY_PUBLICATION_MISMATCH, MAIN_PUBLICATION_MISSING, MAIN_PUBLICATION_MISMATCH,
        MAIN_CHAIN_BROKEN, MAIN_FILE_STATE_UNKNOWN, NATIVE_BASELINE_INCOMPLETE,
        RESPAWN_RESULT_NOT_DURABLE, INVALID_PUBLICATION_REVISION }
    /**
     * Where native MAIN publication stood when recovery looked at it; only CURRENT_NATIVE allows
     * an empty role chain.
     */
    public enum NativeState { CURRENT_NATIVE, BEFORE_PUBLICATION, PARTIALLY_PUBLISHED, AFTER_PUBLICATION }

    /** Candidate MAIN role chain (at most 3 distinct roles) and the immutable three-stamp desired end state. */
    public record MainPlan(List<MainPublication.Role> chain, NativeState observed,
            List<NativeMainPackageStore.Stamp> desired) {
        /**
         * The lists are copied before validation, so the checks run on the same immutable lists
         * the record keeps; duplicates are caught by comparing the chain's size with its HashSet
         * size.
         */
        public MainPlan {
            // An empty chain is only valid when the native state is still current.
            chain = List.copyOf(chain); desired = List.copyOf(desired); Objects.requireNonNull(observed);
            if (chain.size() > 3 || new HashSet<>(chain).size() != chain.size()
                    || desired.size() != 3 || desired.stream().anyMatch(stamp -> !stamp.exists())
                    || chain.isEmpty() != (observed == NativeState.CURRENT_NATIVE)) {
                throw new IllegalArgumentException("Invalid MAIN recovery candidate");
            }
        }
    }

    public ProfileRecoveryDecision { Objects.requireNonNull(intent); Objects.requireNonNull(action); Objects.requireNonNull(reason);
        // Copying into a TreeMap gives a sorted, read-only view whose equality ignores the
        // caller's insertion order.
        profileRevisions = Collections.unmodifiableMap(new TreeMap<>(profileRevisions));
        if (action == Action.QUARANTINE) {
            // A quarantine carries nothing a caller could act on: no group, position, MAIN plan or
            // revisions, and never the candidate reason.
            if (reason == Reason.PROTOCOL_CANDIDATE || selectedGroup != null || position != null || main != null
                    || !profileRevisions.isEmpty()) throw new IllegalArgumentException("Quarantine must not expose a usable handoff");
        } else {
            // RETURN_SOURCE and COMPLETE_CHECKPOINT resolve to the pending source side; every
            // other candidate action resolves to the target side.
            Pending p = intent.basis().pending(); boolean source = action == Action.RETURN_SOURCE || action == Action.COMPLETE_CHECKPOINT;
            if (reason != Reason.PROTOCOL_CANDIDATE || main == null || !Objects.equals(selectedGroup, source ? p.sourceGroup() : p.targetGroup())
                    || !Objects.equals(position, source ? p.source() : p.target())) throw new IllegalArgumentException("Recovery candidate has the wrong group/position");
            // For example, a TRANSFER still in APPLYING may only be completed, while the same
            // TRANSFER in any other phase may only be returned to source.
            boolean valid = switch (action) { case RETURN_SOURCE -> p.kind() == Kind.TRANSFER && p.phase() != Phase.APPLYING;
                case COMPLETE_TRANSFER -> p.kind() == Kind.TRANSFER && p.phase() == Phase.APPLYING;
                case COMPLETE_CHECKPOINT -> p.kind() == Kind.CHECKPOINT;
                case COMPLETE_RESPAWN -> p.kind() == Kind.RESPAWN && (p.phase() == Phase.APPLYING || p.phase() == Phase.APPLIED);
                case QUARANTINE -> false; };
            if (!valid) throw new IllegalArgumentException("Recovery action does not match the pending operation");
            // The expected revisions start from the pinned profiles, then each existing SECONDARY
            // file overrides its slot; basis {a=3} with secondary a at revision 4 expects {a=4},
            // and any extra or missing slot fails the equality.
            TreeMap<String, Long> expected = new TreeMap<>(intent.basis().profiles());
            for (ProfileRecoveryIntent.FileRef ref : intent.files()) if (ref.kind() == ProfileRecoveryIntent.Kind.SECONDARY && ref.stamp().exists()) expected.put(ref.slot(), ref.revision());
            if (!expected.equals(profileRevisions)) throw new IllegalArgumentException("Recovery revisions do not match pinned profiles");
        }
    }

    public boolean candidate() { return action != Action.QUARANTINE; }

    /**
     * Group and native state are appended only for candidates, because a quarantine has a null
     * group and MAIN plan.
     */
    public String diagnostic() {
        return "Recovery resolution: player=" + intent.basis().playerId() + " recovery=" + intent.recoveryId()
                + " operation=" + intent.basis().pending().operationId() + " action=" + action + " reason=" + reason
                + (candidate() ? " group=" + selectedGroup + " native_state=" + main.observed() : "")
                + "; native payload/registry validation and durable repair/handoff required; journal preserved";
    }
}
