/*
 * Keeps one pending deletion confirmation per administrator, each for a named target, and each
 * expires after a timeout. request stores or replaces that administrator's slot; consume must
 * later be called with the same name, ignoring case, before the deadline to get the target back.
 * Every method is synchronized and works on one shared HashMap. Expiry is tested as clock minus
 * deadline >= 0, which stays correct across long overflow of System.nanoTime values.
 */
package pl.mc.hazam.multiworldmanager.modules.administration;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.LongSupplier;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * One expiring, target-specific confirmation slot per administrator.
 */
public final class DeletionConfirmations<T> {

    /**
     * expires is an absolute deadline in clock units, not a remaining duration.
     */
    private record Pending<T>(String name, T target, long expires) {
    }

    private final HashMap<String, Pending<T>> pending = new HashMap<>();

    private final LongSupplier clock;

    /**
     * The timeout is in nanoseconds, so a custom clock must also count nanoseconds.
     */
    private final long ttl;

    public DeletionConfirmations() {
        this(System::nanoTime, Duration.ofSeconds(60));
    }

    public DeletionConfirmations(LongSupplier clock, Duration timeout) {
        this.clock = clock;
        this.ttl = timeout.toNanos();
    }

    public synchronized void request(String actor, String name, T target) {
        // Expired slots are purged first so they do not count toward the cap below.
        pending.values().removeIf(existing -> clock.getAsLong() - existing.expires() >= 0);
        // At most 256 live slots: when 256 are held, a new administrator is refused, but one who
        // already holds a slot may still replace it.
        if (pending.size() >= 256 && !pending.containsKey(actor)) {
            throw new IllegalStateException(Messages.english("messages.deletion_confirmations.8d3b3dccf9"));
        }
        // A new request overwrites the earlier one, so only the latest target can be confirmed.
        pending.put(actor, new Pending<>(name, target, clock.getAsLong() + ttl));
    }

    public synchronized T consume(String actor, String name) {
        Pending<T> existing = pending.get(actor);
        if (existing == null) {
            throw new IllegalArgumentException(Messages.english("messages.deletion_confirmations.35d71f6806"));
        }
        // Example: with a 60 s timeout and a request at t=0, the deadline is 60e9 ns; consuming at
        // t=60e9 gives 0 >= 0, so the slot is removed as expired.
        if (clock.getAsLong() - existing.expires() >= 0) {
            pending.remove(actor);
            throw new IllegalArgumentException(Messages.english("messages.deletion_confirmations.c70b000e6b"));
        }
        // A wrong name keeps the slot, so the administrator can retry before it expires.
        if (!existing.name().equalsIgnoreCase(name)) {
            throw new IllegalArgumentException(Messages.english("messages.deletion_confirmations.a2fda947ce", existing.name()));
        }
        // The slot is removed on success, so each confirmation can be used only once.
        pending.remove(actor);
        return existing.target();
    }

    public synchronized List<String> suggestions(String actor) {
        Pending<T> existing = pending.get(actor);
        // Expired slots are hidden here but not removed; only request and consume remove them.
        return existing == null || clock.getAsLong() - existing.expires() >= 0
                ? List.of() : List.of(existing.name());
    }

    public synchronized T peek(String actor) {
        Pending<T> existing = pending.get(actor);
        // Returns null for both a missing and an expired slot without removing anything.
        return existing == null || clock.getAsLong() - existing.expires() >= 0 ? null : existing.target();
    }
}
