/*
 * Checks the evidence left by an interrupted player transfer, checkpoint or respawn against the
 * recovery intent, and turns it into a decision to complete, return or quarantine. The constructor
 * compares every verified main package and secondary profile entry with the intent's file
 * references, recording a failure reason instead of stopping. resolve then applies rules for each
 * kind about which source, target and main packages must exist and at which ledger revision. Main
 * packages are chained in role order and compared with the observed native data, stats and
 * advancements stamps to judge how far their publication got. Any recorded failure ends in a
 * quarantine decision carrying that reason.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfilePublication;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;

/**
 * Decides from the recorded intent and the verified main and secondary evidence whether a pending
 * transfer can be completed or returned, or has to be quarantined.
 */
final class ProfileRecoveryResolver {
    private final ProfileRecoveryIntent intent;
    private final PlayerTransferState state;
    private final PlayerTransferState.Pending pending;
    private final Map<String, PlayerProfileStore.RecoveryEvidence> secondary;
    /**
     * Verified main manifests keyed by role, filled by the constructor; a second manifest for the
     * same role is treated as a mismatch.
     */
    private final EnumMap<MainPublication.Role, NativeMainPackageStore.Manifest> main =
            new EnumMap<>(MainPublication.Role.class);
    /**
     * Ledger revisions at which the operation began and at which its applying step is expected,
     * derived once in the constructor.
     */
    private final long started;
    private final long applying;
    /**
     * Last failure reason found; null means no check has failed so far.
     */
    private ProfileRecoveryDecision.Reason failure;

    private ProfileRecoveryResolver(
            ProfileRecoveryIntent intent,
            Map<String, PlayerProfileStore.RecoveryEvidence> secondary,
            List<NativeMainPackageStore.VerifiedPackage> packages) {
        this.intent = intent;
        this.state = intent.basis();
        this.pending = state.pending();
        this.secondary = secondary;
        // started is the current revision minus the phase ordinal, and applying is two past it.
        // For example, revision 10 in a phase of ordinal 2 gives started 8 and applying 10.
        started = state.revision() - pending.phase().ordinal();
        applying = started + 2L;
        if (started < 2L || state.revision() == Long.MAX_VALUE) {
            failure = ProfileRecoveryDecision.Reason.INVALID_PUBLICATION_REVISION;
        }
        // Checks do not stop at the first mismatch; each failing check overwrites failure, so the
        // reason reported is the last one found. A package whose role has no MAIN_PACKAGE
        // reference in the intent makes reference throw rather than quarantine.
        for (NativeMainPackageStore.VerifiedPackage pack : packages) {
            NativeMainPackageStore.Manifest manifest = pack.manifest();
            MainPublication identity = manifest.publication();
            ProfileRecoveryIntent.FileRef ref = reference(ProfileRecoveryIntent.Kind.MAIN_PACKAGE, identity.role().name());
            // A package must belong to this operation and data version, match its recorded stamp
            // (present, length, SHA-256) and ledger revision, and be the only one for its role; a
            // non-null result from put means a duplicate role.
            if (!identity.sameOperation(state)
                    || manifest.dataVersion() != intent.dataVersion()
                    || !ref.stamp().equals(new NativeMainPackageStore.Stamp(true, pack.length(), pack.sha256()))
                    || ref.revision() != identity.ledgerRevision()
                    || main.put(identity.role(), manifest) != null) {
                failure = ProfileRecoveryDecision.Reason.MAIN_PUBLICATION_MISMATCH;
            }
        }
        for (Map.Entry<String, PlayerProfileStore.RecoveryEvidence> entry : secondary.entrySet()) {
            PlayerProfileStore.RecoveryEvidence evidence = entry.getValue();
            ProfileRecoveryIntent.FileRef ref = reference(ProfileRecoveryIntent.Kind.SECONDARY, entry.getKey());
            // Each secondary entry must match the revision and present stamp recorded for its
            // group; an entry without a SECONDARY reference makes reference throw.
            if (ref.revision() != evidence.revision()
                    || !ref.stamp().equals(new NativeMainPackageStore.Stamp(true, evidence.length(), evidence.sha256()))) {
                failure = ProfileRecoveryDecision.Reason.SECONDARY_PUBLICATION_MISMATCH;
            }
        }
        // Reverse direction: every file the intent recorded as existing must have turned up as
        // evidence. Absent stamps are skipped, NATIVE references are not checked here, and a
        // MAIN_PACKAGE slot that is not a role name makes valueOf throw.
        for (ProfileRecoveryIntent.FileRef ref : intent.files()) {
            if (!ref.stamp().exists()) {
                continue;
            }
            if (ref.kind() == ProfileRecoveryIntent.Kind.SECONDARY && !secondary.containsKey(ref.slot())) {
                failure = ProfileRecoveryDecision.Reason.SECONDARY_PUBLICATION_MISMATCH;
            }
            if (ref.kind() == ProfileRecoveryIntent.Kind.MAIN_PACKAGE
                    && !main.containsKey(MainPublication.Role.valueOf(ref.slot()))) {
                failure = ProfileRecoveryDecision.Reason.MAIN_PUBLICATION_MISMATCH;
            }
        }
    }

    static ProfileRecoveryDecision resolve(
            ProfileRecoveryIntent intent,
            Map<String, PlayerProfileStore.RecoveryEvidence> secondary,
            List<NativeMainPackageStore.VerifiedPackage> packages) {
        return new ProfileRecoveryResolver(intent, secondary, packages).resolve();
    }

    /**
     * Each branch checks the evidence its kind needs, picks the action and builds order, the main
     * package roles expected in publication sequence; a failed requirement has already set failure
     * before quarantine is called.
     */
    private ProfileRecoveryDecision resolve() {
        if (failure != null) {
            return quarantine();
        }
        ProfileRecoveryDecision.Action action;
        List<MainPublication.Role> order;
        switch (pending.kind()) {
            case TRANSFER -> {
                if (!requireSource(ProfilePublication.Role.SOURCE_SNAPSHOT, MainPublication.Role.SOURCE_SNAPSHOT, started, false)) {
                    return quarantine();
                }
                // A transfer that reached APPLYING is rolled forward to the target; in any earlier
                // phase it is returned to the source.
                action = pending.phase() == PlayerTransferState.Phase.APPLYING
                        ? ProfileRecoveryDecision.Action.COMPLETE_TRANSFER
                        : ProfileRecoveryDecision.Action.RETURN_SOURCE;
                // Only a source in the main group produces a main package; otherwise order is
                // empty and mainPlan checks the native baseline instead.
                order = pending.sourceGroup().equals("main") ? List.of(MainPublication.Role.SOURCE_SNAPSHOT) : List.of();
                if (action == ProfileRecoveryDecision.Action.COMPLETE_TRANSFER && !requireTarget()) {
                    return quarantine();
                }
            }
            case CHECKPOINT -> {
                if (!requireSource(ProfilePublication.Role.CHECKPOINT, MainPublication.Role.CHECKPOINT, started, false)) {
                    return quarantine();
                }
                action = ProfileRecoveryDecision.Action.COMPLETE_CHECKPOINT;
                if (pending.sourceGroup().equals("main")) {
                    order = List.of(MainPublication.Role.CHECKPOINT);
                } else {
                    // A non-main checkpoint accepts a GLOBAL_POSITION package only if one was
                    // found, so that package is optional here, unlike the others.
                    order = main.containsKey(MainPublication.Role.GLOBAL_POSITION)
                            ? List.of(MainPublication.Role.GLOBAL_POSITION)
                            : List.of();
                }
            }
            case RESPAWN -> {
                // A respawn is recoverable only from APPLYING onward; its source reset and any
                // target result are checked at the applying revision.
                if (pending.phase() == PlayerTransferState.Phase.STARTED || pending.phase() == PlayerTransferState.Phase.PREPARED) {
                    return quarantine(ProfileRecoveryDecision.Reason.RESPAWN_RESULT_NOT_DURABLE);
                }
                if (!requireSource(ProfilePublication.Role.RESPAWN_SOURCE_RESET, MainPublication.Role.RESPAWN_SOURCE_RESET, applying, true)) {
                    return quarantine();
                }
                // Only a respawn across groups has a separate target result to verify.
                boolean cross = !pending.sourceGroup().equals(pending.targetGroup());
                if (cross && !requireResultTarget()) {
                    return quarantine();
                }
                // Roles are added in publication order, which the chain check in mainPlan depends
                // on. For example, a main source with a target in another group gives
                // SOURCE_SNAPSHOT, RESPAWN_SOURCE_RESET, GLOBAL_POSITION, while another source
                // with a main target gives RESPAWN_TARGET_RESULT alone.
                ArrayList<MainPublication.Role> roles = new ArrayList<>();
                if (pending.sourceGroup().equals("main")) {
                    if (!requireMain(MainPublication.Role.SOURCE_SNAPSHOT, started)) {
                        return quarantine();
                    }
                    roles.add(MainPublication.Role.SOURCE_SNAPSHOT);
                    roles.add(MainPublication.Role.RESPAWN_SOURCE_RESET);
                } else if (pending.targetGroup().equals("main")) {
                    roles.add(MainPublication.Role.RESPAWN_TARGET_RESULT);
                }
                if (!pending.targetGroup().equals("main")) {
                    if (!requireMain(MainPublication.Role.GLOBAL_POSITION, applying)) {
                        return quarantine();
                    }
                    roles.add(MainPublication.Role.GLOBAL_POSITION);
                }
                order = List.copyOf(roles);
                action = ProfileRecoveryDecision.Action.COMPLETE_RESPAWN;
            }
            default -> throw new AssertionError(pending.kind());
        }
        // The found main packages must be exactly the expected roles; an extra package that no
        // branch asked for also quarantines.
        if (!main.keySet().equals(new HashSet<>(order))) {
            return quarantine(ProfileRecoveryDecision.Reason.MAIN_PUBLICATION_MISMATCH);
        }
        ProfileRecoveryDecision.MainPlan mainPlan = mainPlan(order);
        if (mainPlan == null) {
            return quarantine();
        }
        // Revisions start from the state's known map and are overridden by the revision recorded
        // for each existing secondary file.
        TreeMap<String, Long> revisions = new TreeMap<>(state.profiles());
        for (ProfileRecoveryIntent.FileRef ref : intent.files()) {
            if (ref.kind() == ProfileRecoveryIntent.Kind.SECONDARY && ref.stamp().exists()) {
                revisions.put(ref.slot(), ref.revision());
            }
        }
        // Returning a transfer and completing a checkpoint both use the source group and world;
        // every other action uses the target.
        boolean source = action == ProfileRecoveryDecision.Action.RETURN_SOURCE
                || action == ProfileRecoveryDecision.Action.COMPLETE_CHECKPOINT;
        return new ProfileRecoveryDecision(intent, action, ProfileRecoveryDecision.Reason.PROTOCOL_CANDIDATE,
                source ? pending.sourceGroup() : pending.targetGroup(),
                source ? pending.source() : pending.target(), revisions, mainPlan);
    }

    /**
     * Checks the source side's proof written at writtenAt: the main package for a main source,
     * otherwise the source group's secondary publication. The store must be one revision past the
     * state's known revision while the phase is STARTED, or APPLYING when postRespawn is set; in
     * any other phase it must equal it.
     */
    private boolean requireSource(ProfilePublication.Role secondaryRole, MainPublication.Role mainRole,
            long writtenAt, boolean postRespawn) {
        if (pending.sourceGroup().equals("main")) {
            return requireMain(mainRole, writtenAt);
        }
        long known = state.profileRevision(pending.sourceGroup());
        boolean unacknowledged = postRespawn
                ? pending.phase() == PlayerTransferState.Phase.APPLYING
                : pending.phase() == PlayerTransferState.Phase.STARTED;
        return requireSecondary(pending.sourceGroup(), secondaryRole, writtenAt, known, unacknowledged,
                ProfileRecoveryDecision.Reason.SOURCE_PUBLICATION_MISSING);
    }

    /**
     * Same check for a respawn's result on the target side, always at the applying revision,
     * expecting the store one revision ahead of the known one while the phase is APPLYING.
     */
    private boolean requireResultTarget() {
        if (pending.targetGroup().equals("main")) {
            return requireMain(MainPublication.Role.RESPAWN_TARGET_RESULT, applying);
        }
        return requireSecondary(pending.targetGroup(), ProfilePublication.Role.RESPAWN_TARGET_RESULT, applying,
                state.profileRevision(pending.targetGroup()),
                pending.phase() == PlayerTransferState.Phase.APPLYING,
                ProfileRecoveryDecision.Reason.TARGET_PROFILE_MISSING);
    }

    /**
     * Succeeds only if the group's evidence carries a publication for this operation with the
     * given role, ledger revision and phase, and the store revision equals known, or known + 1
     * when increment is set; for example, known 4 with increment requires revision 5. Missing
     * evidence reports the caller's reason, any other mismatch SECONDARY_PUBLICATION_MISMATCH.
     */
    private boolean requireSecondary(String group, ProfilePublication.Role role, long writtenAt, long known,
            boolean increment, ProfileRecoveryDecision.Reason missing) {
        PlayerProfileStore.RecoveryEvidence evidence = secondary.get(group);
        if (evidence == null || evidence.publication() == null) {
            failure = missing;
            return false;
        }
        ProfilePublication proof = evidence.publication();
        // known at Long.MAX_VALUE is rejected before known + 1L could overflow; the respawn roles
        // must carry phase APPLYING and every other role STARTED.
        if ((increment && known == Long.MAX_VALUE)
                || evidence.revision() != (increment ? known + 1L : known)
                || !proof.sameOperation(state)
                || proof.role() != role
                || proof.ledgerRevision() != writtenAt
                || proof.phase() != (role == ProfilePublication.Role.RESPAWN_SOURCE_RESET
                        || role == ProfilePublication.Role.RESPAWN_TARGET_RESULT
                        ? PlayerTransferState.Phase.APPLYING : PlayerTransferState.Phase.STARTED)) {
            failure = ProfileRecoveryDecision.Reason.SECONDARY_PUBLICATION_MISMATCH;
            return false;
        }
        return true;
    }

    /**
     * A main target needs no secondary proof. Otherwise the target profile must have a known
     * revision of at least 1 and the store must sit exactly at it. No publication, or one from
     * another operation, is accepted; one from this operation must be the FIRST_TARGET write at
     * started with previous revision 0, leaving the profile at revision 1.
     */
    private boolean requireTarget() {
        if (pending.targetGroup().equals("main")) {
            return true;
        }
        PlayerProfileStore.RecoveryEvidence evidence = secondary.get(pending.targetGroup());
        long known = state.profileRevision(pending.targetGroup());
        if (evidence == null || known < 1L) {
            failure = ProfileRecoveryDecision.Reason.TARGET_PROFILE_MISSING;
            return false;
        }
        if (evidence.revision() != known) {
            failure = ProfileRecoveryDecision.Reason.SECONDARY_PUBLICATION_MISMATCH;
            return false;
        }
        ProfilePublication proof = evidence.publication();
        if (proof != null && proof.sameOperation(state)
                && (proof.role() != ProfilePublication.Role.FIRST_TARGET
                || proof.ledgerRevision() != started || proof.previousRevision() != 0L || known != 1L)) {
            failure = ProfileRecoveryDecision.Reason.SECONDARY_PUBLICATION_MISMATCH;
            return false;
        }
        return true;
    }

    /**
     * Distinct reasons separate an absent package from one at the wrong revision or from another
     * operation.
     */
    private boolean requireMain(MainPublication.Role role, long revision) {
        NativeMainPackageStore.Manifest manifest = main.get(role);
        if (manifest == null) {
            failure = ProfileRecoveryDecision.Reason.MAIN_PUBLICATION_MISSING;
            return false;
        }
        MainPublication publication = manifest.publication();
        if (publication.ledgerRevision() != revision || !publication.sameOperation(state)) {
            failure = ProfileRecoveryDecision.Reason.MAIN_PUBLICATION_MISMATCH;
            return false;
        }
        return true;
    }

    /**
     * observed holds the intent's recorded native stamps in data, stats, advancements order. With
     * no main packages, all three must exist and the plan keeps them as they are.
     */
    private ProfileRecoveryDecision.MainPlan mainPlan(List<MainPublication.Role> order) {
        List<NativeMainPackageStore.Stamp> observed = List.of(
                reference(ProfileRecoveryIntent.Kind.NATIVE, "data").stamp(),
                reference(ProfileRecoveryIntent.Kind.NATIVE, "stats").stamp(),
                reference(ProfileRecoveryIntent.Kind.NATIVE, "advancements").stamp());
        if (order.isEmpty()) {
            if (observed.stream().anyMatch(stamp -> !stamp.exists())) {
                failure = ProfileRecoveryDecision.Reason.NATIVE_BASELINE_INCOMPLETE;
                return null;
            }
            return new ProfileRecoveryDecision.MainPlan(order,
                    ProfileRecoveryDecision.NativeState.CURRENT_NATIVE, observed);
        }
        NativeMainPackageStore.Manifest previous = null;
        // Each package is checked at its own revision (started for snapshots, checkpoints and
        // every package of a checkpoint, applying otherwise) and must continue the previous one:
        // not marked first use, with its before stamps equal to the previous package's after.
        for (MainPublication.Role role : order) {
            NativeMainPackageStore.Manifest current = main.get(role);
            long revision = role == MainPublication.Role.SOURCE_SNAPSHOT
                    || role == MainPublication.Role.CHECKPOINT
                    || pending.kind() == PlayerTransferState.Kind.CHECKPOINT
                    ? started : applying;
            if (!requireMain(role, revision)) {
                return null;
            }
            if (previous != null && (current.firstUse() || !previous.after().equals(current.before()))) {
                failure = ProfileRecoveryDecision.Reason.MAIN_CHAIN_BROKEN;
                return null;
            }
            previous = current;
        }
        // Only the last package's before and after are compared with the files; the chain check
        // has made its before equal to the preceding package's after. Every non-empty plan targets
        // the last after stamps.
        ArrayList<NativeMainPackageStore.Stamp> current = new ArrayList<>(Objects.requireNonNull(previous).before());
        if (previous.after().equals(observed)) {
            return new ProfileRecoveryDecision.MainPlan(order,
                    ProfileRecoveryDecision.NativeState.AFTER_PUBLICATION, previous.after());
        }
        if (current.equals(observed)) {
            return new ProfileRecoveryDecision.MainPlan(order,
                    ProfileRecoveryDecision.NativeState.BEFORE_PUBLICATION, previous.after());
        }
        // Tries each prefix of the write, replacing data, then stats, then advancements with their
        // after stamps. For example, observed [after0, after1, before2] matches at i = 1 and is
        // reported as PARTIALLY_PUBLISHED.
        for (int i = 0; i < 3; i++) {
            current.set(i, previous.after().get(i));
            if (current.equals(observed)) {
                return new ProfileRecoveryDecision.MainPlan(order,
                        current.equals(previous.after())
                                ? ProfileRecoveryDecision.NativeState.AFTER_PUBLICATION
                                : ProfileRecoveryDecision.NativeState.PARTIALLY_PUBLISHED,
                        previous.after());
            }
        }
        // Files matching none of these states cannot be placed anywhere on the write path.
        failure = ProfileRecoveryDecision.Reason.MAIN_FILE_STATE_UNKNOWN;
        return null;
    }

    /**
     * Returns the intent's first reference with this kind and slot; a missing one throws
     * NoSuchElementException instead of setting failure.
     */
    private ProfileRecoveryIntent.FileRef reference(ProfileRecoveryIntent.Kind kind, String slot) {
        return intent.files().stream()
                .filter(ref -> ref.kind() == kind && ref.slot().equals(slot)).findFirst().orElseThrow();
    }

    private ProfileRecoveryDecision quarantine(ProfileRecoveryDecision.Reason reason) {
        failure = reason;
        return quarantine();
    }

    /**
     * A quarantine decision carries only the reason, with no destination, revisions or main plan;
     * it throws if no failure was recorded.
     */
    private ProfileRecoveryDecision quarantine() {
        return new ProfileRecoveryDecision(intent, ProfileRecoveryDecision.Action.QUARANTINE,
                Objects.requireNonNull(failure), null, null, Map.of(), null);
    }
}
