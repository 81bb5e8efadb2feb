/*
 * Lends one lazily created playerdata runtime, tied to a single bound save directory, to
 * per-player operations and closes it once they have settled. admit creates the runtime through
 * the factory on the io executor and runs each operation on the game executor; drain waits for
 * every registered admission before closing the runtime. All mutable state except snapshot is
 * guarded by the instance monitor, and publish rebuilds snapshot after each change so readers need
 * no lock. bindSave must succeed before any admission is accepted.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

import pl.mc.hazam.multiworldmanager.modules.playerdata.activation.PlayerDataActivationGate;

public final class PlayerDataRuntimeOwner<R extends PlayerDataRuntimeOwner.Resources> {
    /**
     * drain invokes closeAsync only after the admissions present when the drain began have
     * settled, and it must not return null.
     */
    public interface Resources {
        CompletionStage<Void> closeAsync();
    }

    @FunctionalInterface
    public interface Factory<R> { R create(Path save) throws Exception; }

    public enum Phase { UNBOUND, IDLE, STARTING, RUNNING, DRAINING, STOPPED, FAILED }
    public record Snapshot(Phase phase, PlayerDataActivationGate.Mode activation, int admissions,
                           boolean allocated) {}

    private final PlayerDataActivationGate gate;
    private final Factory<R> factory;
    private final Executor io;
    private final Executor game;
    private final int admissionLimit;
    private final Consumer<String> log;
    /**
     * Keyed by player and valued with that admission's internal result future; its size counts
     * against admissionLimit and its values form the barrier a drain waits on.
     */
    private final Map<UUID, CompletableFuture<?>> admissions = new HashMap<>();

    private Path save;
    /**
     * Null until the first admission after binding or after a drain that completed normally; a
     * failed creation stays here and keeps the owner unavailable.
     */
    private CompletableFuture<R> ready;
    /**
     * Non-null while a drain runs. After success it is cleared only when not stopping, and after
     * failure it stays set, so admissions stay refused and later drain calls return its copy.
     */
    private CompletableFuture<Void> draining;
    private boolean stopping;
    private boolean drainFinished;
    private Throwable drainFailure;
    private volatile Snapshot snapshot;

    public PlayerDataRuntimeOwner(PlayerDataActivationGate gate, Factory<R> factory, Executor io,
                                  Executor game, int admissionLimit, Consumer<String> log) {
        this.gate = Objects.requireNonNull(gate); this.factory = Objects.requireNonNull(factory);
        this.io = Objects.requireNonNull(io); this.game = Objects.requireNonNull(game);
        this.log = Objects.requireNonNull(log);
        if (admissionLimit < 1 || admissionLimit > 1024) throw new IllegalArgumentException("Invalid runtime admission limit");
        this.admissionLimit = admissionLimit; this.snapshot = new Snapshot(Phase.UNBOUND, gate.snapshot().mode(), 0, false);
    }

    public synchronized void bindSave(Path root) throws IOException {
        if (stopping || draining != null) throw new IllegalStateException("Playerdata owner is stopping");
        Path requested = Objects.requireNonNull(root).toAbsolutePath().normalize();
        if (save != null) {
            if (!save.equals(requested)) throw new IllegalStateException("Playerdata owner already belongs to another save");
            return;
        }
        // NOFOLLOW_LINKS refuses a symlink as the last element, and the toRealPath comparison
        // refuses any linked ancestor; for example, /srv/save reached through a link to /data/save
        // resolves differently and fails.
        if (!Files.isDirectory(requested, LinkOption.NOFOLLOW_LINKS)
                || !requested.toRealPath().equals(requested))
            throw new IOException("Playerdata owner requires a canonical save directory");
        // The gate is bound first, so if it throws, save stays null and the owner remains unbound.
        gate.bindSave(requested); save = requested; publish();
    }

    public Snapshot snapshot() { return snapshot; }

    /** Republishes the state and drains the runtime if the gate now allows native-only handling. */
    public void configurationChanged() {
        synchronized (this) { publish(); }
        drain(false);
    }

    /**
     * Fails at once with RejectedExecutionException when the owner is unavailable, is full or
     * already has this UUID in flight. The entry is registered before the runtime exists, so a
     * terminal drain begun meanwhile still waits for it.
     */
    public <T> CompletableFuture<T> admit(UUID player, Function<R, ? extends CompletionStage<T>> operation) {
        Objects.requireNonNull(player); Objects.requireNonNull(operation);
        CompletableFuture<T> result = new CompletableFuture<>();
        CompletableFuture<R> runtime;
        synchronized (this) {
            if (!available()) return CompletableFuture.failedFuture(new RejectedExecutionException(
                    "Playerdata runtime unavailable: " + snapshot));
            // For example, with a limit of 2 and two players in flight a third is refused, and a
            // repeat call for an in-flight player is refused even below the limit.
            if (admissions.size() >= admissionLimit || admissions.containsKey(player))
                return CompletableFuture.failedFuture(new RejectedExecutionException(
                        "Playerdata admission is full or already owns this UUID"));
            admissions.put(player, result);
            // Every new admission invalidates the last safety proof until the allocated
            // runtime re-proves that it has also entered this same operation.
            gate.runtimeState(gate.snapshot().readiness(), PlayerDataActivationGate.Safety.unverified());
            if (ready == null) initialize();
            runtime = ready; publish();
        }
        runtime.thenComposeAsync(resources -> {
            // Rechecked on the game thread because a stop or a gate change may have come while the
            // runtime was created; the operation is then skipped with a CancellationException.
            synchronized (this) { if (!available()) return CompletableFuture.<T>failedFuture(
                    new CancellationException("Playerdata admission is no longer available")); }
            return Objects.requireNonNull(operation.apply(resources), "Runtime operation returned null");
        }, game).whenComplete((value, problem) -> {
            synchronized (this) { admissions.remove(player, result); publish(); }
            if (problem == null) result.complete(value); else result.completeExceptionally(problem);
            // With this entry gone the map may now be empty, so a native-only drain refused
            // earlier can start.
            drain(false);
        });
        // A copy is returned so that completing or cancelling it on the caller's side cannot
        // complete the future held in admissions.
        return result.copy();
    }

    /**
     * Called with the monitor held. Once runtime creation fails this stays false, because ready is
     * only cleared by a drain that completes normally, and a drain over a failed future fails too.
     */
    private boolean available() {
        var state = gate.snapshot();
        return save != null && !stopping && draining == null && (ready == null || !ready.isCompletedExceptionally())
                && state.readiness() == PlayerDataActivationGate.Readiness.READY && !state.nativeOnlyAllowed()
                && state.mode() != PlayerDataActivationGate.Mode.UNINITIALIZED
                && state.mode() != PlayerDataActivationGate.Mode.INVALID_METADATA
                && state.mode() != PlayerDataActivationGate.Mode.STOPPED;
    }

    /**
     * Called from admit with the monitor held. A factory exception is wrapped in
     * CompletionException so the future fails with it as cause, and a refused io task yields an
     * already failed future instead of an exception.
     */
    private void initialize() {
        try { ready = CompletableFuture.supplyAsync(() -> {
            try { return Objects.requireNonNull(factory.create(save), "Runtime factory returned null"); }
            catch (Exception problem) { throw new CompletionException(problem); }
        }, io); }
        catch (RejectedExecutionException rejected) { ready = CompletableFuture.failedFuture(rejected); }
        ready.whenComplete((resources, problem) -> { synchronized (this) { publish(); } });
    }

    /** Accepted only from the currently allocated runtime while no drain or stop is in progress. */
    public void reportSafety(R source, PlayerDataActivationGate.Safety safety) {
        synchronized (this) {
            // An identity check against the completed runtime refuses reports from a runtime that
            // was drained and replaced, or from any other instance.
            if (source == null || ready == null || !ready.isDone() || ready.isCompletedExceptionally()
                    || ready.getNow(null) != source || draining != null || stopping)
                throw new IllegalStateException("Stale playerdata runtime safety report");
            gate.runtimeState(gate.snapshot().readiness(), new PlayerDataActivationGate.Safety(
                    safety.verified(), safety.allProfilesAtMain(),
                    Math.max(safety.operations(), admissions.size()), safety.sessions(),
                    safety.mainLeases(), safety.unresolvedRecovery()));
            publish();
        }
        drain(false);
    }

    public CompletableFuture<Void> closeAsync() {
        // stopping is set first so available is false from here on; repeated calls get a copy of
        // the same terminal drain.
        synchronized (this) { stopping = true; gate.stopped(); publish(); }
        return drain(true);
    }

    /**
     * Terminal drains skip all preconditions. The barrier maps each admission's outcome to null,
     * so it waits for all of them to settle, failed or not; none can be added meanwhile, because
     * draining makes available false.
     */
    private CompletableFuture<Void> drain(boolean terminal) {
        CompletableFuture<R> runtime; CompletableFuture<Void> result, barrier;
        synchronized (this) {
            // Only one drain runs at a time; a non-terminal drain needs native-only mode,
            // no admissions and an allocated runtime.
            if (draining != null) return draining.copy();
            if (!terminal && (stopping || !gate.snapshot().nativeOnlyAllowed() || !admissions.isEmpty() || ready == null))
                return CompletableFuture.completedFuture(null);
            runtime = ready; result = new CompletableFuture<>(); draining = result;
            barrier = CompletableFuture.allOf(admissions.values().stream()
                    .map(work -> work.handle((ignored, ignoredProblem) -> null))
                    .toArray(CompletableFuture[]::new));
            publish();
        }
        barrier.thenCompose(ignored -> runtime == null ? CompletableFuture.completedFuture(null)
                        : runtime.thenCompose(resources -> Objects.requireNonNull(resources.closeAsync(), "Runtime drain returned null")))
                .whenComplete((ignored, problem) -> {
                    synchronized (this) {
                        drainFinished = true; drainFailure = problem;
                        // A non-terminal drain resets its flags so a later admission creates a
                        // fresh runtime; a stopping owner keeps draining set and so reports
                        // STOPPED.
                        if (problem == null) { ready = null; if (!stopping) { draining = null; drainFinished = false; } }
                        publish();
                    }
                    if (problem == null) result.complete(null); else result.completeExceptionally(problem);
                });
        return result.copy();
    }

    /**
     * Needs the monitor held. Phase follows a priority order, so a stop whose drain failed reports
     * FAILED, not STOPPED; only phase or activation changes are logged.
     */
    private void publish() {
        Phase phase;
        if (drainFailure != null || (ready != null && ready.isCompletedExceptionally())) phase = Phase.FAILED;
        else if (stopping) phase = drainFinished ? Phase.STOPPED : Phase.DRAINING;
        else if (draining != null) phase = Phase.DRAINING;
        else if (save == null) phase = Phase.UNBOUND;
        else if (ready == null) phase = Phase.IDLE;
        else phase = ready.isDone() ? Phase.RUNNING : Phase.STARTING;
        boolean allocated = ready != null && ready.isDone() && !ready.isCompletedExceptionally();
        Snapshot next = new Snapshot(phase, gate.snapshot().mode(), admissions.size(), allocated);
        Snapshot before = snapshot; snapshot = next;
        if (before.phase() != next.phase() || before.activation() != next.activation())
            log.accept("PLAYERDATA OWNER phase=" + phase + " activation=" + next.activation()
                    + " admissions=" + next.admissions() + " allocated=" + allocated);
    }
}
