/*
 * Tracks the lifecycle of each numbered world and orders load, unload, idle-unload and maintenance
 * requests against it. Each world id gets an Entry, created on first use and held in a concurrent
 * map, and the code that changes an Entry runs while holding that Entry's monitor. Requests for
 * one world are therefore ordered, while different worlds proceed independently. Loads and unloads
 * are handed to the WorldRuntimeAdapter on the operation executor and raced against a scheduler
 * timeout, and their outcome is written back into the Entry. Player counts, teleport and reference
 * tokens, and maintenance tokens feed unloadBlocker, which decides whether an idle-unload timer
 * may be armed; after close() new requests are turned away and pending futures are completed.
 */
package pl.mc.hazam.multiworldmanager.modules.lifecycle;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleSnapshot;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleState;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldgenUnavailableException;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldLifecycleService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    private final WorldRuntimeAdapter adapter;
    private final Executor operationExecutor;
    private final ScheduledExecutorService scheduler;
    private final Duration operationTimeout;
    private final Duration idleTimeout;
    /**
     * One Entry per world id, created by computeIfAbsent in every public method except
     * underMaintenance and never removed here; the map only serves lookup, while the code shown
     * reads or writes an Entry's fields inside synchronized(entry).
     */
    private final Map<Integer, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Volatile so that the flag written by close() is seen by request methods that read it before
     * taking any Entry lock.
     */
    private volatile boolean closed;

    public WorldLifecycleService(WorldRuntimeAdapter adapter, Executor operationExecutor, ScheduledExecutorService scheduler, Duration operationTimeout, Duration idleTimeout) {
        this.adapter = adapter;
        this.operationExecutor = operationExecutor;
        this.scheduler = scheduler;
        this.operationTimeout = operationTimeout;
        this.idleTimeout = idleTimeout;
    }

    public CompletableFuture<WorldOperationResult> requestLoad(int worldId) {
        return requestLoad(worldId, "API");
    }

    /**
     * Checks run in a fixed order: closed, maintenance, adapter load blocker, unsupported adapter,
     * already loaded, load in flight, unload in flight, leftover handle, then a new load. For
     * example, two concurrent callers on a LOADING world both get the same activeOperation future,
     * so adapter.load runs once.
     */
    public CompletableFuture<WorldOperationResult> requestLoad(int worldId, String trigger) {
        if (closed) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.FAILED,
                    worldId,
                    Messages.english("messages.world_lifecycle_service.1940ad9e50")));
        }
        // Holding the Entry lock keeps the state checks and the switch to LOADING atomic with
        // respect to unloads and token changes for the same world.
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (entry.maintenance) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.BUSY,
                        worldId,
                        Messages.english("messages.world_lifecycle_service.49976e0b7f")));
            }
            Optional<String> blocker = adapter.loadBlocker(worldId);
            if (blocker.isPresent()) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.UNAVAILABLE,
                        worldId,
                        blocker.get()));
            }
            // The idle countdown is cancelled before the support and state checks, so even a
            // request rejected as unsupported leaves no idle timer; the LOADED branch below rearms
            // it at once.
            cancelIdleUnload(entry);
            if (!adapter.supported()) {
                entry.state = WorldLifecycleState.FAILED;
                entry.lastError = adapter.unsupportedReason();
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.UNSUPPORTED,
                        worldId,
                        adapter.unsupportedReason()));
            }
            if (entry.state == WorldLifecycleState.LOADED) {
                refreshIdleUnload(entry);
                return CompletableFuture.completedFuture(WorldOperationResult.success(
                        worldId,
                        Messages.english("messages.world_lifecycle_service.c423ff515b")));
            }
            if (entry.state == WorldLifecycleState.LOADING) {
                return entry.activeOperation;
            }
            // settledUnload completes only when the adapter really finishes, so the retried
            // request sees UNLOADED or LOADED rather than UNLOADING. If close() fails
            // settledUnload, the exception passes through thenCompose to this caller.
            if (entry.state == WorldLifecycleState.UNLOADING) {
                // Retry the load once the running unload has settled.
                return entry.settledUnload.thenCompose(ignored -> requestLoad(worldId, trigger));
            }
            // Reached when a handle is still attached in a non-LOADED state, for example FAILED
            // set by the unsupported branch on an adopted world; the request is answered BUSY and
            // no load starts.
            if (entry.handle != null) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.BUSY,
                        worldId,
                        Messages.english("messages.world_lifecycle_service.15524b879e")));
            }
            // LOADING is set before invokeLoad schedules anything, so a concurrent requestLoad
            // waiting on the lock finds LOADING and joins activeOperation.
            entry.state = WorldLifecycleState.LOADING;
            entry.lastError = null;
            CompletableFuture<WorldOperationResult> result = invokeLoad(worldId, entry, trigger);
            entry.activeOperation = result;
            return result;
        }
    }

    public CompletableFuture<WorldOperationResult> requestUnload(int worldId) {
        return requestUnload(worldId, "ADMIN_OR_API");
    }

    /**
     * Checks run in order: closed, adapter unload support, adapter support, already unloaded,
     * unload in flight, load in flight, blockers, no handle, then save followed by unload.
     */
    public CompletableFuture<WorldOperationResult> requestUnload(int worldId, String trigger) {
        if (closed) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.FAILED,
                    worldId,
                    Messages.english("messages.world_lifecycle_service.1940ad9e50")));
        }
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (!adapter.supportsUnload()) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.UNSUPPORTED,
                        worldId,
                        Messages.english("messages.world_lifecycle_service.4d27c5b3dd")));
            }
            if (!adapter.supported()) {
                entry.state = WorldLifecycleState.FAILED;
                entry.lastError = adapter.unsupportedReason();
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.UNSUPPORTED,
                        worldId,
                        adapter.unsupportedReason()));
            }
            // UNLOADED while still holding a handle is not treated as done; it falls through to
            // the blocker checks and may be unloaded.
            if (entry.state == WorldLifecycleState.UNLOADED && entry.handle == null) {
                return CompletableFuture.completedFuture(WorldOperationResult.success(
                        worldId,
                        Messages.english("messages.world_lifecycle_service.24eff8d51c")));
            }
            if (entry.state == WorldLifecycleState.UNLOADING) {
                // If this unload already timed out, this is the completed timed-out result, while
                // state stays UNLOADING until the adapter finishes.
                return entry.activeOperation;
            }
            if (entry.state == WorldLifecycleState.LOADING) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.BUSY,
                        worldId,
                        Messages.english("messages.world_lifecycle_service.ff18aa703a")));
            }
            String blocker = unloadBlocker(entry);
            if (blocker != null) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.BUSY,
                        worldId,
                        blocker));
            }
            // A FAILED or other non-UNLOADED entry with no handle is set to UNLOADED and reported
            // as a success without calling the adapter.
            if (entry.handle == null) {
                entry.state = WorldLifecycleState.UNLOADED;
                return CompletableFuture.completedFuture(WorldOperationResult.success(
                        worldId,
                        Messages.english("messages.world_lifecycle_service.c5298561eb")));
            }

            // The idle timer is dropped because the world is leaving LOADED; it is rearmed only if
            // the unload fails and the state returns to LOADED.
            cancelIdleUnload(entry);
            entry.state = WorldLifecycleState.UNLOADING;
            entry.lastError = null;
            LOG.info(Messages.english("messages.world_lifecycle_service.97d681f5c3"), worldId, trigger,
                    entry.players, entry.pendingTeleports, entry.activeReferences);
            // The handle captured under the lock is passed explicitly, so the asynchronous save
            // and unload act on that handle.
            CompletableFuture<WorldOperationResult> result = invokeUnload(worldId, entry, entry.handle);
            entry.activeOperation = result;
            return result;
        }
    }

    /**
     * Negative counts throw; an unchanged count returns without touching the idle timer. Example:
     * going from 1 to 0 players on an unblocked LOADED world arms the idle unload, and going from
     * 0 to 2 cancels it through the blocker check in refreshIdleUnload.
     */
    public void setPlayerCount(int worldId, int players) {
        if (players < 0) {
            throw new IllegalArgumentException(Messages.english("messages.world_lifecycle_service.62a94631fe"));
        }
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (entry.players == players) {
                return;
            }
            entry.players = players;
            refreshIdleUnload(entry);
        }
    }

    /**
     * Registers a world loaded outside invokeLoad. It is ignored while a load or unload is in
     * flight, so that operation's completion decides the state; otherwise it replaces any handle
     * and player count and arms the idle timer.
     */
    public void adopt(WorldRuntimeHandle handle, int players) {
        Entry entry = entries.computeIfAbsent(handle.worldId(), Entry::new);
        synchronized (entry) {
            if (entry.state == WorldLifecycleState.LOADING
                    || entry.state == WorldLifecycleState.UNLOADING) {
                return;
            }
            entry.handle = handle;
            entry.state = WorldLifecycleState.LOADED;
            entry.players = players;
            entry.lastError = null;
            refreshIdleUnload(entry);
        }
    }

    /**
     * Marks the world FAILED with the given reason only when it has no handle and is not loading;
     * a world holding a handle keeps its state.
     */
    public void unavailable(int worldId, String reason) {
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (entry.handle != null || entry.state == WorldLifecycleState.LOADING) {
                return;
            }
            entry.state = WorldLifecycleState.FAILED;
            entry.lastError = reason;
        }
    }

    public WorldUseToken beginTeleport(int worldId) {
        return token(worldId, UseKind.TELEPORT);
    }

    public WorldUseToken retain(int worldId) {
        return token(worldId, UseKind.REFERENCE);
    }

    /**
     * Maintenance needs no other maintenance, no operation in flight, and zero players, teleports
     * and references. While it is set, requestLoad answers BUSY, token() throws, and
     * refreshIdleUnload keeps no timer.
     */
    public WorldUseToken beginMaintenance(int worldId) {
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (closed || entry.maintenance || entry.state == WorldLifecycleState.LOADING
                    || entry.state == WorldLifecycleState.UNLOADING || entry.players > 0
                    || entry.pendingTeleports > 0 || entry.activeReferences > 0) {
                throw new IllegalStateException(
                        Messages.english("messages.world_lifecycle_service.14e169bca6"));
            }
            entry.maintenance = true;
            cancelIdleUnload(entry);
        }
        // compareAndSet makes release idempotent: closing the token twice clears the flag and
        // rearms the idle unload only once.
        AtomicBoolean released = new AtomicBoolean();
        return () -> {
            if (released.compareAndSet(false, true)) {
                synchronized (entry) {
                    entry.maintenance = false;
                    refreshIdleUnload(entry);
                }
            }
        };
    }

    /**
     * Uses get rather than computeIfAbsent, so querying an unknown world creates no Entry.
     */
    public boolean underMaintenance(int worldId) {
        Entry entry = entries.get(worldId);
        if (entry == null) {
            return false;
        }
        synchronized (entry) {
            return entry.maintenance;
        }
    }

    /**
     * While an unload runs, this waits for settledUnload and retries; otherwise retain is called
     * inside the lock, which is allowed because Java monitors are reentrant. A failed
     * settledUnload makes the returned future fail too.
     */
    public CompletableFuture<WorldUseToken> retainWhenAvailable(int worldId) {
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (closed) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        Messages.english("messages.world_lifecycle_service.1940ad9e50")));
            }
            if (entry.state == WorldLifecycleState.UNLOADING) {
                return entry.settledUnload.thenCompose(ignored -> retainWhenAvailable(worldId));
            }
            return CompletableFuture.completedFuture(retain(worldId));
        }
    }

    /**
     * Re-evaluates each entry against current adapter policy. An already armed timer whose world
     * is still unblocked is kept as is, so a changed per-world idle timeout takes effect only the
     * next time the timer is armed.
     */
    public void refreshPolicies() {
        entries.values().forEach(entry -> {
            synchronized (entry) {
                refreshIdleUnload(entry);
            }
        });
    }

    /**
     * Creates an Entry for an unknown id, so a fresh world reports UNLOADED with zero counts, no
     * handle and no error.
     */
    public WorldLifecycleSnapshot snapshot(int worldId) {
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            return new WorldLifecycleSnapshot(worldId, entry.state, entry.players,
                    entry.pendingTeleports, entry.activeReferences, entry.handle != null, entry.lastError);
        }
    }

    /**
     * Tokens are refused under maintenance, while UNLOADING or after close, and allowed in every
     * other state. Taking one cancels the idle timer; closing it decrements its counter and calls
     * refreshIdleUnload, which rearms the timer only once every count is back to zero.
     */
    private WorldUseToken token(int worldId, UseKind kind) {
        Entry entry = entries.computeIfAbsent(worldId, Entry::new);
        synchronized (entry) {
            if (closed || entry.maintenance
                    || entry.state == WorldLifecycleState.UNLOADING) {
                throw new IllegalStateException(
                        Messages.english("messages.world_lifecycle_service.45fd3f24f2"));
            }
            cancelIdleUnload(entry);
            if (kind == UseKind.TELEPORT) {
                entry.pendingTeleports++;
            } else {
                entry.activeReferences++;
            }
        }
        // This local flag, not the service-wide closed field, guards the single release of this
        // token.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            synchronized (entry) {
                if (kind == UseKind.TELEPORT) {
                    entry.pendingTeleports--;
                } else {
                    entry.activeReferences--;
                }
                refreshIdleUnload(entry);
            }
        };
    }

    /**
     * The same timeout feeds both the adapter deadline and the timer. Example: a 30 s timeout
     * gives a deadline of System.nanoTime() plus 30,000,000,000 ns and a timer that fires after
     * 30,000 ms.
     */
    private CompletableFuture<WorldOperationResult> invokeLoad(int worldId, Entry entry, String trigger) {
        long deadline = System.nanoTime() + operationTimeout.toNanos();
        CompletableFuture<WorldOperationResult> result = new CompletableFuture<>();
        // If the timer fires first, it only completes the caller's result as TIMED_OUT; the state
        // stays LOADING and the load keeps running until the stage below finishes.
        ScheduledFuture<?> timer = scheduler.schedule(() -> {
            synchronized (entry) {
                if (result.isDone()) {
                    return;
                }
                entry.lastError = Messages.english("messages.world_lifecycle_service.2ee41ac380");
                result.complete(WorldOperationResult.rejected(WorldOperationCode.TIMED_OUT, worldId, entry.lastError));
            }
        }, operationTimeout.toMillis(), TimeUnit.MILLISECONDS);

        // adapter.load returns a stage of its own; thenCompose(value -> value) flattens the nested
        // future so completion follows the real load, not just the call that starts it.
        CompletionStage<WorldRuntimeHandle> stage = CompletableFuture
                .supplyAsync(() -> adapter.load(worldId, deadline, trigger), operationExecutor)
                .thenCompose(value -> value);
        // Runs on success and failure alike; the timer is cancelled first so it cannot fire after
        // the outcome is known.
        stage.whenComplete((handle, throwable) -> {
            timer.cancel(false);
            synchronized (entry) {
                if (throwable == null) {
                    entry.handle = handle;
                    entry.state = WorldLifecycleState.LOADED;
                    // A late success after a timeout still records the handle and LOADED, but
                    // keeps a note in lastError; result.complete below then has no effect because
                    // the future is already done.
                    entry.lastError = result.isDone()
                    ? Messages.english("messages.world_lifecycle_service.650bbc029c") : null;
                    refreshIdleUnload(entry);
                    result.complete(WorldOperationResult.success(worldId,
                            Messages.english("messages.world_lifecycle_service.97b189c04d")));
                } else {
                    // The handle is left untouched here; a load only starts when it is null.
                    entry.state = WorldLifecycleState.FAILED;
                    entry.lastError = rootMessage(throwable);
                    result.complete(WorldOperationResult.rejected(codeFor(throwable), worldId,
                            Messages.english("messages.world_lifecycle_service.21507b2356", entry.lastError)));
                }
            }
        });
        return result;
    }

    /**
     * The save stage is flattened and the unload starts only after the save completes normally; a
     * failing save skips the unload and goes to the failure branch.
     */
    private CompletableFuture<WorldOperationResult> invokeUnload(int worldId, Entry entry, WorldRuntimeHandle handle) {
        CompletionStage<Void> stage = CompletableFuture
                .supplyAsync(() -> adapter.save(handle), operationExecutor)
                .thenCompose(value -> value)
                .thenCompose(ignored -> adapter.unload(handle));
        CompletableFuture<WorldOperationResult> result = new CompletableFuture<>();
        // The timer answers only the caller; settledUnload waits for the real outcome.
        ScheduledFuture<?> timer = scheduler.schedule(() -> {
            synchronized (entry) {
                if (!result.isDone()) {
                    entry.lastError = Messages.english("messages.world_lifecycle_service.dd5977414a");
                    result.complete(WorldOperationResult.rejected(
                            WorldOperationCode.TIMED_OUT,
                            worldId,
                            entry.lastError));
                }
            }
        }, operationTimeout.toMillis(), TimeUnit.MILLISECONDS);
        // Completes only when the unload really finishes, even after the caller's result timed out.
        CompletableFuture<WorldOperationResult> settled = new CompletableFuture<>();
        // Set while requestUnload still holds the lock, together with the UNLOADING state, so
        // requestLoad and retainWhenAvailable find it whenever they see UNLOADING.
        entry.settledUnload = settled;

        stage.whenComplete((ignored, throwable) -> {
            timer.cancel(false);
            synchronized (entry) {
                if (throwable == null) {
                    entry.handle = null;
                    entry.state = WorldLifecycleState.UNLOADED;
                    entry.lastError = null;
                    WorldOperationResult success = WorldOperationResult.success(worldId,
                            Messages.english("messages.world_lifecycle_service.8be2490f58"));
                    settled.complete(success);
                    result.complete(success);
                } else {
                    // A failed save or unload puts the world back to LOADED with its handle intact
                    // and rearms the idle timer, so the next idle timeout tries again.
                    entry.state = WorldLifecycleState.LOADED;
                    entry.lastError = rootMessage(throwable);
                    WorldOperationResult failed = WorldOperationResult.rejected(codeFor(throwable), worldId,
                            Messages.english("messages.world_lifecycle_service.b04088da2f", entry.lastError));
                    LOG.warn(Messages.english("messages.world_lifecycle_service.d5775ac31d"), worldId, entry.lastError);
                    refreshIdleUnload(entry);
                    settled.complete(failed);
                    result.complete(failed);
                }
            }
        });
        return result;
    }

    /**
     * Keeps at most one idle-unload timer per entry, and only for a LOADED, unblocked world not
     * under maintenance on an adapter that supports unload; in every other case the timer is
     * cancelled. Callers hold the entry lock. The delay comes from adapter.idleTimeout, given the
     * service default.
     */
    private void refreshIdleUnload(Entry entry) {
        if (closed || entry.maintenance || !adapter.supportsUnload() || entry.state != WorldLifecycleState.LOADED
                || unloadBlocker(entry) != null) {
            cancelIdleUnload(entry);
            return;
        }
        if (entry.idleUnload != null) {
            return;
        }
        // self holds the timer's own future: if entry.idleUnload no longer points to it when the
        // task runs, another path cancelled or replaced the timer, and this run stops.
        AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        entry.idleUnload = scheduler.schedule(() -> {
            synchronized (entry) {
                if (entry.idleUnload != self.get()) {
                    return;
                }
                // Cleared under the lock, then requestUnload is called outside it; requestUnload
                // takes the lock again and runs the full blocker checks.
                entry.idleUnload = null;
            }
            // After the unload result arrives, the timer is re-evaluated: a failed unload leaves
            // LOADED and rearms it, while a success leaves UNLOADED and the call only cancels.
            requestUnload(entry.worldId, "IDLE_TIMEOUT").thenAccept(ignored -> {
                synchronized (entry) {
                    refreshIdleUnload(entry);
                }
            });
        }, adapter.idleTimeout(entry.worldId, idleTimeout).toMillis(), TimeUnit.MILLISECONDS);
        // Because every caller holds the entry lock, the task cannot enter its synchronized block
        // until both idleUnload and self are set.
        self.set(entry.idleUnload);
    }

    /**
     * The first reason found wins, in the order adapter policy, players, teleports, references.
     * Example: 2 players and 1 pending teleport report only the players reason.
     */
    private String unloadBlocker(Entry entry) {
        Optional<String> policy = adapter.unloadBlocker(entry.worldId);
        if (policy.isPresent()) {
            return policy.get();
        }
        if (entry.players > 0) {
            return Messages.english("messages.world_lifecycle_service.607ed102d9", entry.players);
        }
        if (entry.pendingTeleports > 0) {
            return Messages.english("messages.world_lifecycle_service.02b021d062", entry.pendingTeleports);
        }
        if (entry.activeReferences > 0) {
            return Messages.english("messages.world_lifecycle_service.830e1c6d5e", entry.activeReferences);
        }
        return null;
    }

    /**
     * cancel(false) does not interrupt a task that has already started; callers hold the entry
     * lock.
     */
    private static void cancelIdleUnload(Entry entry) {
        if (entry.idleUnload != null) {
            entry.idleUnload.cancel(false);
            entry.idleUnload = null;
        }
    }

    /**
     * Classifies by the innermost cause, so a CompletionException wrapping a TimeoutException
     * yields TIMED_OUT, and a wrapped WorldgenUnavailableException yields UNAVAILABLE.
     */
    private static WorldOperationCode codeFor(Throwable throwable) {
        Throwable root = rootCause(throwable);
        if (root instanceof WorldgenUnavailableException) {
            return WorldOperationCode.UNAVAILABLE;
        }
        return root instanceof TimeoutException ? WorldOperationCode.TIMED_OUT : WorldOperationCode.FAILED;
    }

    /**
     * Falls back to the exception's simple class name when the root cause has no message.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable root = rootCause(throwable);
        return root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
    }

    /**
     * Follows getCause until it is null; an exception with no cause is returned as is.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    @Override
    public void close() {
        closed = true;
        for (Entry entry : entries.values()) {
            synchronized (entry) {
                cancelIdleUnload(entry);
                if (entry.activeOperation != null && !entry.activeOperation.isDone()) {
                    entry.activeOperation.complete(WorldOperationResult.rejected(
                            WorldOperationCode.FAILED,
                            entry.worldId,
                            Messages.english("messages.world_lifecycle_service.893865854c")));
                }
                if (entry.settledUnload != null && !entry.settledUnload.isDone()) {
                    entry.settledUnload.completeExceptionally(new IllegalStateException(
                            Messages.english("messages.world_lifecycle_service.a1dab90f59")));
                }
            }
        }
    }

    private enum UseKind { TELEPORT, REFERENCE }

    /**
     * Mutable per-world record; its fields are read and written under its own monitor.
     */
    private static final class Entry {
        private final int worldId;
        private boolean maintenance;
        private WorldLifecycleState state = WorldLifecycleState.UNLOADED;
        private WorldRuntimeHandle handle;
        private int players;
        private int pendingTeleports;
        private int activeReferences;
        private String lastError;
        /**
         * Future of the latest load or unload, kept after completion; repeat callers join it while
         * the state is LOADING or UNLOADING.
         */
        private CompletableFuture<WorldOperationResult> activeOperation;
        private ScheduledFuture<?> idleUnload;
        /**
         * Set by the latest unload and completed with its real outcome, independent of the
         * caller's timeout.
         */
        private CompletableFuture<WorldOperationResult> settledUnload;

        private Entry(int worldId) {
            this.worldId = worldId;
        }
    }
}
