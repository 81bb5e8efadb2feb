/*
 * Tracks at most one pending deletion confirmation per actor, each expiring 60 seconds after it is
 * issued, as measured by an injectable nanosecond clock. request purges expired entries and then
 * records or replaces the actor's entry. consume succeeds once, for the same group, before expiry.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Short-lived deletion confirmations with bounded memory. */
final class InventoryGroupDeletionConfirmations {
    private static final long TTL = TimeUnit.SECONDS.toNanos(60);
    private static final int MAX_PENDING = 1_024;
    private final Map<String, Pending> pending = new HashMap<>();
    private final LongSupplier clock;

    InventoryGroupDeletionConfirmations() {
        this(System::nanoTime);
    }

    /**
     * Lets a caller supply its own clock in place of System.nanoTime.
     */
    InventoryGroupDeletionConfirmations(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    boolean request(String actor, String groupId) {
        long now = clock.getAsLong();
        pending.entrySet().removeIf(entry -> now - entry.getValue().issuedAt() >= TTL);
        // With 1024 other actors pending, a new actor is refused, but an actor that already has an
        // entry can always replace it.
        if (!pending.containsKey(actor) && pending.size() >= MAX_PENDING) {
            return false;
        }
        pending.put(actor, new Pending(groupId, now));
        return true;
    }

    boolean consume(String actor, String groupId) {
        Pending value = pending.get(actor);
        if (value == null) {
            return false;
        }
        // consume also removes an entry it finds expired.
        if (clock.getAsLong() - value.issuedAt() >= TTL) {
            pending.remove(actor);
            return false;
        }
        // A mismatched group leaves the pending entry in place.
        if (!value.groupId().equals(groupId)) {
            return false;
        }
        pending.remove(actor);
        return true;
    }

    void clear() {
        pending.clear();
    }

    private record Pending(String groupId, long issuedAt) {
    }
}
