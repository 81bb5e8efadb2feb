/*
 * Holds at most one protection entry per player, pairing a NativeMainSnapshot with a lease that
 * carries a random generation, and charges each snapshot's retainedBytes against a fixed budget.
 * hold creates an entry, replace swaps in a new snapshot under a new generation, and mainRestored
 * removes it and releases its bytes. replace, protectedDocument, verifyLease and mainRestored
 * reject a lease whose generation is no longer current. filter applies the snapshot to any
 * outgoing data for the player without needing a lease. Every method synchronizes on the instance,
 * so the map and the byte total always change together.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;

/**
 * Holds per-player native MAIN protection leases within a shared memory budget.
 */
public final class NativeMainSaveGuard {
    /**
     * This is a subclass of IllegalStateException, so a catch of IllegalStateException also
     * catches it; callers that treat it separately must catch it first.
     */
    public static final class CapacityExceeded extends IllegalStateException {
        public CapacityExceeded() {
            super("Native main protection memory budget exhausted");
        }
    }
    /**
     * Leases compare as records, so issuing a new random generation makes every earlier lease for
     * that player stale.
     */
    public record Lease(UUID playerId, UUID generation) {}

    private record Held(Lease lease, NativeMainSnapshot snapshot) {}

    private final Map<UUID, Held> held = new HashMap<>();
    private final long memoryLimit;
    /**
     * Running total of the held snapshots' bytes; it stays between 0 and memoryLimit.
     */
    private long retainedBytes;

    public NativeMainSaveGuard(final long memoryLimit) {
        if (memoryLimit < 1L) throw new IllegalArgumentException("Invalid native protection budget");
        this.memoryLimit = memoryLimit;
    }

    public synchronized Lease hold(final NativeMainSnapshot snapshot) {
        Objects.requireNonNull(snapshot);
        if (held.containsKey(snapshot.playerId())) {
            throw new IllegalStateException("Native main is already protected for this player");
        }
        // Uses subtraction to avoid long overflow; with a limit of 100, 70 already held and a
        // 40-byte snapshot, 40 > 30 and the call throws.
        if (snapshot.retainedBytes() > memoryLimit - retainedBytes) {
            throw new CapacityExceeded();
        }
        final var lease = new Lease(snapshot.playerId(), UUID.randomUUID());
        held.put(snapshot.playerId(), new Held(lease, snapshot));
        retainedBytes += snapshot.retainedBytes();
        return lease;
    }

    public synchronized Lease replace(final Lease previous, final NativeMainSnapshot snapshot) {
        Objects.requireNonNull(previous);
        Objects.requireNonNull(snapshot);
        final var entry = held.get(previous.playerId());
        if (entry == null || !entry.lease().equals(previous)) {
            throw new IllegalStateException("Stale native main protection lease");
        }
        // The replacement must belong to the same player and carry the same data version as the
        // snapshot it replaces.
        if (!previous.playerId().equals(snapshot.playerId())
                || entry.snapshot().dataVersion() != snapshot.dataVersion()) {
            throw new IllegalArgumentException("Foreign native MAIN handover baseline");
        }
        // The old snapshot's bytes are freed before the check: with a limit of 100, 90 held
        // including an old 50, a new 60 fits because 60 <= 100 - 40.
        final long remaining = retainedBytes - entry.snapshot().retainedBytes();
        if (snapshot.retainedBytes() > memoryLimit - remaining) throw new CapacityExceeded();
        final var next = new Lease(previous.playerId(), UUID.randomUUID());
        held.put(previous.playerId(), new Held(next, snapshot));
        retainedBytes = remaining + snapshot.retainedBytes();
        return next;
    }

    /**
     * No lease is checked; outgoing is changed in place and returned, and data for an unprotected
     * player passes through unchanged.
     */
    public synchronized CompoundTag filter(final UUID playerId, final CompoundTag outgoing) {
        final var entry = held.get(playerId);
        if (entry != null) entry.snapshot().protect(outgoing);
        return outgoing;
    }

    public synchronized CompoundTag protectedDocument(
            final Lease lease,
            final CompoundTag fresh,
            final ProfileStorageLimits limits) {
        final var entry = held.get(lease.playerId());
        if (entry == null || !entry.lease().equals(lease)) {
            throw new IllegalStateException("Stale native main protection lease");
        }
        // The snapshot works on a copy, so fresh itself is not modified.
        return entry.snapshot().preserveMainIn(fresh, limits);
    }

    public synchronized boolean suppressNativeJson(final UUID playerId) {
        return held.containsKey(playerId);
    }

    public synchronized boolean hasProtection() {
        return !held.isEmpty();
    }

    public synchronized long retainedBytes() {
        return retainedBytes;
    }

    /** Confirms that the lease still owns the current generation. */
    public synchronized void verifyLease(final Lease lease) {
        final var entry = held.get(Objects.requireNonNull(lease).playerId());
        if (entry == null || !entry.lease().equals(lease)) {
            throw new IllegalStateException("Stale native main protection lease");
        }
    }

    /**
     * Removes the protection held by this lease and releases its memory budget.
     */
    public synchronized void mainRestored(final Lease lease) {
        final var entry = held.get(lease.playerId());
        if (entry == null || !entry.lease().equals(lease)) {
            throw new IllegalStateException("Stale native main protection lease");
        }
        // The entry is removed only after the lease has been confirmed as current, so a stale
        // lease can never free another generation's bytes.
        held.remove(lease.playerId());
        retainedBytes -= entry.snapshot().retainedBytes();
    }
}
