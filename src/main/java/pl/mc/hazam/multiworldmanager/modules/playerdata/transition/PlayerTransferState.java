/*
 * Keeps an immutable per-player ledger: which inventory group is active, the revision of each
 * secondary group profile, and at most one journaled operation in progress. Each transition method
 * checks the current phase, then builds a new state through next, which bumps revision and re-runs
 * every constructor check while leaving this instance unchanged. Operations go through begin and
 * prepared; transfers and respawns then go through applying, respawns also go through respawned,
 * and all end with finish. A checkpoint goes straight from prepared to finish.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

public record PlayerTransferState(UUID playerId, long revision, String activeGroup,
                                  Map<String, Long> profiles, Pending pending) {
    public enum Phase { STARTED, PREPARED, APPLYING, APPLIED }
    public enum Kind { TRANSFER, CHECKPOINT, RESPAWN }

    public record Pending(UUID operationId, UUID sessionId, String sourceGroup, String targetGroup,
                          TransferPosition source, TransferPosition target, Phase phase, Kind kind) {
        /**
         * Defaults kind to TRANSFER, so calls through this constructor are refused when both
         * groups are equal.
         */
        public Pending(UUID operationId, UUID sessionId, String sourceGroup, String targetGroup,
                TransferPosition source, TransferPosition target, Phase phase) {
            this(operationId, sessionId, sourceGroup, targetGroup, source, target, phase, Kind.TRANSFER);
        }
        public Pending {
            Objects.requireNonNull(operationId); Objects.requireNonNull(sessionId);
            Objects.requireNonNull(source); Objects.requireNonNull(target); Objects.requireNonNull(phase); Objects.requireNonNull(kind);
            // Groups are checked first, so a null group fails with NullPointerException before
            // equals is called on it.
            group(sourceGroup); group(targetGroup);
            if (kind == Kind.TRANSFER && sourceGroup.equals(targetGroup))
                throw new IllegalArgumentException("Same-group movement needs no profile transaction");
            if (kind == Kind.CHECKPOINT && (!sourceGroup.equals(targetGroup) || !source.equals(target)
                    || phase != Phase.STARTED && phase != Phase.PREPARED))
                throw new IllegalArgumentException("Checkpoint cannot change group, position or apply a profile");
            if (kind != Kind.RESPAWN && phase == Phase.APPLIED)
                throw new IllegalArgumentException("Only respawn has a post-replacement save phase");
        }
        /**
         * The copy goes through the compact constructor again, so moving a CHECKPOINT to APPLYING,
         * for example, throws here.
         */
        Pending phase(Phase value) {
            return new Pending(operationId, sessionId, sourceGroup, targetGroup, source, target, value, kind);
        }
    }

    /**
     * profiles is copied into a sorted unmodifiable map in which main never appears and counts as
     * revision 0. A pending operation must start from the active group, and after STARTED its
     * target must be main or recorded.
     */
    public PlayerTransferState {
        Objects.requireNonNull(playerId); group(activeGroup); Objects.requireNonNull(profiles);
        if (revision < 1 || profiles.size() > 1024) throw new IllegalArgumentException("Invalid ledger size/revision");
        TreeMap<String, Long> copy = new TreeMap<>();
        profiles.forEach((id, value) -> {
            group(id);
            if (id.equals("main") || value == null || value < 1) throw new IllegalArgumentException("Invalid secondary profile revision");
            copy.put(id, value);
        });
        profiles = Collections.unmodifiableMap(copy);
        if (!activeGroup.equals("main") && !profiles.containsKey(activeGroup))
            throw new IllegalArgumentException("Active profile is not recorded");
        if (pending != null && !activeGroup.equals(pending.sourceGroup()))
            throw new IllegalArgumentException("Journal source does not match active group");
        if (pending != null && pending.phase() != Phase.STARTED && !pending.targetGroup().equals("main")
                && !profiles.containsKey(pending.targetGroup()))
            throw new IllegalArgumentException("Prepared destination profile is not recorded");
    }

    public static PlayerTransferState initial(UUID player) { return new PlayerTransferState(player, 1, "main", Map.of(), null); }
    public long profileRevision(String group) { group(group); return profiles.getOrDefault(group, 0L); }

    public PlayerTransferState begin(Pending operation) {
        if (pending != null || operation.phase() != Phase.STARTED) throw new IllegalStateException("Another transfer requires recovery");
        return next(activeGroup, profiles, operation);
    }

    /**
     * loaded must equal exactly the recorded revisions, with the source bumped by one and, for a
     * group change, the target recorded at 1 or more. For example, profiles {A=3} and a transfer A
     * to B expect {A=4, B=1}; a B already at 5 stays 5, and a source of main gets no bump.
     */
    public PlayerTransferState prepared(Map<String, Long> loaded) {
        requirePhase(Phase.STARTED);
        TreeMap<String, Long> expected = new TreeMap<>(profiles);
        if (!pending.sourceGroup().equals("main"))
            expected.put(pending.sourceGroup(), Math.incrementExact(profileRevision(pending.sourceGroup())));
        if ((pending.kind() == Kind.TRANSFER || pending.kind() == Kind.RESPAWN && !pending.sourceGroup().equals(pending.targetGroup()))
                && !pending.targetGroup().equals("main"))
            expected.put(pending.targetGroup(), Math.max(1L, profileRevision(pending.targetGroup())));
        if (!expected.equals(loaded)) throw new IllegalArgumentException("Persisted profile revisions do not match the transfer");
        return next(activeGroup, expected, pending.phase(Phase.PREPARED));
    }

    public PlayerTransferState applying() { requirePhase(Phase.PREPARED);
        if (pending.kind() == Kind.CHECKPOINT) throw new IllegalStateException("Checkpoint does not apply a profile");
        return next(activeGroup, profiles, pending.phase(Phase.APPLYING)); }

    /**
     * For example, after prepared left {A=4, B=1} with A active and target B, saved must be {A=5,
     * B=2}; a same-group respawn bumps only the active group.
     */
    public PlayerTransferState respawned(Map<String, Long> saved) {
        requirePhase(Phase.APPLYING); if (pending.kind() != Kind.RESPAWN) throw new IllegalStateException("Not a respawn journal");
        TreeMap<String, Long> expected = new TreeMap<>(profiles);
        if (!activeGroup.equals("main")) expected.put(activeGroup, Math.incrementExact(profileRevision(activeGroup)));
        if (!pending.targetGroup().equals(activeGroup) && !pending.targetGroup().equals("main"))
            expected.put(pending.targetGroup(), Math.incrementExact(profileRevision(pending.targetGroup())));
        if (!expected.equals(saved)) throw new IllegalArgumentException("Invalid post-respawn profile revisions");
        return next(activeGroup, expected, pending.phase(Phase.APPLIED));
    }

    /**
     * Commit makes the target group active and abort keeps the source; both clear the journal and
     * keep the recorded revisions, including those bumped by prepared. Only a TRANSFER may abort,
     * and it may do so in any phase.
     */
    public PlayerTransferState finish(boolean commit) {
        if (pending == null) throw new IllegalStateException("No pending transaction");
        if (pending.kind() == Kind.CHECKPOINT) {
            if (!commit) throw new IllegalStateException("Checkpoint cannot be aborted after a possibly published write");
            requirePhase(Phase.PREPARED);
        } else if (pending.kind() == Kind.RESPAWN) {
            if (!commit) throw new IllegalStateException("Respawn requires inspection, not a stale rollback");
            requirePhase(Phase.APPLIED);
        } else if (commit) requirePhase(Phase.APPLYING);
        return next(commit ? pending.targetGroup() : activeGroup, profiles, null);
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text it cannot parse, such as MAIN. The
     * round trip refuses forms it parses but prints differently, such as upper-case hex, so each
     * group has one spelling.
     */
    public static String group(String value) {
        Objects.requireNonNull(value);
        if (!value.equals("main") && !UUID.fromString(value).toString().equals(value))
            throw new IllegalArgumentException("Noncanonical inventory group");
        return value;
    }
    /**
     * Math.incrementExact throws on overflow instead of letting the revision wrap to a negative
     * value.
     */
    private PlayerTransferState next(String active, Map<String, Long> revisions, Pending value) {
        return new PlayerTransferState(playerId, Math.incrementExact(revision), active, revisions, value);
    }
    private void requirePhase(Phase value) {
        if (pending == null || pending.phase() != value) throw new IllegalStateException("Unexpected journal phase");
    }
}
