/*
 * Builds and owns the playerdata runtime for one save: the ledger, profile and recovery stores,
 * the transfer coordinator and bridge, the login and recovery helpers, and a bounded IO thread
 * pool that they share. File reads and writes run on that pool through read() or prepareLogin, and
 * any step that touches a live player continues on the game executor. recoverLogin and
 * adoptCleaned pick up a player's recovery from whatever journal, plan, handoff or cleanup files
 * exist, then open a transfer session. closeAsync drains the coordinator before it stops the IO
 * pool. After that, the synchronized accessors refuse to hand out components.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.modules.playerdata.activation.PlayerDataActivationGate;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileCodec;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCleanupStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryExecutionStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryHandoffStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlan;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlanStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.runtime.PlayerDataRuntimeOwner;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferCoordinator;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferQueueLimits;

/**
 * Supplies the resources that a PlayerDataRuntimeOwner controls. The owner's closeAsync override
 * is the only shutdown path.
 */
public final class MinecraftPlayerDataRuntime implements PlayerDataRuntimeOwner.Resources {
    /**
     * Shared by every instance, so IO thread names stay unique when several runtimes are created
     * in one JVM.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private final ProfileIo io;
    private final ProfileTransferCoordinator coordinator;
    private final MinecraftProfileTransferBridge bridge;
    private final ProfileLoginPreparation login;
    private final ProfileNewPlayerPreparation first;
    private final ProfileRecoveryRuntimePreparation recovered;
    private final ProfileRecoveryRuntimeCompletion completion;
    private final Path root;
    private final ProfileStorageLimits storage;
    private final Executor game;
    private final TransferLedgerStore ledger;
    private final NativeMainFiles main;
    private final PlayerProfileStore profiles;
    private final ProfileRecoveryIntentStore intents;
    private final ProfileRecoveryPlanStore plans;
    private final ProfileRecoveryCleanupStore cleanup;
    private final ProfileRecoveryExecutionStore executions;
    private final ProfileRecoveryHandoffStore handoffs;
    private final ProfileRecoveryValidation validation;
    private final ProfileRecoveryPlayerHandoff handoff;
    /**
     * Null while the runtime is open. closeAsync sets it once and never clears it, and the
     * synchronized methods read it through open().
     */
    private CompletableFuture<Void> closing;

    /**
     * Fixed-size pool of ioThreads threads with a queue capped at ioBacklog. AbortPolicy throws
     * RejectedExecutionException when the queue is full or the pool is shut down. read and
     * prepareLogin turn that exception into a failed future. Because core and maximum sizes are
     * equal, the zero keep-alive never retires threads.
     */
    private static final class ProfileIo extends ThreadPoolExecutor {
        final CompletableFuture<Void> terminated = new CompletableFuture<>();

        ProfileIo(TransferQueueLimits limits) {
            super(
                    limits.ioThreads(), limits.ioThreads(),
                    0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(limits.ioBacklog()),
                    task -> {
                        // Daemon threads, so a pool that is never shut down does not keep the JVM
                        // alive.
                        Thread thread = new Thread(task, "hmm-profile-runtime-io-" + IDS.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy()
            );
        }

        /**
         * ThreadPoolExecutor calls this once, after shutdown and after every queued task has
         * finished. closeAsync waits on the future it completes.
         */
        @Override
        protected void terminated() {
            terminated.complete(null);
        }
    }

    /**
     * Requires save to be the running server's world root. The constructor touches the file
     * system, so it must run off the server thread.
     */
    public MinecraftPlayerDataRuntime(
            Path save,
            MinecraftServer server,
            ProfileStorageLimits storage,
            TransferQueueLimits queues,
            MinecraftProfileTransferBridge.Admission admission,
            IntFunction<String> groups,
            ToIntFunction<ServerPlayer> worldId,
            Executor game
    ) throws IOException {
        Objects.requireNonNull(server);
        Objects.requireNonNull(storage);
        Objects.requireNonNull(queues);
        Objects.requireNonNull(admission);
        Objects.requireNonNull(groups);
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(game);
        // A call from the server thread is rejected before any file access, because toRealPath and
        // the store constructors do blocking IO.
        if (server.isSameThread()) {
            throw new IllegalStateException("Playerdata runtime factory requires IO");
        }
        // toRealPath fails if the directory is missing and resolves symbolic links. The server
        // path below is only normalized, so a world path that goes through a link fails the
        // comparison and construction stops.
        root = save.toRealPath();
        this.storage = storage;
        this.game = game;
        if (!root.equals(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize())) {
            throw new IOException("Foreign playerdata runtime save");
        }
        // The running game's data version is handed to every versioned store and to the codec.
        int version = SharedConstants.getCurrentVersion().dataVersion().version();
        ledger = new TransferLedgerStore(root);
        main = new NativeMainFiles(root, storage);
        profiles = new PlayerProfileStore(root, storage, version);
        PlayerProfileCodec codec = new PlayerProfileCodec(storage, version);
        // The pool is created just before the try block so the catch can shut it down when a later
        // component fails to construct. The stores built above do not hold the pool.
        io = new ProfileIo(queues);
        try {
            bridge = new MinecraftProfileTransferBridge(server, profiles, codec, main, storage, admission, groups, worldId);
            coordinator = new ProfileTransferCoordinator(ledger, bridge, game, queues, io);
            login = new ProfileLoginPreparation(ledger, profiles, main);
            first = new ProfileNewPlayerPreparation(root, storage, io, game, groups, worldId);
            recovered = new ProfileRecoveryRuntimePreparation(root, storage, io, game, groups, worldId);
            completion = new ProfileRecoveryRuntimeCompletion(root, storage, io, game);
            intents = new ProfileRecoveryIntentStore(root, storage, version);
            plans = new ProfileRecoveryPlanStore(root, storage, version);
            cleanup = new ProfileRecoveryCleanupStore(root, storage, version);
            executions = new ProfileRecoveryExecutionStore(root, storage, version);
            handoffs = new ProfileRecoveryHandoffStore(root, storage, version);
            validation = new ProfileRecoveryValidation(root, storage, io, game);
            handoff = new ProfileRecoveryPlayerHandoff(root, storage, io, game, groups, worldId);
        } catch (IOException | RuntimeException failure) {
            io.shutdown();
            throw failure;
        }
    }

    /**
     * Accessors are synchronized so they observe a closing value set by closeAsync. Once draining
     * has begun they throw instead of returning the component.
     */
    public synchronized ProfileTransferCoordinator coordinator() {
        open();
        return coordinator;
    }

    public synchronized MinecraftProfileTransferBridge bridge() {
        open();
        return bridge;
    }

    public synchronized ProfileNewPlayerPreparation firstPlayer() {
        open();
        return first;
    }

    public synchronized ProfileRecoveryRuntimePreparation recoveredPlayer() {
        open();
        return recovered;
    }

    public synchronized ProfileRecoveryRuntimeCompletion recoveryCompletion() {
        open();
        return completion;
    }

    /**
     * Runs loadOrEnrollMain on the IO pool. copy() gives the caller a dependent future, so
     * completing or cancelling it leaves the inner one untouched. A full backlog gives a failed
     * future rather than a thrown exception.
     */
    public synchronized CompletableFuture<ProfileLoginPreparation.Prepared> prepareLogin(UUID player) {
        open();
        try {
            return CompletableFuture
                    .supplyAsync(() -> {
                        try {
                            return login.loadOrEnrollMain(player);
                        } catch (IOException failure) {
                            throw new CompletionException(failure);
                        }
                    }, io)
                    .copy();
        } catch (RejectedExecutionException busy) {
            return CompletableFuture.failedFuture(busy);
        }
    }

    /**
     * Has three outcomes. With a ledger entry, the stored state is loaded. Without one, if main
     * data was never saved, the result is null (a fresh player). Without one, if requireNeverSaved
     * throws, the player is enrolled from main. Any IOException from that check counts as not
     * fresh.
     */
    public CompletableFuture<ProfileLoginPreparation.Prepared> classifyLogin(UUID player) {
        return read(() -> {
            if (ledger.findForEnrollment(player).isEmpty()) {
                try {
                    main.requireNeverSaved(player);
                } catch (IOException notFresh) {
                    return login.loadOrEnrollMain(player);
                }
                return null;
            }
            return login.load(player);
        });
    }

    /**
     * Empty when the player has no ledger entry; otherwise the ledger's committed position for
     * that state.
     */
    public CompletableFuture<Optional<TransferPosition>> loginPosition(UUID player) {
        return read(() -> {
            Optional<PlayerTransferState> known = ledger.findForEnrollment(player);
            return known.isEmpty() ? Optional.empty() : ledger.committedPosition(known.get());
        });
    }

    /**
     * Disconnects any detached session first, then checks the ledger and main files on IO. Only
     * after that does it change player-list and bridge state on the game executor. If any earlier
     * stage fails, the later stages never run.
     */
    public CompletableFuture<Void> discardDetached(ServerPlayer actor, ProfileMutationFence.Lease fence) {
        ProfileTransferBridge.Session session = coordinator.detachedSession(actor.getUUID());
        CompletionStage<Void> drain = session == null
                ? CompletableFuture.completedFuture(null)
                : coordinator.disconnect(session);
        return drain
                .thenCompose(ignored -> read(() -> {
                    Optional<PlayerTransferState> state = ledger.findForEnrollment(actor.getUUID());
                    if (state.isPresent() && state.get().pending() != null) {
                        // An unresolved journal means a transfer has not settled, so the discard
                        // stops here before anything is forgotten.
                        throw new IOException("Detached login still has a pending journal");
                    }
                    main.requireRetiredRecovery(actor.getUUID());
                    // Null when the player has no ledger entry. That null is passed to
                    // verifyDetached and forgetDetached as is.
                    return state.orElse(null);
                }))
                .thenAcceptAsync(state -> {
                    if (session != null) {
                        // Runs before the player-list and bridge changes, so if it throws, those
                        // changes are skipped.
                        coordinator.verifyDetached(session, state);
                    }
                    ((PlayerListProfileAccess) actor.level().getServer().getPlayerList())
                            .hworld$forgetUnplaced(actor);
                    bridge.discardDetached(actor, session, fence);
                    if (session != null) {
                        coordinator.forgetDetached(session, state);
                    }
                }, game)
                .toCompletableFuture();
    }

    /**
     * Reads every player ledger on IO. Once no session is live these are the whole truth: whether
     * each player is back at main and how many journals still need recovery.
     */
    public CompletableFuture<PlayerDataActivationGate.Safety> safety() {
        // With no state directory, the result is atMain true and zero unresolved journals.
        return read(() -> {
            boolean atMain = true;
            int unresolved = 0;
            Path states = root.resolve("hworld/player-profiles/state");
            if (Files.isDirectory(states, LinkOption.NOFOLLOW_LINKS)) {
                try (var files = Files.newDirectoryStream(states, "*.dat")) {
                    for (Path file : files) {
                        String name = file.getFileName().toString();
                        // The file name minus its four-character ".dat" suffix must parse as a
                        // UUID. For example, "<uuid>.dat" gives "<uuid>". Any other .dat name
                        // makes UUID.fromString throw, and the whole future fails.
                        PlayerTransferState state = ledger.load(UUID.fromString(name.substring(0, name.length() - 4)));
                        // A single player whose active group is not "main" makes atMain false for
                        // the whole result.
                        atMain &= state.activeGroup().equals("main");
                        if (state.pending() != null) unresolved++;
                    }
                }
            }
            // The first flag and the three zero counts are fixed here. Only atMain and unresolved
            // come from the ledgers.
            return new PlayerDataActivationGate.Safety(true, atMain, 0, 0, 0, unresolved);
        });
    }

    /**
     * Runs action on the IO pool and wraps any checked exception in a CompletionException so the
     * future completes exceptionally. Unlike prepareLogin, the returned future is not copied.
     */
    private <T> CompletableFuture<T> read(Callable<T> action) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return action.call();
                } catch (Exception failure) {
                    throw new CompletionException(failure);
                }
            }, io);
        } catch (RejectedExecutionException busy) {
            return CompletableFuture.failedFuture(busy);
        }
    }

    /**
     * Phase one, on IO, chooses where to resume. Retirement files resume retirement. Cleanup
     * manifest or progress files resume cleanup and return its status. A ledger with no pending
     * journal also resumes retirement. Otherwise an intent is prepared if no plan exists. Phase
     * two, on the game executor, either adopts a cleanup status, performs an ordinary login, or
     * runs the plan, handoff, commit and cleanup chain.
     */
    public CompletableFuture<ProfileTransferBridge.Session> recoverLogin(
            ServerPlayer actor,
            Runnable verify,
            Function<TransferPosition, ? extends CompletionStage<ProfileRecoveryPlayerHandoff.Destination>> destination
    ) {
        UUID player = actor.getUUID();
        return read(() -> {
            // Cleanup markers are sibling files of this prefix, such as "<uuid>.retire" or
            // "<uuid>.manifest.part". exists() builds those names.
            Path prefix = root.resolve("hworld/player-profiles/recovery/cleanup/" + player);
            // Retirement markers are checked before manifest or progress markers, so an unfinished
            // retirement always wins.
            if (exists(prefix, ".retire") || exists(prefix, ".retire.part")) {
                cleanup.resumeRetirement(player);
                return null;
            }
            if (exists(prefix, ".manifest") || exists(prefix, ".manifest.part")
                    || exists(prefix, ".progress") || exists(prefix, ".progress.part")) {
                // A non-null status sends phase two directly to adoptCleaned, skipping the ledger
                // path.
                return cleanup.resume(player);
            }
            PlayerTransferState state = ledger.load(player);
            if (state.pending() == null) {
                cleanup.resumeRetirement(player);
                return null;
            }
            Path plan = root.resolve("hworld/player-profiles/recovery/plans/" + player);
            // An intent is prepared only while neither a plan nor a partial plan exists, so a
            // repeated login after planning has started does not prepare again.
            if (!exists(plan, ".plan") && !exists(plan, ".part")) {
                intents.prepare(state);
            }
            return null;
        }).thenComposeAsync(completed -> {
            // Runs on the game executor before any later step. If it throws, the whole chain
            // fails.
            verify.run();
            if (completed != null) {
                return adoptCleaned(actor, completed, destination);
            }
            // The ledger is read again because phase one may have resumed retirement and cleared
            // the pending journal.
            return read(() -> ledger.load(player)).thenComposeAsync(current -> {
                if (current.pending() == null) {
                    // No pending journal means an ordinary login. The session is bound on the game
                    // executor using the player's current world id and mutation lease.
                    return prepareLogin(player).thenCompose(prepared -> coordinator.startSession(player, prepared.state())
                            .thenApplyAsync(session -> {
                                bridge.bindLoginAtDestination(session, actor, currentWorldId(actor), prepared,
                                        ProfileMutationFence.currentLease(actor));
                                return session;
                            }, game));
                }
                return read(() -> {
                    try {
                        // A plan that is MISSING or RECOVERY_REQUIRED counts as absent, and
                        // validation.preparePlan builds a new one. Any other storage code
                        // propagates.
                        return plans.load(player);
                    } catch (ProfileStorageException absent) {
                        if (absent.code() == ProfileStorageException.Code.MISSING
                                || absent.code() == ProfileStorageException.Code.RECOVERY_REQUIRED) {
                            return null;
                        }
                        throw absent;
                    }
                }).thenComposeAsync(existing -> existing == null
                        ? validation.preparePlan(actor)
                        : CompletableFuture.completedFuture(existing), game)
                        .thenCompose(plan -> read(() -> {
                            try {
                                // A missing handoff file or a MISSING code reads as not ready,
                                // meaning the handoff has not begun. Other storage codes
                                // propagate.
                                return main.inspectRecoveryHandoff(plan, executions, handoffs, intents)
                                        .state()
                                        .ready();
                            } catch (NoSuchFileException notStarted) {
                                return false;
                            } catch (ProfileStorageException missing) {
                                if (missing.code() != ProfileStorageException.Code.MISSING) {
                                    throw missing;
                                }
                                return false;
                            }
                        }).thenComposeAsync(ready -> ready
                                ? CompletableFuture.completedFuture(null)
                                : validation.restoreNative(actor)
                                        .thenCompose(ignored -> validation.prepareHandoff(actor))
                                        .thenApply(ignored -> null), game)
                                .thenComposeAsync(ignored -> destination.apply(plan.decision().position()), game)
                                .thenComposeAsync(target -> handoff.restoreAndCommit(actor, target), game)
                                .thenCompose(committed -> read(() -> {
                                    // The callback re-inspects the committed handoff against the
                                    // expected value and returns its receipt image. It throws if
                                    // the handoff is not READY, which stops cleanup from being
                                    // prepared.
                                    cleanup.prepare(plan, expected -> {
                                        NativeMainFiles.HandoffCheck actual = main.inspectRecoveryCommitHandoff(
                                                plan, executions, handoffs, intents, expected
                                        );
                                        if (!actual.state().ready()) {
                                            throw new IOException("Recovery handoff is not READY");
                                        }
                                        return actual.state().receipt().image();
                                    });
                                    // The returned status reaches adoptCleaned, the same path
                                    // phase one takes when cleanup files already exist.
                                    return cleanup.resume(player);
                                }))
                                .thenComposeAsync(status -> adoptCleaned(actor, status, destination), game));
            }, game);
        }, game).toCompletableFuture().copy();
    }

    /**
     * Resolves the player's dimension through the current catalog snapshot. It throws
     * NoSuchElementException if no world manager is present or the dimension is not listed.
     */
    private int currentWorldId(ServerPlayer actor) {
        WorldManagerApi manager = WorldManagers.current().orElseThrow();
        return manager.snapshot().catalog()
                .findDimension(actor.level().dimension().identifier().toString())
                .orElseThrow().id();
    }

    // Checks for the file without following symbolic links.
    private static boolean exists(Path prefix, String suffix) throws IOException {
        // For example, a prefix of ".../cleanup/<uuid>" with suffix ".retire" checks
        // ".../cleanup/<uuid>.retire". A symbolic link counts as present even when its target is
        // missing. IO errors other than absence propagate.
        Path path = prefix.resolveSibling(prefix.getFileName() + suffix);
        try {
            Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return true;
        } catch (NoSuchFileException absent) {
            return false;
        }
    }

    /**
     * Takes the position and ledger state from the cleanup manifest's commit and resolves a target
     * through admission. It loads the profile on IO, from main or from the group store at the
     * recorded revision. On the game executor it applies the profile and places the player, then
     * opens a session and runs recovery preparation and completion.
     */
    private CompletableFuture<ProfileTransferBridge.Session> adoptCleaned(
            ServerPlayer actor,
            ProfileRecoveryCleanupStore.Status status,
            Function<TransferPosition, ? extends CompletionStage<ProfileRecoveryPlayerHandoff.Destination>> admission
    ) {
        TransferPosition position = status.manifest().commit().position();
        PlayerTransferState state = status.manifest().commit().result();
        return admission.apply(position)
                .thenCompose(target -> read(() -> state.activeGroup().equals("main")
                        ? main.load(actor.getUUID())
                        : MinecraftProfileAdapter.decode(profiles.load(
                                ProfileKey.of(state.activeGroup(), actor.getUUID()),
                                state.profileRevision(state.activeGroup())
                        ))
                ).thenComposeAsync(selected -> {
                    // The target is checked against the player before any profile data is applied.
                    target.verify(actor);
                    MinecraftProfileAdapter.Prepared prepared = MinecraftProfileAdapter.prepare(actor, selected);
                    // A refused placement throws inside the restore callback, after prepared.apply
                    // has already run on the player.
                    ProfileMutationFence.restore(
                            actor.level().getServer(),
                            ProfileMutationFence.currentLease(actor),
                            () -> {
                                prepared.apply(actor);
                                if (!target.place(actor)) {
                                    throw new IllegalStateException("Recovery placement refused");
                                }
                                return null;
                            }
                    );
                    // The session starts only after the player has been placed. Preparation,
                    // completion and parking then follow in that order.
                    return coordinator.startSession(actor.getUUID(), state)
                            .thenComposeAsync(session -> recovered.prepare(actor, session, bridge, target, null)
                                    .thenCompose(ignored -> completion.finish(actor, session, bridge, target))
                                    .thenApplyAsync(ignored -> {
                                        // Parking happens only after completion succeeds, so a
                                        // failed finish leaves the session unparked.
                                        bridge.parkRecoveredLogin(session);
                                        return session;
                                    }, game), game);
                }, game))
                .toCompletableFuture();
    }

    /**
     * Counts live threads, not the configured size. Threads start on demand, so this can be below
     * ioThreads before work arrives.
     */
    public int ioThreads() {
        return io.getPoolSize();
    }

    /**
     * Counts queued tasks only, not running ones; the queue holds at most ioBacklog.
     */
    public int ioBacklog() {
        return io.getQueue().size();
    }

    /**
     * Guards only the methods that call it. read-based methods instead fail through executor
     * rejection once the pool is shut down.
     */
    private void open() {
        if (closing != null) {
            throw new IllegalStateException("Playerdata runtime is draining");
        }
    }

    @Override
    public synchronized CompletableFuture<Void> closeAsync() {
        if (closing != null) {
            return closing.copy();
        }
        closing = new CompletableFuture<>();
        coordinator.closeAsync().whenComplete((ignored, failure) -> {
            // If the coordinator fails, the pool is still shut down, but closing fails at once
            // without waiting for pool termination.
            if (failure != null) {
                io.shutdown();
                closing.completeExceptionally(failure);
                return;
            }
            io.shutdown();
            // On success, closing completes only after every IO thread has finished its queued
            // work.
            io.terminated.whenComplete((done, problem) -> {
                if (problem == null) {
                    closing.complete(null);
                } else {
                    closing.completeExceptionally(problem);
                }
            });
        });
        return closing.copy();
    }
}
