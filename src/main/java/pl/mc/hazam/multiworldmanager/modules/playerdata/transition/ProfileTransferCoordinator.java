/*
 * Runs each player's profile work through a per-player queue: cross-group transfers, autosave and
 * logout checkpoints, and respawn replacements. Every job records each phase in a revisioned
 * ledger before it touches the player. Public requests post to the game executor, and io() runs
 * blocking ledger and profile work on the IO executor before posting its callback back to game.
 * pump() starts the head job of ready queues up to the parallel limit. Each job ends through
 * complete(), or through freeze(), which quarantines its operation and keeps the queue registered
 * for recovery. A session must open through startSession before it takes jobs, and a logout save
 * is released through completeDisconnect.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryAssessment;

/** Runs per-player profile transfers, checkpoints and respawns through a durable ledger, one job per player at a time. */
public final class ProfileTransferCoordinator {
    /**
     * SUCCESS and DENIED come from the operation or from unsupported requests; CANCELLED,
     * QUEUE_FULL and CLOSED come from queue and lifecycle rules; RECOVERY_REQUIRED marks a frozen
     * player queue.
     */
    public enum Status { SUCCESS, DENIED, CANCELLED, QUEUE_FULL, CLOSED, RECOVERY_REQUIRED }
    /**
     * operationId is the job's id from Job.id(), or a fresh id when a request is refused before it
     * is queued.
     */
    public record Result(UUID operationId, Status status, String reason) {}
    private static final Logger LOGGER = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Gives each thread of an owned IO pool a distinct name suffix.
     */
    private static final AtomicInteger THREAD_ID = new AtomicInteger();

    /**
     * Each job carries exactly one of ticket, checkpoint and respawn, chosen by its constructor.
     * The mutable fields record how far the job got, so freeze() can quarantine whichever bridge
     * operation exists.
     */
    private static final class Job {
        final ProfileTransferBridge.Ticket ticket; final CompletableFuture<Result> result; final ProfileCheckpointBridge.Ticket checkpoint; final ProfileRespawnBridge.Ticket respawn;
        ProfileTransferBridge.Ready ready; ProfileTransferBridge.Snapshot snapshot; ProfileTransferBridge.LoadedProfiles loaded;
        ProfileCheckpointBridge.Operation saving; ProfileRespawnBridge.Operation replacing;
        Job(ProfileTransferBridge.Ticket ticket, CompletableFuture<Result> result) { this.ticket = ticket; this.checkpoint = null; this.respawn = null; this.result = result; }
        Job(ProfileCheckpointBridge.Ticket checkpoint, CompletableFuture<Result> result) { this.ticket = null; this.checkpoint = checkpoint; this.respawn = null; this.result = result; }
        Job(ProfileRespawnBridge.Ticket respawn, CompletableFuture<Result> result) { this.ticket = null; this.checkpoint = null; this.respawn = respawn; this.result = result; }
        /**
         * Respawn is checked first, then checkpoint; for a transfer job both are null, so the
         * ticket supplies the id.
         */
        UUID id() { return respawn != null ? respawn.operationId() : checkpoint == null ? ticket.operationId() : checkpoint.operationId(); }
        /**
         * Logout checkpoints are the jobs cancelWaiting keeps when it cancels with CANCELLED, so a
         * final save survives disconnect and shutdown.
         */
        boolean logout() { return checkpoint != null && checkpoint.reason() == ProfileCheckpointBridge.Reason.LOGOUT; }
    }
    /**
     * current is the single running job and waiting holds the rest in arrival order. opening stays
     * true until the ledger load answers. accepting turns false on logout, disconnect, shutdown,
     * freeze or a failed open. ready mirrors membership in the coordinator's ready deque, so
     * schedule does not list a queue twice.
     */
    private static final class PlayerQueue {
        final ProfileTransferBridge.Session session; final ArrayDeque<Job> waiting = new ArrayDeque<>(); final CompletableFuture<Void> drained = new CompletableFuture<>();
        /**
         * autosave, logout and respawn hold the in-flight futures of those requests. drained
         * completes once the queue has stopped accepting and has no work left.
         */
        PlayerTransferState state; Job current; boolean opening = true, accepting = true, frozen, ready;
        CompletableFuture<Result> autosave, logout, respawn;
        PlayerQueue(ProfileTransferBridge.Session session) { this.session = session; }
    }

    /**
     * The mutable fields below carry no locks; request methods and io callbacks touch them inside
     * tasks posted to game. ownedIo is set only when the coordinator built the IO pool itself, and
     * it is shut down at close.
     */
    private final TransferLedgerStore ledger; private final ProfileTransferBridge bridge; private final Executor game, io; private final ExecutorService ownedIo; private final TransferQueueLimits limits;
    private final Map<UUID, PlayerQueue> players = new HashMap<>(); private final ArrayDeque<PlayerQueue> ready = new ArrayDeque<>();
    private final CompletableFuture<Void> closed = new CompletableFuture<>();
    /**
     * active counts running jobs, bounded by limits.parallel(). outstanding counts queued plus
     * running jobs across players, and opening counts ledger loads in flight. closing blocks new
     * work, and pumping stops pump() from re-entering itself when a job completes synchronously
     * inside it.
     */
    private int active, outstanding, opening; private boolean closing, pumping;

    /**
     * Creates and owns a private IO pool sized from limits; it is shut down once close drains.
     */
    public ProfileTransferCoordinator(TransferLedgerStore ledger, ProfileTransferBridge bridge, Executor serializedGameExecutor, TransferQueueLimits limits) {
        this(ledger, bridge, serializedGameExecutor, limits, createIo(limits), true);
    }
    /**
     * Uses a caller-supplied IO executor, which close never shuts down.
     */
    public ProfileTransferCoordinator(TransferLedgerStore ledger, ProfileTransferBridge bridge, Executor serializedGameExecutor, TransferQueueLimits limits, Executor sharedIo) {
        this(ledger, bridge, serializedGameExecutor, limits, sharedIo, false);
    }
    private ProfileTransferCoordinator(TransferLedgerStore ledger, ProfileTransferBridge bridge, Executor game, TransferQueueLimits limits, Executor io, boolean owned) {
        this.ledger = Objects.requireNonNull(ledger); this.bridge = Objects.requireNonNull(bridge);
        this.game = Objects.requireNonNull(game); this.limits = Objects.requireNonNull(limits); this.io = Objects.requireNonNull(io);
        // The cast holds because only the first constructor passes owned as true, together with
        // the pool from createIo.
        this.ownedIo = owned ? (ExecutorService) io : null;
    }

    /**
     * Fixed pool of ioThreads threads with a backlog bounded by ioBacklog. AbortPolicy makes a
     * full backlog throw RejectedExecutionException, which io() turns into a failed callback.
     * Example: 2 threads and a backlog of 8 hold ten tasks at once and reject the eleventh.
     */
    private static ThreadPoolExecutor createIo(TransferQueueLimits limits) {
        return new ThreadPoolExecutor(limits.ioThreads(), limits.ioThreads(), 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(limits.ioBacklog()), task -> {
                    Thread thread = new Thread(task, "hmm-profile-io-" + THREAD_ID.incrementAndGet());
                    // Daemon threads do not keep the JVM alive on their own.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    public CompletionStage<ProfileTransferBridge.Session> startSession(UUID player) { return startSession(player, null); }
    /** Loads the player ledger before reporting the session open. */
    public CompletionStage<ProfileTransferBridge.Session> startSession(UUID player, PlayerTransferState expected) {
        // An expected state must belong to this player and carry no pending operation; the loaded
        // ledger must later equal it exactly.
        if (expected != null && (!expected.playerId().equals(player) || expected.pending() != null)) throw new IllegalArgumentException("Foreign or unfinished expected login state");
        Objects.requireNonNull(player); var r = new CompletableFuture<ProfileTransferBridge.Session>();
        game.execute(() -> {
            // containsKey refuses a second session for a registered player, including frozen
            // queues kept for recovery and logged-out queues awaiting completeDisconnect.
            if (closing || players.size() >= limits.sessions() || players.containsKey(player)) { r.completeExceptionally(new IllegalStateException("Session is closed, draining, overloaded or requires recovery")); return; }
            // Concurrent ledger loads are capped at the IO thread count; past that the caller gets
            // RejectedExecutionException.
            if (opening >= limits.ioThreads()) { r.completeExceptionally(new RejectedExecutionException("Player ledger admission is busy")); return; }
            // The queue is registered before the load so disconnect and close can reach it, while
            // opening stays true so requests are refused.
            var q = new PlayerQueue(new ProfileTransferBridge.Session(player, UUID.randomUUID())); players.put(player, q); opening++;
            io(() -> ledger.load(player), (state, error) -> {
                q.opening = false; opening--;
                // A load with no pending operation opens the session, unless disconnect or close
                // arrived meanwhile; then the queue is dropped and the caller sees a cancellation.
                if (error == null && state.pending() == null && (expected == null || expected.equals(state))) { if (closing || !q.accepting) { players.remove(player, q); r.completeExceptionally(new CancellationException("Session closed during preparation")); } else { q.state = state; r.complete(q.session); } }
                else { q.frozen = !(error instanceof RejectedExecutionException); q.accepting = false; if (!q.frozen) players.remove(player, q); else LOGGER.error("PLAYER PROFILE session requires recovery player={} details={}; admission refused", player, state == null ? "Ledger missing or invalid" : ProfileRecoveryAssessment.assess(state).diagnostic(), error); r.completeExceptionally(error != null ? error : new IllegalStateException("Pending or changed player ledger requires recovery")); }
                // For a queue that just froze or was closed while loading, settle completes
                // drained; an opened queue is still accepting, so settle leaves it alone.
                settle(q); maybeClosed();
            });
        });
        return r.minimalCompletionStage();
    }

    /**
     * Queues a group transfer for an open session; refusals also complete with a Result instead of
     * failing the stage.
     */
    public CompletionStage<Result> enqueue(ProfileTransferBridge.Session session, ProfileTransferBridge.Intent intent) {
        Objects.requireNonNull(session); Objects.requireNonNull(intent); var id = UUID.randomUUID(); var result = new CompletableFuture<Result>();
        game.execute(() -> {
            var q = players.get(session.playerId());
            // Refused unless the session is the registered one, fully opened, accepting and not
            // frozen. A frozen queue reports RECOVERY_REQUIRED, anything else CLOSED.
            if (closing || q == null || !q.session.equals(session) || !q.accepting || q.opening || q.frozen) { result.complete(new Result(id, q != null && q.frozen ? Status.RECOVERY_REQUIRED : Status.CLOSED, "Session cannot accept transfers")); return; }
            // perPlayer counts the running job too: with perPlayer 2, one running and one waiting
            // job make the next request QUEUE_FULL. outstanding caps jobs across all players.
            if (outstanding >= limits.outstanding() || q.waiting.size() + (q.current == null ? 0 : 1) >= limits.perPlayer()) { result.complete(new Result(id, Status.QUEUE_FULL, "Transfer queue is full")); return; }
            // schedule lists the queue only when it is idle; pump then starts it if a parallel
            // slot is free.
            q.waiting.add(new Job(new ProfileTransferBridge.Ticket(session, id, intent), result)); outstanding++; schedule(q); pump();
        });
        return result.minimalCompletionStage();
    }

    /**
     * Autosave checkpoint through saveRequest.
     */
    public CompletionStage<Result> checkpoint(ProfileTransferBridge.Session session) { return saveRequest(session, false); }
    /**
     * Requests a replacement of the player instance; refusals complete with a Result.
     */
    public CompletionStage<Result> respawn(ProfileTransferBridge.Session session, ProfileRespawnBridge.Request request) {
        Objects.requireNonNull(session); Objects.requireNonNull(request); var result = new CompletableFuture<Result>(); var id = UUID.randomUUID();
        game.execute(() -> {
            var q = players.get(session.playerId());
            if (closing || q == null || !q.session.equals(session) || !q.accepting || q.opening || q.frozen) { result.complete(new Result(id, q != null && q.frozen ? Status.RECOVERY_REQUIRED : Status.CLOSED, "Session cannot respawn")); return; }
            // Only one respawn per player may be pending, and the bridge must implement
            // ProfileRespawnBridge.
            if (q.respawn != null || !(bridge instanceof ProfileRespawnBridge)) { result.complete(new Result(id, Status.DENIED, "Respawn is already pending or unsupported")); return; }
            if (outstanding >= limits.outstanding()) { result.complete(new Result(id, Status.QUEUE_FULL, "Respawn queue is full; keep the original instance")); return; }
            // Waiting jobs other than logout checkpoints are cancelled here. A running transfer
            // sees q.respawn at its next lifecycle check and aborts.
            cancelWaiting(q, Status.CANCELLED, "Superseded by player instance replacement");
            // With perPlayer 1 the running job fills the queue, so the respawn is refused even
            // though the waiting jobs were already cancelled.
            if (q.current != null && limits.perPlayer() == 1) { result.complete(new Result(id, Status.QUEUE_FULL, "Player queue is full; retry respawn")); return; }
            // q.respawn is cleared when this result completes, whatever the outcome.
            q.respawn = result; result.whenComplete((saved, error) -> q.respawn = null);
            q.waiting.add(new Job(new ProfileRespawnBridge.Ticket(session, id, request), result)); outstanding++; schedule(q); pump();
        });
        return result.minimalCompletionStage();
    }
    /**
     * Final logout save; afterwards the session takes nothing more and waits for
     * completeDisconnect.
     */
    public CompletionStage<Result> saveAndDisconnect(ProfileTransferBridge.Session session) { return saveRequest(session, true); }

    /** Hands a drained session whose final logout save succeeded over to the platform's disconnect handling. */
    public CompletionStage<Void> completeDisconnect(ProfileTransferBridge.Session session) {
        Objects.requireNonNull(session); var result = new CompletableFuture<Void>();
        game.execute(() -> {
            var q = players.get(session.playerId());
            // Needs a queue drained after a logout save that completed with SUCCESS, and a bridge
            // implementing ProfileLogoutBridge. join does not block because isDone was checked
            // first.
            if (q == null || !q.session.equals(session) || q.frozen || q.opening || q.accepting || q.current != null || !q.waiting.isEmpty() || q.logout == null || !q.logout.isDone() || q.logout.join().status() != Status.SUCCESS || !(bridge instanceof ProfileLogoutBridge logout)) { result.completeExceptionally(new IllegalStateException("No drained successful profile logout awaiting native handoff")); return; }
            // The queue is removed only if the bridge call returns normally; on an exception it
            // stays registered and the caller gets the error.
            try { logout.completeDisconnect(session); players.remove(session.playerId(), q); result.complete(null); } catch (Exception error) { result.completeExceptionally(error); }
        });
        return result.minimalCompletionStage();
    }

    /**
     * Shared path for autosave and logout checkpoints.
     */
    private CompletionStage<Result> saveRequest(ProfileTransferBridge.Session session, boolean logout) {
        Objects.requireNonNull(session); var result = new CompletableFuture<Result>(); var id = UUID.randomUUID();
        game.execute(() -> {
            var q = players.get(session.playerId());
            // A repeated logout for the same session joins the pending logout result, even after
            // accepting turned false or closing began.
            if (q != null && q.session.equals(session) && !q.frozen && logout && q.logout != null) { q.logout.whenComplete((saved, error) -> { if (error == null) result.complete(saved); else result.completeExceptionally(error); }); return; }
            if (closing || q == null || !q.session.equals(session) || !q.accepting || q.opening || q.frozen) { result.complete(new Result(id, q != null && q.frozen ? Status.RECOVERY_REQUIRED : Status.CLOSED, "Session cannot accept profile saves")); return; }
            if (!(bridge instanceof ProfileCheckpointBridge)) { result.complete(new Result(id, Status.DENIED, "Platform does not support profile checkpoints")); return; }
            // Concurrent autosaves share one job: later callers get the result of the one already
            // pending.
            if (!logout && q.autosave != null) { q.autosave.whenComplete((saved, error) -> { if (error == null) result.complete(saved); else result.completeExceptionally(error); }); return; }
            // Only autosaves face the queue limits; a logout save is not refused for a full queue.
            if (!logout && (outstanding >= limits.outstanding() || q.waiting.size() + (q.current == null ? 0 : 1) >= limits.perPlayer())) { result.complete(new Result(id, Status.QUEUE_FULL, "Profile save queue is full")); return; }
            // Logout stops new work and cancels queued jobs before its own job is queued. q.logout
            // stays set, so settle keeps the queue registered and completeDisconnect can check the
            // outcome. An autosave clears its slot once its result completes.
            if (logout) { q.accepting = false; cancelWaiting(q, Status.CANCELLED, "Replaced by final profile save"); q.logout = result; } else { q.autosave = result; result.whenComplete((saved, ignored) -> q.autosave = null); }
            var reason = logout ? ProfileCheckpointBridge.Reason.LOGOUT : ProfileCheckpointBridge.Reason.AUTOSAVE;
            // schedule accepts the logout job although accepting is now false, because q.logout is
            // set; it runs after any job already running.
            q.waiting.add(new Job(new ProfileCheckpointBridge.Ticket(session, id, reason), result)); outstanding++; schedule(q); pump();
        });
        return result.minimalCompletionStage();
    }

    /**
     * Stops a session and completes once its queue drains; an unknown or replaced session
     * completes at once.
     */
    public CompletionStage<Void> disconnect(ProfileTransferBridge.Session session) {
        var result = new CompletableFuture<Void>();
        game.execute(() -> {
            var q = players.get(session.playerId());
            if (q == null || !q.session.equals(session)) { result.complete(null); return; }
            // Cancellation keeps a pending logout save, so drained waits for it as well as for the
            // running job.
            q.accepting = false; cancelWaiting(q, Status.CANCELLED, "Player disconnected"); settle(q);
            // cancelWaiting released outstanding counts, so maybeClosed lets a pending close
            // finish if this removed the last work.
            q.drained.whenComplete((ignored, error) -> result.complete(null)); maybeClosed();
        });
        return result.minimalCompletionStage();
    }


    /** Returns the session still registered for the player, or null if there is none. */
    public ProfileTransferBridge.Session detachedSession(UUID player) { var q = players.get(player); return q == null ? null : q.session; }

    /** True while an operation runs, a job is queued or a ledger is still loading. */
    public boolean hasPendingWork() { return active > 0 || outstanding > 0 || opening > 0; }

    /**
     * Passes when the player is unregistered. Otherwise the queue must be this session, stopped,
     * fully opened, idle and without a logout, and its ledger state must equal exact with no
     * pending operation.
     */
    public void verifyDetached(ProfileTransferBridge.Session session, PlayerTransferState exact) {
        var q = players.get(session.playerId());
        if (q == null) return;
        if (!q.session.equals(session) || q.accepting || q.opening || q.current != null || !q.waiting.isEmpty() || q.logout != null || exact == null || !exact.equals(q.state) || exact.pending() != null) throw new IllegalStateException("Detached session still owns uncertain work");
    }

    /** Drops a detached session once it passes verifyDetached. */
    public void forgetDetached(ProfileTransferBridge.Session session, PlayerTransferState exact) { verifyDetached(session, exact); players.remove(session.playerId()); }

    /**
     * Stops every session and completes once no job runs, waits or loads.
     */
    public CompletionStage<Void> closeAsync() {
        game.execute(() -> {
            closing = true;
            // The values are copied because settle removes drained queues from players during the
            // loop.
            for (var q : List.copyOf(players.values())) { q.accepting = false; cancelWaiting(q, Status.CANCELLED, "Coordinator is stopping"); settle(q); }
            // With no work left this completes closed at once; otherwise the last complete() or
            // load callback does.
            maybeClosed();
        });
        return closed.minimalCompletionStage();
    }

    /**
     * A queue is listed only when idle with waiting work, and only while accepting or finishing a
     * logout save; a frozen queue is never listed.
     */
    private void schedule(PlayerQueue q) { if (!q.ready && (q.accepting || q.logout != null) && !q.frozen && q.current == null && !q.waiting.isEmpty()) { q.ready = true; ready.add(q); } }
    private void pump() {
        // complete() calls pump(); the flag makes such nested calls return so the outer loop keeps
        // going.
        if (pumping) return; pumping = true;
        try {
            // At most limits.parallel() jobs run at once across all players, and each listed queue
            // starts one job.
            while (active < limits.parallel() && !ready.isEmpty()) {
                var q = ready.remove(); q.ready = false;
                // A listed queue may have frozen, stopped or lost its waiting jobs since schedule
                // ran, so it is skipped.
                if ((!q.accepting && q.logout == null) || q.frozen || q.current != null || q.waiting.isEmpty()) continue;
                var job = q.waiting.remove(); q.current = job; active++;
                // Checkpoints and respawns are driven by their own methods; only transfers go
                // through the bridge's admission.
                if (job.checkpoint != null) { saveProfile(q, job); continue; }
                if (job.respawn != null) { replacePlayer(q, job); continue; }
                // resolve's outcome is posted back to the game executor before resolved runs; a
                // synchronous throw or a null stage freezes the queue.
                try { Objects.requireNonNull(bridge.resolve(job.ticket, q.state)).whenComplete((decision, error) -> game.execute(() -> resolved(q, job, decision, error))); }
                catch (Exception error) { freeze(q, job, error); }
            }
        } finally { pumping = false; }
    }

    /**
     * Respawn chain: ledger begin, persist the captured source profile, ledger prepared,
     * verifySource, ledger applying, replace the instance and capture it, persist that capture,
     * ledger respawned, verifyResult, durable finish. Any failure after capture freezes the queue.
     * No step checks the lifecycle, so a started respawn runs to its end after disconnect.
     */
    private void replacePlayer(PlayerQueue q, Job job) {
        PlayerTransferState pending;
        try {
            // The margin of 5 matches the five ledger saves of this chain: begin, prepared,
            // applying, respawned and finish. A non-main active group must leave room for two more
            // profile revisions.
            if (q.state.revision() > Long.MAX_VALUE - 5 || !q.state.activeGroup().equals("main") && q.state.profileRevision(q.state.activeGroup()) > Long.MAX_VALUE - 2) throw new IllegalStateException("Respawn revision exhausted");
            job.replacing = Objects.requireNonNull(((ProfileRespawnBridge) bridge).prepareRespawn(job.respawn, q.state));
            var target = PlayerTransferState.group(job.replacing.targetGroup());
            // A non-main target other than the active group needs room for one more profile
            // revision.
            if (!target.equals(q.state.activeGroup()) && !target.equals("main") && q.state.profileRevision(target) > Long.MAX_VALUE - 1) throw new IllegalStateException("Respawn destination revision exhausted");
            // Binding a new non-main group, one whose profile revision is 0, is refused once the
            // player has 1024 profiles; "main" is exempt.
            if (!target.equals("main") && q.state.profileRevision(target) == 0L && q.state.profiles().size() >= 1024) throw new ProfileTransferBridge.CaptureRefused("Player profile binding limit reached");
            job.snapshot = Objects.requireNonNull(job.replacing.freezeAndCapture());
            var source = q.state.activeGroup();
            pending = q.state.begin(new PlayerTransferState.Pending(job.id(), q.session.generation(), source, target, job.replacing.source(), job.respawn.request().destination(), PlayerTransferState.Phase.STARTED, PlayerTransferState.Kind.RESPAWN));
        } catch (ProfileTransferBridge.CaptureRefused refusal) {
            // A refusal before any ledger write releases the operation if one was prepared and
            // reports DENIED.
            try { if (job.replacing != null) job.replacing.finish(); complete(q, job, Status.DENIED, refusal.getMessage()); } catch (Exception error) { freeze(q, job, error); }
            return;
        } catch (Exception error) { freeze(q, job, error); return; }
        // Each save passes the revision of the state it replaces, so every later save uses the
        // revision returned by the one before.
        var expectedStart = q.state.revision();
        io(() -> ledger.save(pending, expectedStart), (saved, error) -> { if (error != null) { freeze(q, job, error); return; } q.state = saved;
            // The source capture is persisted against the started state, and its returned
            // revisions feed prepared.
            io(() -> job.snapshot.persistAndLoad(saved), (loaded, persistError) -> { if (persistError != null) { freeze(q, job, persistError); return; }
                PlayerTransferState prepared;
                try { job.loaded = Objects.requireNonNull(loaded); prepared = q.state.prepared(loaded.revisions()); } catch (Exception error2) { freeze(q, job, error2); return; }
                io(() -> ledger.save(prepared, saved.revision()), (ready, prepareError) -> { if (prepareError != null) { freeze(q, job, prepareError); return; } q.state = ready;
                    PlayerTransferState applying;
                    // verifySource runs before the applying intent is written, so a mismatch
                    // freezes with only the prepared phase durable.
                    try { job.replacing.verifySource(job.loaded); applying = ready.applying(); }
                    catch (Exception error2) { freeze(q, job, error2); return; }
                    io(() -> ledger.save(applying, ready.revision()), (intent, applyingError) -> { if (applyingError != null) { freeze(q, job, applyingError); return; } q.state = intent;
                        ProfileTransferBridge.Snapshot replacement;
                        // replaceAndCapture runs on the game executor, between the applying save
                        // and persisting the new instance's profile.
                        try { replacement = Objects.requireNonNull(job.replacing.replaceAndCapture()); } catch (Exception error2) { freeze(q, job, error2); return; }
                        io(() -> replacement.persistAndLoad(intent), (data, targetError) -> { if (targetError != null) { freeze(q, job, targetError); return; }
                            PlayerTransferState respawned;
                            // The replacement's loaded revisions become the respawned ledger
                            // state.
                            try { job.loaded = Objects.requireNonNull(data); respawned = intent.respawned(data.revisions()); } catch (Exception error2) { freeze(q, job, error2); return; }
                            io(() -> ledger.save(respawned, intent.revision()), (written, acknowledgeError) -> { if (acknowledgeError != null) { freeze(q, job, acknowledgeError); return; } q.state = written;
                                PlayerTransferState finished;
                                try { job.replacing.verifyResult(job.loaded); finished = written.finish(true); } catch (Exception error2) { freeze(q, job, error2); return; }
                                io(() -> finishDurable(written, finished), (finalState, finishError) -> { if (finishError != null) { freeze(q, job, finishError); return; } q.state = finalState;
                                    // The bridge operation is finished only after the final ledger
                                    // write is durable.
                                    try { job.replacing.finish(); complete(q, job, Status.SUCCESS, "Player instance replaced and complete respawn profile committed"); } catch (Exception error2) { freeze(q, job, error2); } });
                            });
                        });
                    });
                });
            });
        });
    }

    /**
     * Checkpoint chain: three ledger saves (begin, prepared, finish) around persisting a capture
     * of the active group. Source and target group and position are the same, so nothing moves.
     */
    private void saveProfile(PlayerQueue q, Job job) {
        try {
            // The margin of 3 matches those three saves, and a non-main active profile must allow
            // one more revision. A CaptureRefused below reports DENIED, so a logout refused this
            // way leaves q.logout DENIED, which completeDisconnect rejects.
            if (q.state.revision() > Long.MAX_VALUE - 3 || !q.state.activeGroup().equals("main") && q.state.profileRevision(q.state.activeGroup()) == Long.MAX_VALUE) throw new IllegalStateException("Profile checkpoint revision exhausted");
            job.saving = Objects.requireNonNull(((ProfileCheckpointBridge) bridge).prepareCheckpoint(job.checkpoint, q.state));
            job.snapshot = Objects.requireNonNull(job.saving.freezeAndCapture());
        } catch (ProfileTransferBridge.CaptureRefused refused) { try { if (job.saving != null) job.saving.finish(); complete(q, job, Status.DENIED, refused.getMessage()); } catch (Exception error) { freeze(q, job, error); } return; }
        catch (Exception error) { freeze(q, job, error); return; }
        // position() must be non-null; it fills both the source and the target of the pending
        // record.
        PlayerTransferState pending;
        try { var source = Objects.requireNonNull(job.saving.position()); var group = q.state.activeGroup(); pending = q.state.begin(new PlayerTransferState.Pending(job.id(), q.session.generation(), group, group, source, source, PlayerTransferState.Phase.STARTED, PlayerTransferState.Kind.CHECKPOINT)); }
        catch (Exception error) { freeze(q, job, error); return; }
        var expectedStart = q.state.revision();
        io(() -> ledger.save(pending, expectedStart), (saved, startError) -> { if (startError != null) { freeze(q, job, startError); return; } q.state = saved;
            io(() -> job.snapshot.persistAndLoad(saved), (loaded, persistError) -> { if (persistError != null) { freeze(q, job, persistError); return; }
                PlayerTransferState prepared;
                try { job.loaded = Objects.requireNonNull(loaded); prepared = q.state.prepared(loaded.revisions()); } catch (Exception error2) { freeze(q, job, error2); return; }
                io(() -> ledger.save(prepared, saved.revision()), (intent, prepareError) -> { if (prepareError != null) { freeze(q, job, prepareError); return; } q.state = intent;
                    // verifySaved checks the loaded profile before the finishing write; if it
                    // throws, the prepared phase stays in the ledger and the queue freezes.
                    PlayerTransferState finished;
                    try { job.saving.verifySaved(job.loaded); finished = intent.finish(true); }
                    catch (Exception error2) { freeze(q, job, error2); return; }
                    io(() -> finishDurable(intent, finished), (finalState, finishError) -> { if (finishError != null) { freeze(q, job, finishError); return; } q.state = finalState;
                        try { job.saving.finish(); complete(q, job, Status.SUCCESS, "Complete player profile checkpoint committed"); } catch (Exception error2) { freeze(q, job, error2); } });
                });
            });
        });
    }

    /**
     * Handles the bridge's admission decision for a transfer job on the game executor.
     */
    private void resolved(PlayerQueue q, Job job, ProfileTransferBridge.Decision decision, Throwable failure) {
        // A decision for a job that is no longer current is dropped.
        if (!current(q, job)) return;
        if (failure != null || decision == null) { freeze(q, job, failure != null ? failure : new IllegalStateException("Missing admission decision")); return; }
        if (decision instanceof ProfileTransferBridge.Denied denied) { complete(q, job, Status.DENIED, denied.reason()); return; }
        var ready = (ProfileTransferBridge.Ready) decision; var plan = ready.plan();
        // The plan must carry this job's exact ticket.
        if (!plan.ticket().equals(job.ticket)) { freeze(q, job, new IllegalStateException("Foreign operation/session in transfer plan")); return; }
        job.ready = ready;
        // The plan must start from the group the ledger records as active.
        if (!plan.sourceGroup().equals(q.state.activeGroup())) { freeze(q, job, new IllegalStateException("Stale source group in transfer plan")); return; }
        // If the session stopped, close began or a respawn was queued after admission, the
        // operation is released and the job reports CANCELLED.
        if (!q.accepting || closing || q.respawn != null) { finishUnused(q, job); return; }
        // Same-group moves write no ledger entry; moveWithinGroup's boolean picks SUCCESS or
        // DENIED.
        if (plan.sourceGroup().equals(plan.targetGroup())) {
            try { var moved = job.ready.operation().moveWithinGroup(); job.ready.operation().finish(); complete(q, job, moved ? Status.SUCCESS : Status.DENIED, moved ? "Movement completed within one group" : "Movement denied; original position retained"); }
            catch (Exception error) { freeze(q, job, error); }
            return;
        }
        // The margin of 4 matches the four ledger saves of a transfer: begin, prepared, applying
        // and finish.
        if (q.state.revision() > Long.MAX_VALUE - 4) { freeze(q, job, new IllegalStateException("Ledger revision exhausted before transaction")); return; }
        // Only the source profile gets a new revision here, so it just has to be below
        // Long.MAX_VALUE.
        if (!plan.sourceGroup().equals("main") && q.state.profileRevision(plan.sourceGroup()) == Long.MAX_VALUE) { freeze(q, job, new IllegalStateException("Source profile revision exhausted")); return; }
        // Same 1024-binding limit as respawn, reported as DENIED after releasing the operation.
        if (!plan.targetGroup().equals("main") && q.state.profileRevision(plan.targetGroup()) == 0L && q.state.profiles().size() >= 1024) { try { job.ready.operation().finish(); complete(q, job, Status.DENIED, "Player profile binding limit reached"); } catch (Exception error) { freeze(q, job, error); } return; }
        try { job.snapshot = Objects.requireNonNull(job.ready.operation().freezeAndCapture()); }
        catch (ProfileTransferBridge.CaptureRefused refusal) { try { job.ready.operation().finish(); complete(q, job, Status.DENIED, refusal.getMessage()); } catch (Exception error) { freeze(q, job, error); } return; }
        catch (Exception error) { freeze(q, job, error); return; }

        // The pending record carries the session generation and both groups and positions from the
        // plan.
        var pending = new PlayerTransferState.Pending(job.ticket.operationId(), q.session.generation(), plan.sourceGroup(), plan.targetGroup(), plan.source(), plan.target(), PlayerTransferState.Phase.STARTED);
        PlayerTransferState started;
        try { started = q.state.begin(pending); } catch (Exception error) { freeze(q, job, error); return; }
        var expectedStart = q.state.revision();
        io(() -> ledger.save(started, expectedStart), (saved, error) -> {
            if (error != null) { freeze(q, job, error); return; }
            q.state = saved;
            // Lifecycle is rechecked after each of the first three ledger writes. abort writes a
            // finish(false) entry instead of leaving the transfer pending.
            if (!q.accepting || closing || q.respawn != null) { abort(q, job, Status.CANCELLED, "Lifecycle changed before profile IO"); return; }
            io(() -> job.snapshot.persistAndLoad(saved), (loaded, loadError) -> {
                if (loadError != null) { freeze(q, job, loadError); return; }
                PlayerTransferState prepared;
                try { job.loaded = Objects.requireNonNull(loaded); prepared = q.state.prepared(loaded.revisions()); }
                catch (Exception error2) { freeze(q, job, error2); return; }
                io(() -> ledger.save(prepared, saved.revision()), (state, writeError) -> {
                    if (writeError != null) { freeze(q, job, writeError); return; }
                    q.state = state;
                    if (!q.accepting || closing || q.respawn != null) { abort(q, job, Status.CANCELLED, "Lifecycle changed before profile application"); return; }
                    PlayerTransferState mutation;
                    try { mutation = state.applying(); } catch (Exception error2) { freeze(q, job, error2); return; }
                    io(() -> ledger.save(mutation, state.revision()), (applying, applyStartError) -> {
                        if (applyStartError != null) { freeze(q, job, applyStartError); return; }
                        q.state = applying;
                        // Past this check the transfer goes on to apply; later lifecycle changes
                        // do not stop it.
                        if (!q.accepting || closing || q.respawn != null) { abort(q, job, Status.CANCELLED, "Lifecycle changed before critical section"); return; }
                        // This callback already runs on the game executor, where apply calls the
                        // native operation.
                        apply(q, job);
                    });
                });
            });
        });
    }

    /**
     * If application fails, the snapshot is rolled back and the transfer ends DENIED through
     * abort; only a failed rollback freezes the queue.
     */
    private void apply(PlayerQueue q, Job job) {
        // Native application runs synchronously on the game executor; the ledger commit below is asynchronous.
        try { job.ready.operation().apply(job.loaded); }
        catch (Exception error) {
            // A rollback failure is attached to the application error before freezing.
            try { job.ready.operation().rollback(job.snapshot); } catch (Exception rollback) { error.addSuppressed(rollback); freeze(q, job, error); return; }
            LOGGER.warn("PLAYER PROFILE application failed player={} operation={}; source profile and original position restored", q.session.playerId(), job.ticket.operationId(), error);
            abort(q, job, Status.DENIED, "Application failed; complete source and original position restored"); return;
        }
        PlayerTransferState finished;
        // finish(true) is derived from q.state, the applying state saved last.
        try { finished = q.state.finish(true); } catch (Exception error) { freeze(q, job, error); return; }
        // Held in a local for the lambda; it supplies the revision that finishDurable's save
        // replaces.
        var ending = q.state;
        io(() -> finishDurable(ending, finished), (state, error) -> {
            if (error != null) { freeze(q, job, error); return; } q.state = state;
            try { job.ready.operation().finish(); complete(q, job, Status.SUCCESS, "Profile transfer committed"); }
            catch (Exception error2) { freeze(q, job, error2); }
        });
    }

    /**
     * Writes finish(false) so the ledger no longer shows a pending transfer, then releases the
     * operation and reports the given status.
     */
    private void abort(PlayerQueue q, Job job, Status status, String reason) {
        PlayerTransferState finished;
        try { finished = q.state.finish(false); } catch (Exception error) { freeze(q, job, error); return; }
        var ending = q.state;
        io(() -> finishDurable(ending, finished), (state, error) -> {
            if (error != null) { freeze(q, job, error); return; } q.state = state;
            try { job.ready.operation().finish(); complete(q, job, status, reason); }
            catch (Exception error2) { freeze(q, job, error2); }
        });
    }
    /**
     * Used when admission succeeded but nothing was written, so only the bridge operation needs
     * releasing.
     */
    private void finishUnused(PlayerQueue q, Job job) { try { job.ready.operation().finish(); complete(q, job, Status.CANCELLED, "Unused admission released after disconnect"); } catch (Exception error) { freeze(q, job, error); } }
    /**
     * Runs on an IO thread: the final ledger save, then afterDurableFinish with the states before
     * and after it. If either throws, the callback fails and the queue freezes.
     */
    private PlayerTransferState finishDurable(PlayerTransferState expected, PlayerTransferState finished) throws Exception { var saved = ledger.save(finished, expected.revision()); bridge.afterDurableFinish(expected, saved); return saved; }

    /**
     * Marks the queue frozen and stopped, quarantines each bridge operation the job reached and
     * logs the ledger phase. It fails all waiting jobs and the current one with RECOVERY_REQUIRED.
     * The queue stays registered, so the player cannot open a new session.
     */
    private void freeze(PlayerQueue q, Job job, Throwable error) {
        // Ignored for stale jobs, so a late error cannot freeze a queue twice or change counters
        // again.
        if (!current(q, job)) return;
        q.frozen = true; q.accepting = false;
        // Quarantine failures are attached to the original error, and one failing call does not
        // skip the others.
        if (job.ready != null) try { job.ready.operation().quarantine(error); } catch (Exception secondary) { error.addSuppressed(secondary); }
        if (job.saving != null) try { job.saving.quarantine(error); } catch (Exception secondary) { error.addSuppressed(secondary); }
        if (job.replacing != null) try { job.replacing.quarantine(error); } catch (Exception secondary) { error.addSuppressed(secondary); }
        LOGGER.error("PLAYER PROFILE operation requires recovery player={} operation={} journal_phase={}; queue frozen, no empty fallback", q.session.playerId(), job.id(), q.state == null || q.state.pending() == null ? "NONE" : q.state.pending().phase(), error);
        // The status is not CANCELLED, so logout jobs are failed too.
        cancelWaiting(q, Status.RECOVERY_REQUIRED, "A previous profile operation requires recovery");
        complete(q, job, Status.RECOVERY_REQUIRED, "Profile transaction requires recovery; player queue frozen");
    }

    /**
     * Ends the current job once: frees its slot, lets the queue list its next job, settles a
     * stopped queue, completes the caller's future, refills parallel slots and checks whether
     * close can finish.
     */
    private void complete(PlayerQueue q, Job job, Status status, String reason) {
        if (!current(q, job)) return;
        q.current = null; active--; outstanding--; schedule(q); settle(q); job.result.complete(new Result(job.id(), status, reason)); pump(); maybeClosed();
    }
    /**
     * True only for the registered queue's running job; guards complete and freeze against late or
     * repeated calls.
     */
    private boolean current(PlayerQueue q, Job job) { return players.get(q.session.playerId()) == q && q.current == job; }
    /**
     * Completes waiting jobs with the given status and releases their outstanding count; with
     * CANCELLED, logout checkpoints go back in their original order.
     */
    private void cancelWaiting(PlayerQueue q, Status status, String reason) {
        var logouts = new ArrayDeque<Job>();
        while (!q.waiting.isEmpty()) { var job = q.waiting.remove(); if (job.logout() && status == Status.CANCELLED) { logouts.add(job); } else { outstanding--; job.result.complete(new Result(job.id(), status, reason)); } }
        q.waiting.addAll(logouts);
    }
    /**
     * Once a queue has opened, stopped and holds no work, drained completes. It leaves players
     * unless it is frozen or holds a logout result for completeDisconnect.
     */
    private void settle(PlayerQueue q) { if (!q.accepting && !q.opening && q.current == null && q.waiting.isEmpty()) { if (!q.frozen && q.logout == null) players.remove(q.session.playerId(), q); q.drained.complete(null); } }
    /**
     * Close finishes only when no job runs, waits or loads. ready is cleared, and only an owned IO
     * pool is shut down.
     */
    private void maybeClosed() { if (closing && active == 0 && opening == 0 && outstanding == 0) { ready.clear(); if (ownedIo != null) ownedIo.shutdown(); closed.complete(null); } }

    /**
     * Runs work on the IO executor and posts its value or failure to callback on the game
     * executor. A rejected submission calls callback at once on the calling thread with the
     * RejectedExecutionException.
     */
    private <T> void io(Callable<T> work, BiConsumer<T, Throwable> callback) {
        try { io.execute(() -> {
            T value = null; Throwable failure = null;
            try { value = work.call(); } catch (Exception error) { failure = error; }
            // Locals are copied so the posted lambda captures effectively final values.
            var finalValue = value; var finalFailure = failure; game.execute(() -> callback.accept(finalValue, finalFailure));
        }); } catch (RejectedExecutionException error) { callback.accept(null, error); }
    }
}
