/*
 * Computes one activation mode and reason for playerdata from three inputs: a probe of the bound
 * save root's history directories, the inventory group metadata, and safety reports from the
 * runtime owner. Each synchronized input method updates private state and then calls publish.
 * Publish walks a fixed priority order and stores an immutable Snapshot in a volatile field, so
 * snapshot() can read it without locking. The mode stays UNINITIALIZED until both a save is bound
 * and metadata is known. runtimeState needs a bound save first, and stopped() is terminal.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.activation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.function.Consumer;

import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupsConfiguration;

public final class PlayerDataActivationGate {
    /**
     * Chosen by publish through a fixed priority order. The runtime may start only in
     * READY_TO_START, and native-only handling is allowed only in OFF_MAIN_ONLY.
     */
    public enum Mode {
        UNINITIALIZED,
        OFF_MAIN_ONLY,
        WAITING_RUNTIME,
        READY_TO_START,
        VERIFICATION_REQUIRED,
        DRAIN_REQUIRED,
        RECOVERY_REQUIRED,
        INVALID_METADATA,
        STOPPED
    }

    /**
     * Last reported runtime readiness. It only affects the outcome when the group count is not
     * exactly one, where it separates READY_TO_START from WAITING_RUNTIME.
     */
    public enum Readiness {
        NOT_INSTALLED,
        READY
    }

    /**
     * Paired with Mode in every snapshot. HISTORY_UNVERIFIED, HISTORY_PROBE_FAILED and
     * RUNTIME_STATE_UNVERIFIED come from historyFailure; each other reason is fixed by one branch
     * of publish.
     */
    public enum Reason {
        NOT_INITIALIZED,
        MAIN_ONLY_NATIVE,
        ADDITIONAL_GROUPS,
        HISTORY_UNVERIFIED,
        HISTORY_PROBE_FAILED,
        RUNTIME_STATE_UNVERIFIED,
        UNRESOLVED_RECOVERY,
        LIVE_STATE_RETAINED,
        NON_MAIN_PROFILES_REMAIN,
        METADATA_INVALID,
        SHUTDOWN
    }

    /**
     * Summary reported by the playerdata owner. Counters expose retained work but are
     * never proof that no work occurred.
     */
    public record Safety(boolean verified,
                         boolean allProfilesAtMain,
                         int operations,
                         int sessions,
                         int mainLeases,
                         int unresolvedRecovery) {
        /**
         * Rejects any negative counter, so every Safety the gate holds has counters of zero or
         * more.
         */
        public Safety {
            if (operations < 0 || sessions < 0 || mainLeases < 0 || unresolvedRecovery < 0) {
                throw new IllegalArgumentException("Negative playerdata activation counters");
            }
        }

        /**
         * Used when the save has no history directory: verified, every profile at main and no
         * retained work. Publish maps this to OFF_MAIN_ONLY when exactly one group exists.
         */
        public static Safety pristineMain() {
            return new Safety(true, true, 0, 0, 0, 0);
        }

        /**
         * Starting value of the gate. Once the gate is bound and metadata is known, publish turns
         * it into VERIFICATION_REQUIRED, or into RECOVERY_REQUIRED after a failed probe.
         */
        public static Safety unverified() {
            return new Safety(false, false, 0, 0, 0, 0);
        }
    }

    public record Snapshot(Mode mode,
                           Reason reason,
                           int inventoryGroups,
                           Readiness readiness,
                           Safety safety) {
        public Snapshot {
            Objects.requireNonNull(mode);
            Objects.requireNonNull(reason);
            Objects.requireNonNull(readiness);
            Objects.requireNonNull(safety);
            if (inventoryGroups < 0) throw new IllegalArgumentException("Negative inventory group count");
        }

        /**
         * True only for two or more groups; zero or one group needs no separate inventories.
         */
        public boolean isolationRequired() {
            return inventoryGroups > 1;
        }

        public boolean nativeOnlyAllowed() {
            return mode == Mode.OFF_MAIN_ONLY;
        }

        public boolean runtimeMayStart() {
            return mode == Mode.READY_TO_START;
        }

        public String diagnostic() {
            // A failed probe or any unresolved recovery gives REQUIRED; otherwise verified gives
            // NOT_REQUIRED, and unverified gives VERIFICATION_PENDING. For example, verified=true
            // with unresolvedRecovery=1 still reports REQUIRED.
            final String recovery = reason == Reason.HISTORY_PROBE_FAILED
                    || safety.unresolvedRecovery() > 0
                    ? "REQUIRED"
                    : safety.verified() ? "NOT_REQUIRED" : "VERIFICATION_PENDING";
            return "PLAYERDATA activation=" + mode
                    + " reason=" + reason
                    + " inventory_groups=" + inventoryGroups
                    + " isolation_required=" + isolationRequired()
                    + " runtime_readiness=" + readiness
                    + " native_only=" + nativeOnlyAllowed()
                    + " safety_verified=" + safety.verified()
                    + " recovery_status=" + recovery
                    + " operations=" + safety.operations()
                    + " sessions=" + safety.sessions()
                    + " main_leases=" + safety.mainLeases()
                    + " unresolved_recovery=" + safety.unresolvedRecovery()
                    + "; unverified counters are not proof of clean history;"
                    + " runtime lifecycle is reported by PLAYERDATA OWNER";
        }
    }

    private final Consumer<String> log;
    private final Consumer<String> warning;
    /**
     * This field and those below are only written inside synchronized methods, and publish reads
     * them under the same lock.
     */
    private Readiness readiness;
    private Safety safety = Safety.unverified();
    /**
     * Used as the reason when safety is unverified. Only HISTORY_PROBE_FAILED turns that state
     * into RECOVERY_REQUIRED instead of VERIFICATION_REQUIRED.
     */
    private Reason historyFailure = Reason.HISTORY_UNVERIFIED;
    private Path save;
    private int groups;
    private boolean bound;
    private boolean metadataKnown;
    private boolean metadataInvalid;
    private boolean stopped;
    /**
     * Volatile so snapshot() sees the latest published value without the lock. It is replaced
     * whole, never mutated.
     */
    private volatile Snapshot current;

    public PlayerDataActivationGate(Readiness readiness,
                                    Consumer<String> log,
                                    Consumer<String> warning) {
        this.readiness = Objects.requireNonNull(readiness);
        this.log = Objects.requireNonNull(log);
        this.warning = Objects.requireNonNull(warning);
        // Built directly rather than through publish, so construction logs nothing.
        this.current = new Snapshot(Mode.UNINITIALIZED, Reason.NOT_INITIALIZED, 0,
                readiness, safety);
    }

    /**
     * Binds the current world root. A missing history namespace is treated as pristine;
     * existing history stays unverified, and a failed probe requires recovery.
     */
    public synchronized void bindSave(Path activeSave) {
        if (stopped) throw new IllegalStateException("Playerdata activation is stopped");
        // Made absolute and normalized so that equivalent spellings of one path compare equal when
        // the same save is bound again.
        final Path requested = Objects.requireNonNull(activeSave)
                .toAbsolutePath().normalize();
        // Binding the same path again returns without probing again. Any other path is refused for
        // the life of the gate.
        if (bound) {
            if (!requested.equals(save)) {
                throw new IllegalStateException("Playerdata activation is already bound to another save");
            }
            return;
        }
        // Marked bound before probing, so a failed probe still leaves the gate bound and
        // runtimeState calls are accepted.
        save = requested;
        bound = true;
        try {
            // toRealPath follows links and requires the root to exist. A missing root, or one
            // whose real path differs from its normalized absolute form (for example, a root
            // reached through a symbolic link), ends in the catch as HISTORY_PROBE_FAILED.
            if (!save.toRealPath().equals(save)
                    || !Files.isDirectory(save, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Unsafe playerdata save root");
            }
            final Path parent = save.resolve("hworld");
            final Path profiles = parent.resolve("player-profiles");
            // History counts as present only when both hworld and hworld/player-profiles are real
            // directories. If hworld is absent, the second probe is skipped by short-circuit
            // evaluation, and unsafe entries throw into the catch.
            if (!directoryAbsent(parent) && !directoryAbsent(profiles)) {
                safety = Safety.unverified();
                historyFailure = Reason.HISTORY_UNVERIFIED;
            } else {
                safety = Safety.pristineMain();
                historyFailure = Reason.HISTORY_UNVERIFIED;
            }
        } catch (IOException | SecurityException failure) {
            safety = Safety.unverified();
            historyFailure = Reason.HISTORY_PROBE_FAILED;
        }
        publish();
    }

    /**
     * Returns true only on NoSuchFileException and false for a real, unlinked directory. A plain
     * file, a symbolic link, a path whose real form differs, or any other I/O error throws. With
     * NOFOLLOW_LINKS, a link is reported as a link instead of being followed.
     */
    private static boolean directoryAbsent(Path path) throws IOException {
        try {
            final var attributes = Files.readAttributes(path,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isDirectory()
                    || attributes.isSymbolicLink()
                    || !path.toRealPath().equals(path)) {
                throw new IOException("Unsafe playerdata history path");
            }
            return false;
        } catch (NoSuchFileException absent) {
            return true;
        }
    }

    public synchronized void configurationLoaded(InventoryGroupsConfiguration configuration) {
        if (stopped) return;
        // Exactly one group is the only count that can lead to DRAIN_REQUIRED or OFF_MAIN_ONLY;
        // any other count, including zero, takes the ADDITIONAL_GROUPS branch.
        groups = Objects.requireNonNull(configuration).groups().size();
        metadataKnown = true;
        // A good load clears an earlier unavailable flag.
        metadataInvalid = false;
        publish();
    }

    public synchronized void configurationUnavailable() {
        if (stopped) return;
        // Marking metadata as known moves the gate out of UNINITIALIZED and into INVALID_METADATA.
        metadataKnown = true;
        metadataInvalid = true;
        publish();
    }

    /** Receives runtime state reported by the playerdata owner. */
    public synchronized void runtimeState(Readiness readiness, Safety safety) {
        if (stopped) return;
        if (!bound) throw new IllegalStateException("Bind the active save before reporting playerdata runtime state");
        this.readiness = Objects.requireNonNull(readiness);
        Objects.requireNonNull(safety);
        // An unverified report forces allProfilesAtMain to false and keeps the larger
        // unresolvedRecovery count, so such a report cannot lower pending recovery. For example, a
        // held count of 2 and a reported 0 stay at 2. A probe failure reason is kept.
        if (!safety.verified()) {
            this.safety = new Safety(false, false, safety.operations(),
                    safety.sessions(), safety.mainLeases(),
                    Math.max(this.safety.unresolvedRecovery(), safety.unresolvedRecovery()));
            if (historyFailure != Reason.HISTORY_PROBE_FAILED) {
                historyFailure = Reason.RUNTIME_STATE_UNVERIFIED;
            }
        } else {
            // A verified report replaces safety whole and resets historyFailure, so a later
            // unverified report yields VERIFICATION_REQUIRED rather than probe-failure recovery.
            this.safety = safety;
            historyFailure = Reason.RUNTIME_STATE_UNVERIFIED;
        }
        publish();
    }

    public Snapshot snapshot() {
        return current;
    }

    /**
     * Terminal: after this, bindSave throws and the other input methods return without effect.
     */
    public synchronized void stopped() {
        stopped = true;
        publish();
    }

    private void publish() {
        final Mode mode;
        final Reason reason;
        // The first matching branch wins. For example, if bound, metadata is valid with 2 groups,
        // safety is verified and readiness is READY, the result is READY_TO_START. The same state
        // with 1 group, every profile at main and all counters zero gives OFF_MAIN_ONLY.
        if (stopped) {
            mode = Mode.STOPPED;
            reason = Reason.SHUTDOWN;
        } else if (!bound || !metadataKnown) {
            mode = Mode.UNINITIALIZED;
            reason = Reason.NOT_INITIALIZED;
        } else if (metadataInvalid) {
            mode = Mode.INVALID_METADATA;
            reason = Reason.METADATA_INVALID;
        } else if (safety.unresolvedRecovery() > 0) {
            mode = Mode.RECOVERY_REQUIRED;
            reason = Reason.UNRESOLVED_RECOVERY;
        } else if (!safety.verified()) {
            mode = historyFailure == Reason.HISTORY_PROBE_FAILED
                    ? Mode.RECOVERY_REQUIRED : Mode.VERIFICATION_REQUIRED;
            reason = historyFailure;
        } else if (groups != 1) {
            mode = readiness == Readiness.READY
                    ? Mode.READY_TO_START : Mode.WAITING_RUNTIME;
            reason = Reason.ADDITIONAL_GROUPS;
        } else if (!safety.allProfilesAtMain()) {
            mode = Mode.DRAIN_REQUIRED;
            reason = Reason.NON_MAIN_PROFILES_REMAIN;
        } else if (safety.operations() > 0
                || safety.sessions() > 0
                || safety.mainLeases() > 0) {
            mode = Mode.DRAIN_REQUIRED;
            reason = Reason.LIVE_STATE_RETAINED;
        } else {
            mode = Mode.OFF_MAIN_ONLY;
            reason = Reason.MAIN_ONLY_NATIVE;
        }
        final Snapshot newSnapshot = new Snapshot(mode, reason, groups, readiness,
                safety);
        // Record equality covers every component, including Safety, so an input that changes
        // nothing is not logged again.
        if (newSnapshot.equals(current)) return;
        current = newSnapshot;
        // Recovery, invalid metadata and draining go to the warning sink; every other mode goes to
        // the normal log.
        if (mode == Mode.RECOVERY_REQUIRED || mode == Mode.INVALID_METADATA
                || mode == Mode.DRAIN_REQUIRED) {
            warning.accept(newSnapshot.diagnostic());
        } else {
            log.accept(newSnapshot.diagnostic());
        }
    }
}
