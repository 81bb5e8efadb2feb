/*
 * Ties per-player profile sessions to the running Minecraft server, routing logins, command
 * teleports, native transfers and portals, respawns, saves and removals through the profile
 * transfer coordinator of a runtime that the manager installs through the constructor's factory.
 * Work moves between coordinator futures and the server thread through game() and
 * MinecraftServerTasks.enqueue. The maps of sessions, in-flight opens, queued request contexts,
 * removals and respawns hold the shared per-player state. A transfer goes through queue(), which
 * bounds the outstanding work and records a Request keyed by intent. When the coordinator later
 * asks admitMovement for a movement, that context is read back and wrapped so the full-world entry
 * is completed only after arrival. stop() runs a final save and removal for each session holder,
 * waits for them and closes playerdata; stopped() then clears everything.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileRespawnBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferCoordinator;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferQueueLimits;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalFromRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalToRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.MinecraftPlayerDataRuntime;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.MinecraftProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.PlayerListProfileAccess;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileRecoveryPlayerHandoff;

/**
 * Owns profile sessions, transfer admission and removal for profile-managed players on one server.
 */
public final class MinecraftPlayerDataLifecycle {
    /**
     * Registered in the built-in ticket registry when the class initializes. recoveryDestination
     * uses it to keep the chunks around a recovery target loaded until the matching reference is
     * closed.
     */
    private static final TicketType PROFILE_TICKET = Registry.register(
        BuiltInRegistries.TICKET_TYPE, Identifier.parse("multiworld_hazam_manager:profile_entry"),
        new TicketType(0L, 2));
    /**
     * Does nothing itself. Calling it forces class initialization, so the static ticket
     * registration above runs at the moment the caller chooses.
     */
    public static void initialize() {}
    /**
     * At most one lifecycle per server instance. The constructor rejects a second one, and
     * stopped() removes the entry only if it still maps to that same lifecycle.
     */
    private static final Map<MinecraftServer, MinecraftPlayerDataLifecycle> BOUND = new ConcurrentHashMap<>();
    // Per-thread flag set while this lifecycle itself moves or removes a player.
    private static final ThreadLocal<Boolean> MOVING = ThreadLocal.withInitial(() -> false);
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");

    private final MinecraftServer server;
    private final WorldManagerBootstrap manager;
    /**
     * The same limits object goes to the runtime built in the constructor and is read by queue(),
     * so both enforce one set of transfer limits.
     */
    private final TransferQueueLimits queueLimits = TransferQueueLimits.defaults();
    private final MinecraftPlayerTeleportAdapter teleport;
    /**
     * Open profile session per player. Entries are added by prepareLogin and session(). They are
     * removed after an acknowledged removal, a login cancel, or a safe discard of a failed login.
     */
    private final Map<UUID, ProfileTransferBridge.Session> sessions = new HashMap<>();
    /**
     * In-flight session opens, so concurrent callers for one player share a single admission
     * instead of starting a second one.
     */
    private final Map<UUID, CompletableFuture<ProfileTransferBridge.Session>> opening =
        new HashMap<>();
    /**
     * Keyed by object identity, so two intents that compare equal but were queued separately still
     * keep separate request contexts.
     */
    private final Map<ProfileTransferBridge.Intent, Request> requests = new IdentityHashMap<>();
    /**
     * Futures for removals and login cancels in progress. stop() waits on every one of them before
     * closing playerdata.
     */
    private final Map<UUID, CompletableFuture<Void>> removing = new HashMap<>();
    /**
     * Players whose respawn admission or deferred respawn is still running. A second request for
     * the same player is absorbed while an entry exists.
     */
    private final Set<UUID> respawning = new HashSet<>();
    /**
     * Per-player counts of queued transfers. Keys are dropped when a count returns to zero, so
     * containsKey answers hasPendingTransfer.
     */
    private final Map<UUID, Integer> pendingTransfers = new HashMap<>();
    /**
     * Sum of all per-player counts, checked against the outstanding limit in queue().
     */
    private int pendingTransferCount;
    /**
     * Volatile because the installPlayerData factory may assign it on a thread other than the one
     * that reads it. stopped() resets it to null.
     */
    private volatile MinecraftPlayerDataRuntime runtime;
    /**
     * Set by stop(). After that, new session opens fail, and placement, recovery and respawn
     * checks refuse to proceed.
     */
    private boolean stopping;
    /**
     * Created by the first stop() call. Later calls only block until it is done.
     */
    private CompletableFuture<Void> shutdown;

    /**
     * Context kept for one queued transfer. nativeAction performs the vanilla move and relative
     * lists the axes added to the actor's current values. nativeOwner must match the actor that is
     * moved, denial overrides the rejection message, and portalDestination resolves a portal exit
     * once the world is admitted.
     */
    private record Request(
        String trigger, FullWorldPolicyConfiguration.Cause cause,
        Function<ServerLevel, ?> nativeAction, Set<Relative> relative, ServerPlayer nativeOwner,
        WorldOperationResult denial, Function<ServerLevel, TeleportTransition> portalDestination) {
        Request(
            String trigger, FullWorldPolicyConfiguration.Cause cause,
            Function<ServerLevel, ?> action, Set<Relative> relative, ServerPlayer owner,
            WorldOperationResult denial) {
            // Leaves portalDestination null, so admitMovement takes the plain teleport path.
            this(trigger, cause, action, relative, owner, denial, null);
        }

        Request(
            String trigger, FullWorldPolicyConfiguration.Cause cause,
            Function<ServerLevel, ?> action, Set<Relative> relative) {
            // For command teleports: no native action, owner or denial.
            this(trigger, cause, action, relative, null, null);
        }

        /**
         * Copies every field except denial. admitMovement stores the copy so that queue() reports
         * the admission's own message instead of a generic refusal.
         */
        Request denied(WorldOperationResult result) {
            return new Request(trigger, cause, nativeAction, relative, nativeOwner, result, portalDestination);
        }
    }

    /**
     * Installs the runtime factory before registering in BOUND. The factory wires admitMovement,
     * group and world into the runtime and records the runtime it builds.
     */
    public MinecraftPlayerDataLifecycle(
        MinecraftServer server, WorldManagerBootstrap manager,
        MinecraftPlayerTeleportAdapter teleport) {
        this.server = server;
        this.manager = manager;
        this.teleport = teleport;
        manager.installPlayerData(save -> {
            MinecraftPlayerDataRuntime made = new MinecraftPlayerDataRuntime(
                save, server, ProfileStorageLimits.defaults(), queueLimits, this::admitMovement,
                this::group, this::world, task -> MinecraftServerTasks.enqueue(server, task)
            );
            runtime = made;
            return made;
        }, task -> MinecraftServerTasks.enqueue(server, task));
        // putIfAbsent makes the binding atomic. A second lifecycle for the same server throws
        // here, after the factory has already been installed on its manager.
        if (BOUND.putIfAbsent(server, this) != null) {
            throw new IllegalStateException("Duplicate playerdata lifecycle");
        }
    }

    /**
     * Returns null when no lifecycle is bound to this server.
     */
    public static MinecraftPlayerDataLifecycle bound(MinecraftServer server) {
        return BOUND.get(server);
    }

    /**
     * True while moving() is running on the current thread. save, remove and respawn then step
     * aside and let native behaviour proceed.
     */
    public static boolean isMoving() { return MOVING.get(); }

    /**
     * Runs the action with the per-thread flag set and restores the previous state afterwards. A
     * nested call leaves the flag true for the outer call. Only the outermost call clears the
     * thread-local, and it does so even when the action throws.
     */
    public static <T> T moving(Supplier<T> action) {
        boolean previous = MOVING.get();
        MOVING.set(true);
        try {
            return action.get();
        } finally {
            if (previous) {
                MOVING.set(true);
            } else {
                MOVING.remove();
            }
        }
    }

    /**
     * Profile management is required whenever the activation does not allow native-only player
     * data.
     */
    public boolean required() {
        return !manager.playerDataActivation().nativeOnlyAllowed();
    }

    /** Reports whether the player has a queued profile transfer. */
    boolean hasPendingTransfer(UUID player) {
        // A player stays in the map while queue() counts at least one of their transfers as
        // unreleased.
        return pendingTransfers.containsKey(player);
    }

    /** Reports whether any teleport, transfer, login, removal or respawn work is still outstanding. */
    boolean hasInventoryWork() {
        // The runtime coordinator is consulted only while a runtime exists and the manager reports
        // it allocated, so an unallocated runtime cannot keep this reporting work.
        return teleport.hasInventoryWork() || pendingTransferCount > 0 || !opening.isEmpty()
            || !removing.isEmpty() || !respawning.isEmpty()
            || (runtime != null && manager.playerDataRuntime().allocated() && runtime.coordinator().hasPendingWork());
    }

    /**
     * Defers a respawn until the running inventory mutation finishes; returns false when none is running.
     */
    public boolean deferInventoryRespawn(
        ServerPlayer actor, boolean keepAll, Entity.RemovalReason reason) {
        // With no inventory mutation running the caller respawns normally. Returning false tells
        // it to do so.
        if (!manager.inventoryMutationInProgress()) return false;
        // Only the first deferral per player schedules a respawn. Later calls still return true,
        // so the caller does not respawn natively in the meantime.
        if (respawning.add(actor.getUUID())) {
            // Runs on the server thread once the mutation settles, whether it succeeded or failed.
            manager.inventoryMutationFinished().whenComplete((done, error) -> MinecraftServerTasks.enqueue(server, () -> {
                respawning.remove(actor.getUUID());
                // Respawns only the exact same player instance, and only if it is still listed and
                // connected. A reconnected or departed player is skipped.
                if (!stopping && !actor.hasDisconnected()
                    && server.getPlayerList().getPlayer(actor.getUUID()) == actor) {
                    server.getPlayerList().respawn(actor, keepAll, reason);
                }
            }));
        }
        return true;
    }

    /**
     * Maps a catalog world id to its configured inventory group name.
     */
    private String group(int id) {
        return manager.inventoryConfiguration().groupForWorld(id);
    }

    /**
     * Resolves the actor's current dimension to its catalog id and throws when the dimension is
     * not catalogued. The runtime relies on that id for group decisions.
     */
    private int world(ServerPlayer actor) {
        WorldCatalogEntry entry = PlayerTransferHooks.find(
            manager, actor.level().dimension().identifier().toString());
        if (entry == null) throw new IllegalStateException("Profile world is missing from catalog");
        return entry.id();
    }

    /**
     * Snapshot of the actor's catalog world, dimension, coordinates and rotation at call time.
     */
    private TransferPosition position(ServerPlayer actor) {
        return new TransferPosition(
            world(actor), actor.level().dimension().identifier().toString(),
            actor.getX(), actor.getY(), actor.getZ(), actor.getYRot(), actor.getXRot());
    }

    /**
     * Runs the supplier as an enqueued server task and mirrors its value or throwable into the
     * returned future. Callers that return a future from the supplier flatten the result with
     * thenCompose(Function.identity()).
     */
    private <T> CompletableFuture<T> game(Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        MinecraftServerTasks.enqueue(server, () -> {
            try {
                result.complete(work.get());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        return result;
    }

    /** Login in progress; handed off once the player is placed or the login is cancelled. */
    public static final class Login {
        /**
         * The constructed, not yet placed login actor. placed() and cancel() compare against this
         * exact instance.
         */
        public final ServerPlayer player;
        private final ProfileTransferBridge.Session session;
        /**
         * Completed by placed() or cancel(). prepareLogin's work chain waits on it before
         * releasing recovery references.
         */
        private final CompletableFuture<Void> handedOff = new CompletableFuture<>();
        /**
         * Makes cancel() a one-time operation for each Login.
         */
        private boolean cancelled;
        private Login(ServerPlayer player, ProfileTransferBridge.Session session) {
            this.player = player;
            this.session = session;
        }
    }

    // Callbacks that construct, initialize and verify the login actor.
    private record ActorSetup(
        Supplier<ServerPlayer> create, Consumer<ServerPlayer> initialize, Runnable verify) {}

    /**
     * Handshake between the login code and beginLogin. location completes first with the stored
     * login position. The caller then supplies actor callbacks through prepare(), and ready
     * completes with the Login once the LOGIN transfer has succeeded.
     */
    public final class LoginRequest {
        private final CompletableFuture<Optional<TransferPosition>> location =
            new CompletableFuture<>();
        private final CompletableFuture<ActorSetup> actor = new CompletableFuture<>();
        private final CompletableFuture<Login> ready = new CompletableFuture<>();

        /**
         * Returns a copy, so a caller completing or cancelling it cannot change the internal
         * future.
         */
        public CompletableFuture<Optional<TransferPosition>> position() {
            return location.copy();
        }

        /**
         * Completing actor unblocks beginLogin's chain. The returned copy completes with the Login
         * or with the login's failure.
         */
        public CompletableFuture<Login> prepare(
            Supplier<ServerPlayer> create, Consumer<ServerPlayer> initialize,
            Runnable verify) {
            actor.complete(new ActorSetup(create, initialize, verify));
            return ready.copy();
        }

        /**
         * Failing actor aborts the chain if it is still waiting for setup. If ready already holds
         * a Login, that login is cancelled so its unplaced actor is discarded.
         */
        public void cancel() {
            actor.completeExceptionally(
                new CancellationException("Login configuration closed"));
            if (ready.isDone() && !ready.isCompletedExceptionally()) {
                MinecraftPlayerDataLifecycle.this.cancel(ready.join());
            }
        }
    }

    /** Admits the player's profile before the login actor is constructed. */
    public LoginRequest beginLogin(UUID player) {
        // The admission runs in four steps: read the stored position, publish it, wait for the
        // actor callbacks, then on the server thread build the actor and hand it to prepareLogin.
        LoginRequest request = new LoginRequest();
        manager.admitProfile(player, resources -> {
            // The resources handed over are the runtime built by the constructor's factory, hence
            // the cast.
            MinecraftPlayerDataRuntime engine = (MinecraftPlayerDataRuntime) resources;
            return engine.loginPosition(player)
                .thenAccept(position -> request.location.complete(position))
                .thenCompose(ignored -> request.actor)
                .thenComposeAsync(setup -> {
                    setup.verify().run();
                    // A still-listed player or a held mutation fence means a previous owner of
                    // this UUID has not finished. Constructing a second actor is refused.
                    if (server.getPlayerList().getPlayer(player) != null
                        || ProfileMutationFence.held(server, player)) {
                        throw new IllegalStateException("Previous player ownership must finish before constructing a login actor");
                    }
                    // If initialize throws, the unplaced actor is removed from the player list's
                    // bookkeeping before the error propagates.
                    ServerPlayer actor = setup.create().get();
                    try {
                        setup.initialize().accept(actor);
                    } catch (Throwable error) {
                        ((PlayerListProfileAccess) server.getPlayerList()).hworld$forgetUnplaced(actor);
                        throw error;
                    }
                    // The admission stays open until prepareLogin's stage finishes, which includes
                    // waiting for the handoff.
                    return prepareLogin(engine, actor, setup.verify(), request.ready);
                }, task -> MinecraftServerTasks.enqueue(server, task));
        }).whenComplete((done, error) -> {
            // Both futures are failed on any error. Completing a future that is already done has
            // no effect, so a location that was already published stays as it was.
            if (error != null) {
                // A bare cancellation, such as LoginRequest.cancel, is logged at info level. Any
                // other failure is logged as a refused login.
                if (normalCancellation(error)) {
                    LOG.info("PLAYERDATA login cancelled player={}; detached ownership drained", player);
                } else {
                    LOG.error("PLAYERDATA login refused player={}; complete data and protection retained",
                        player, error);
                }
                request.location.completeExceptionally(error);
                request.ready.completeExceptionally(error);
            }
        });
        return request;
    }

    /**
     * Establishes the login session by one of three paths and then runs a LOGIN transfer to the
     * actor's initialized position. If anything fails, it discards the detached actor and releases
     * recovery references only when that discard succeeded.
     */
    private CompletionStage<Void> prepareLogin(
        MinecraftPlayerDataRuntime engine, ServerPlayer actor, Runnable verify,
        CompletableFuture<Login> ready) {
        // Captured after initialize, so the LOGIN intent targets wherever initialization put the
        // actor. admitMovement places the actor there.
        TransferPosition finalPosition = position(actor);
        // Collects the closeables taken during recovery, namely the world entry and the chunk
        // ticket, in the order they were acquired.
        ArrayList<AutoCloseable> recoveryReferences = new ArrayList<>();
        AtomicBoolean safelyDiscarded = new AtomicBoolean();
        verify.run();
        // The fence is held for this actor while it is admitted. It is passed to the first-player,
        // bind and discard paths.
        ProfileMutationFence.Lease fence = ProfileMutationFence.hold(actor);
        // handle returns a nested stage for each path, and the trailing thenCompose flattens it.
        CompletionStage<ProfileTransferBridge.Session> admitted = engine.classifyLogin(actor.getUUID())
            .handle((prepared, error) -> {
                if (error != null) {
                    // A classification error switches to recovery. The runtime picks a target, and
                    // recoveryDestination admits and loads that world.
                    return game(() -> engine.recoverLogin(
                        actor, verify, p -> recoveryDestination(actor, p, recoveryReferences)))
                        .thenCompose(Function.identity());
                }
                // A null classification takes the first-player path, which prepares and returns
                // its own session.
                if (prepared == null) {
                    return game(() -> engine.firstPlayer().prepare(
                        actor, fence, engine.coordinator(), engine.bridge(), verify))
                        .thenCompose(Function.identity())
                        .thenApply(value -> value.session());
                }
                // Otherwise a session starts from the prepared state and is bound at the actor's
                // current world on the server thread.
                return engine.coordinator().startSession(actor.getUUID(), prepared.state())
                    .thenCompose(session -> game(() -> {
                        verify.run();
                        engine.bridge().bindLoginAtDestination(
                            session, actor, world(actor), prepared, fence);
                        return session;
                    }));
            }).thenCompose(Function.identity());

        // The session is recorded before the LOGIN intent is queued, so placed() can match the
        // Login against it.
        CompletionStage<Void> work = admitted.thenCompose(session -> game(() -> {
            verify.run();
            sessions.put(actor.getUUID(), session);
            ProfileTransferBridge.Intent intent = new ProfileTransferBridge.Intent(
                finalPosition.worldId(), finalPosition, true,
                ProfileTransferBridge.Cause.LOGIN);
            // success() turns any non-SUCCESS coordinator result into an exception, so ready never
            // completes with a failed login.
            return engine.coordinator().enqueue(session, intent).thenCompose(result -> game(() -> {
                success(result);
                verify.run();
                Login login = new Login(actor, session);
                // ready is completed before the handoff is awaited. That lets the caller place the
                // player and call placed() or cancel().
                ready.complete(login);
                return login;
            })).thenCompose(login -> login.handedOff);
        }).thenCompose(Function.identity()));

        // On failure the detached actor is discarded on the server thread and the session is
        // dropped only after that discard succeeds. Either way the original error is rethrown,
        // with any cleanup error attached as suppressed.
        return work.exceptionallyCompose(error -> game(() ->
            engine.discardDetached(actor, fence))
            .thenCompose(Function.identity())
            .thenRun(() -> {
                safelyDiscarded.set(true);
                sessions.remove(actor.getUUID());
            }).handle((ignored, cleanupError) -> {
                if (cleanupError != null) error.addSuppressed(cleanupError);
                throw new CompletionException(error);
            })
        ).handle((done, error) -> error).thenCompose(error -> game(() -> {
            // Recovery references are released only after success or a safe discard of the actor.
            if (error != null && !safelyDiscarded.get()) {
                // Without a safe discard the references stay held, so the recovery world and its
                // chunks remain reserved.
                if (!recoveryReferences.isEmpty()) {
                    LOG.warn("PLAYERDATA unresolved recovery retains world references until server stop player={}", actor.getUUID());
                }
            } else {
                // References close in acquisition order. A close failure is attached to an
                // existing error, or becomes the error itself when the login had succeeded.
                for (AutoCloseable reference : recoveryReferences) {
                    try {
                        reference.close();
                    } catch (Exception failure) {
                        if (error != null) {
                            error.addSuppressed(failure);
                        } else {
                            throw new CompletionException(failure);
                        }
                    }
                }
            }
            // Failures are rethrown after cleanup so beginLogin still logs them and fails the
            // request.
            if (error != null) throw new CompletionException(error);
            return null;
        }));
    }

    /**
     * Resolves a recovery target into a destination that the runtime can place the detached actor
     * at. It admits the world entry, keeps the nearby chunks loaded, and registers both as
     * references that prepareLogin releases later.
     */
    private CompletableFuture<ProfileRecoveryPlayerHandoff.Destination> recoveryDestination(
        ServerPlayer actor, TransferPosition target, List<AutoCloseable> references) {
        // The target world must still be catalogued, with the same dimension key and a configured
        // inventory group. Otherwise the recovery is refused rather than placing the player in a
        // changed world.
        WorldCatalogEntry known = manager.snapshot().catalog().find(target.worldId()).orElseThrow();
        if (!known.dimensionKey().equals(target.dimension())
            || !manager.inventoryConfiguration().groups().containsKey(group(target.worldId()))) {
            return CompletableFuture.failedFuture(new IllegalStateException("Recovery world identity changed"));
        }
        return manager.prepareEntry(actor.getUUID(), target.worldId(), "PLAYER_RECOVERY")
            .thenCompose(entry -> game(() -> {
                // A refused entry is closed at once and not recorded, so nothing is left for
                // prepareLogin to release.
                if (!entry.result().successful()) {
                    entry.close();
                    throw new IllegalStateException(entry.result().message());
                }
                references.add(entry);
                ServerLevel level = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(target.dimension())));
                // Without a loaded level there is nowhere to place the player. The entry recorded
                // just above stays in references for later release.
                if (level == null) throw new IllegalStateException("Recovery world is not loaded");
                // Floors before shifting so negative coordinates land in the right chunk. For
                // example x = -0.5 floors to -1, and -1 >> 4 gives chunk -1, whereas a plain cast
                // would give 0. Likewise x = 37.2 gives 37 >> 4 = 2.
                ChunkPos center = new ChunkPos((int) Math.floor(target.x()) >> 4,
                    (int) Math.floor(target.z()) >> 4);
                // Keep the 3x3 chunks around the target loaded until this reference is closed.
                CompletableFuture<?> loaded = level.getChunkSource()
                    .addTicketAndLoadWithRadius(PROFILE_TICKET, center, 1).toCompletableFuture();
                // The removal is registered only after the ticket is requested. It uses the same
                // ticket type, center and radius, so closing it undoes exactly this ticket.
                references.add(() -> level.getChunkSource()
                    .removeTicketWithRadius(PROFILE_TICKET, center, 1));
                // The destination is built only after the chunks finish loading. It is built on
                // the server thread.
                return loaded.thenCompose(ignored -> this.<ProfileRecoveryPlayerHandoff.Destination>game(() -> new ProfileRecoveryPlayerHandoff.Destination() {
                    @Override public boolean detachedLogin() { return true; }
                    @Override public TransferPosition target() { return target; }
                    @Override public void verify(ServerPlayer player) {
                        // Checked again at placement time: the lifecycle is not stopping, the
                        // actor is the same instance, the level is still registered, and the entry
                        // is still admitted. Any change refuses the placement.
                        if (stopping || actor != player
                            || server.getLevel(level.dimension()) != level
                            || !manager.checkEntry(actor.getUUID(), target.worldId(),
                                "PLAYER_RECOVERY").successful()) {
                            throw new IllegalStateException("Recovery destination admission changed");
                        }
                    }
                    // Placement moves the unlisted actor into the recovery level at the exact
                    // target position and rotation.
                    @Override public boolean place(ServerPlayer player) {
                        verify(player);
                        player.setServerLevel(level);
                        player.snapTo(target.x(), target.y(), target.z(), target.yaw(), target.pitch());
                        return true;
                    }
                }));
            }).thenCompose(Function.identity()));
    }

    /** Completes a login once its exact player is placed in the player list. */
    public void placed(Login login) {
        // Any failure also fails handedOff. That lets prepareLogin's chain discard the actor, and
        // the error is rethrown to the caller.
        try {
            // The exact actor instance must be listed and its session must still be the one
            // recorded for that UUID. Otherwise a replaced or cancelled login would be completed.
            if (stopping || server.getPlayerList().getPlayer(login.player.getUUID()) != login.player
                || !login.session.equals(sessions.get(login.player.getUUID()))) {
                throw new IllegalStateException("Profile login placement ownership changed");
            }
            // The handoff is completed only after the bridge accepts the login. That then ends
            // prepareLogin's work and releases its recovery references.
            runtime.bridge().completeLogin(login.session);
            login.handedOff.complete(null);
            LOG.info("PLAYERDATA login ready player={} inventory_group={}",
                login.player.getUUID(), group(world(login.player)));
        } catch (Throwable error) {
            login.handedOff.completeExceptionally(error);
            throw error;
        }
    }

    /** Cancels a login that has not been handed off yet and discards its unplaced actor. */
    public void cancel(Login login) {
        // Null, handed-off or already-cancelled logins are ignored, so repeated or late cancels do
        // nothing.
        if (login == null || login.handedOff.isDone() || login.cancelled) return;
        login.cancelled = true;
        CompletableFuture<Void> cancelled = new CompletableFuture<>();
        // Tracked like a removal so shutdown waits for it.
        removing.put(login.player.getUUID(), cancelled);
        // The session is disconnected first. The rest runs on the server thread: a listed actor is
        // removed inside moving(), so remove() steps aside and the native removal runs.
        runtime.coordinator().disconnect(login.session).thenCompose(ignored -> game(() -> {
            if (server.getPlayerList().getPlayer(login.player.getUUID()) == login.player) {
                moving(() -> {
                    server.getPlayerList().remove(login.player);
                    return null;
                });
            }
            ((PlayerListProfileAccess) server.getPlayerList()).hworld$forgetUnplaced(login.player);
            // The bridge drops its unplaced state. The session entry is removed only if it still
            // maps to this login's session.
            runtime.bridge().discardUnplaced(login.session);
            sessions.remove(login.player.getUUID(), login.session);
            return null;
        })).whenComplete((ignored, error) -> {
            // On failure the removing entry is left in place, while both futures fail so waiters
            // are released.
            if (error != null) {
                login.handedOff.completeExceptionally(error);
                cancelled.completeExceptionally(error);
            } else {
                removing.remove(login.player.getUUID(), cancelled);
                login.handedOff.complete(null);
                cancelled.complete(null);
            }
        });
    }

    /**
     * Returns the actor's session, or opens one for a player who logged in without one. A new
     * session is allowed only when both the saved active group and the current world's group are
     * "main".
     */
    private CompletableFuture<ProfileTransferBridge.Session> session(ServerPlayer actor) {
        ProfileTransferBridge.Session existing = sessions.get(actor.getUUID());
        if (existing != null) return CompletableFuture.completedFuture(existing);
        CompletableFuture<ProfileTransferBridge.Session> waiting = opening.get(actor.getUUID());
        // A copy of the shared open is returned, so one caller cannot complete or cancel it for
        // the others.
        if (waiting != null) return waiting.copy();
        if (stopping) return CompletableFuture.failedFuture(
            new IllegalStateException("Playerdata is stopping"));
        CompletableFuture<ProfileTransferBridge.Session> result =
            manager.admitProfile(actor.getUUID(), resources -> {
                MinecraftPlayerDataRuntime engine = (MinecraftPlayerDataRuntime) resources;
                return engine.prepareLogin(actor.getUUID()).thenCompose(prepared -> {
                    // A saved group other than "main" needs a reconnect, because only the login
                    // path restores non-main groups.
                    if (!prepared.state().activeGroup().equals("main")) {
                        return CompletableFuture.failedFuture(
                            new IllegalStateException("Reconnect to restore the saved inventory group"));
                    }
                    return engine.coordinator().startSession(actor.getUUID(), prepared.state())
                        .thenCompose(opened -> game(() -> {
                            // Checked again on the server thread after the session starts: same
                            // listed instance, still connected, and still in a "main" world.
                            if (server.getPlayerList().getPlayer(actor.getUUID()) != actor
                                || actor.hasDisconnected()
                                || !group(world(actor)).equals("main")) {
                                throw new IllegalStateException("Reconnect after changing the current inventory assignment");
                            }
                            engine.bridge().bindVerifiedMain(opened, actor, false);
                            sessions.put(actor.getUUID(), opened);
                            return opened;
                        }));
                });
            });
        // Registered after admitProfile returns. The removal is enqueued on the server thread and
        // is conditional on this exact future, so a newer open for the same player survives.
        opening.put(actor.getUUID(), result);
        result.whenComplete((value, error) -> MinecraftServerTasks.enqueue(
            server, () -> opening.remove(actor.getUUID(), result)));
        return result.copy();
    }

    /**
     * Teleports a listed player to a catalog world through the profile queue, optionally to
     * explicit coordinates while keeping the current rotation. Every failure becomes a FAILED
     * result with a generic message, and the root cause goes to the log.
     */
    public CompletableFuture<WorldOperationResult> teleport(
        UUID player, int destination, ForcedTeleportTarget target, boolean force, String trigger) {
        return game(() -> {
            ServerPlayer actor = server.getPlayerList().getPlayer(player);
            if (stopping || actor == null) {
                throw new IllegalStateException("Player profile is unavailable");
            }
            // A destination id missing from the catalog throws here and ends up as the generic
            // rejection.
            WorldCatalogEntry entry = manager.snapshot().catalog().find(destination).orElseThrow();
            TransferPosition explicit = target == null ? null : new TransferPosition(
                destination, entry.dimensionKey(), target.x(), target.y(), target.z(),
                actor.getYRot(), actor.getXRot());
            return queue(actor, new ProfileTransferBridge.Intent(
                destination, explicit, force,
                ProfileTransferBridge.Cause.TELEPORT),
                new Request(trigger, FullWorldPolicyConfiguration.Cause.TELEPORT, null, Set.of()));
        }).thenCompose(Function.identity()).exceptionally(error -> {
            LOG.warn("PLAYERDATA teleport rejected player={} world={} reason={}",
                player, destination, reason(error));
            return WorldOperationResult.rejected(WorldOperationCode.FAILED, destination,
                Messages.english("playerdata.transfer_refused"));
        });
    }

    /**
     * Queues a vanilla teleport as a profile transfer once the server-thread, catalog and
     * portal-to checks pass. Failures are reported to the player, not to the caller.
     */
    public <T> void nativeTransfer(
        ServerPlayer actor, ServerLevel target, TransferPosition position,
        Set<Relative> relative, Function<ServerLevel, T> action,
        FullWorldPolicyConfiguration.Cause cause) {
        // Only the server thread may run this, because queue() and the shared maps are used from
        // that thread.
        if (!server.isSameThread()) {
            PlayerTransferHooks.notifyFailure(actor,
                Messages.english("messages.player_transfer_hooks.49a80a60e8"));
            return;
        }
        WorldCatalogEntry entry = PlayerTransferHooks.find(
            manager, target.dimension().identifier().toString());
        if (entry == null) {
            PlayerTransferHooks.notifyFailure(actor,
                Messages.english("playerdata.unknown_world"));
            return;
        }
        // The portal-to rule is checked against the source and target dimensions. Operator status
        // is passed along to the rule.
        if (!WorldPortalToRule.allows(manager.snapshot().catalog(),
            actor.level().dimension().identifier().toString(), entry.dimensionKey(),
            "NATIVE_TELEPORT", server.getPlayerList().isOp(actor.nameAndId()))) {
            WorldCatalogEntry source = PlayerTransferHooks.find(
                manager, actor.level().dimension().identifier().toString());
            PlayerTransferHooks.notifyFailure(actor, Messages.english("worldrules.portal_to_denied",
                source.technicalName(), entry.technicalName(),
                WorldPortalFromRule.describe(source.flags().get("portal-to"),
                    manager.snapshot().catalog())));
            return;
        }
        // The intent is always forced. An ENTER cause stays ENTER, and every other cause is sent
        // as a TELEPORT.
        ProfileTransferBridge.Intent intent = new ProfileTransferBridge.Intent(
            entry.id(), position, true,
            cause == FullWorldPolicyConfiguration.Cause.ENTER
                ? ProfileTransferBridge.Cause.ENTER
                : ProfileTransferBridge.Cause.TELEPORT);
        // Set.copyOf keeps a fixed copy of the relative axes for when the movement is built later.
        queue(actor, intent, new Request(
            "NATIVE_TELEPORT", cause, action, Set.copyOf(relative), actor, null))
            .whenComplete((result, error) -> {
                // A failed or unsuccessful result is shown to the player. An exception is shown
                // with the generic refusal message.
                if (error != null) {
                    LOG.warn("PLAYERDATA native transfer failed player={}", actor.getUUID(), error);
                }
                if (error != null || !result.successful()) {
                    PlayerTransferHooks.notifyFailure(actor, error == null
                        ? result.message()
                        : Messages.english("playerdata.transfer_refused"));
                }
        });
    }

    /**
     * Queues a vanilla portal transfer; the recipe resolves the portal exit once the destination
     * world has been admitted.
     */
    CompletableFuture<WorldOperationResult> nativePortal(
        ServerPlayer actor, int destination, Function<ServerLevel, TeleportTransition> recipe) {
        // Refused off the server thread with a failed result instead of an exception.
        if (!server.isSameThread()) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                WorldOperationCode.FAILED, destination,
                "Native portal admission requires the server thread"));
        }
        // No explicit position is given. admitMovement computes it from the recipe once the
        // destination world is admitted.
        ProfileTransferBridge.Intent intent = new ProfileTransferBridge.Intent(
            destination, null, true, ProfileTransferBridge.Cause.ENTER);
        return queue(actor, intent, new Request(
            "NATIVE_PORTAL", FullWorldPolicyConfiguration.Cause.ENTER, null, Set.of(),
            actor, null, Objects.requireNonNull(recipe)));
    }

    /**
     * Counts the transfer against the limits, records its Request under the intent, opens or
     * reuses the session, enqueues on the coordinator and maps the coordinator status to a
     * WorldOperationResult. For example, with a per-player limit of 2 and two transfers still
     * pending, a third returns BUSY without touching the session.
     */
    private CompletableFuture<WorldOperationResult> queue(
        ServerPlayer actor, ProfileTransferBridge.Intent intent, Request request) {
        TransferQueueLimits limits = queueLimits;
        UUID player = actor.getUUID();
        if (pendingTransferCount >= limits.outstanding()
            || pendingTransfers.getOrDefault(player, 0) >= limits.perPlayer()) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                WorldOperationCode.BUSY, intent.worldId(),
                Messages.english("playerdata.queue_full")));
        }
        // Counters and context are recorded before any asynchronous step, so admitMovement can
        // find the Request and hasInventoryWork sees the pending transfer.
        pendingTransferCount++;
        pendingTransfers.merge(player, 1, Integer::sum);
        requests.put(intent, request);
        // The coordinator is called from the server thread. Its own future is flattened
        // afterwards.
        CompletableFuture<WorldOperationResult> work = session(actor)
            .thenCompose(session -> game(() -> runtime.coordinator().enqueue(session, intent)
                .thenApply(result -> {
                    // The context is removed here so that a denial stored by admitMovement can
                    // supply the rejection message.
                    Request context = requests.remove(intent);
                    // A status that requires recovery disconnects and fences the player.
                    if (result.status() == ProfileTransferCoordinator.Status.RECOVERY_REQUIRED) {
                        quarantine(actor, result.reason());
                    }
                    if (result.status() != ProfileTransferCoordinator.Status.SUCCESS) {
                        LOG.info("PLAYERDATA teleport result player={} world={} status={} reason={}",
                            actor.getUUID(), intent.worldId(), result.status(), result.reason());
                    }
                    // Messages are chosen in this order: a stored denial first, then a
                    // status-specific text (recovery or queue full), otherwise the generic
                    // refusal.
                    return result.status() == ProfileTransferCoordinator.Status.SUCCESS
                        ? WorldOperationResult.success(intent.worldId(),
                            Messages.english("playerdata.transfer_complete"))
                        : WorldOperationResult.rejected(WorldOperationCode.FAILED,
                            intent.worldId(), context != null && context.denial() != null
                                ? context.denial().message()
                                : Messages.english(
                                    result.status() == ProfileTransferCoordinator.Status.RECOVERY_REQUIRED
                                        ? "playerdata.recovery_required"
                                        : result.status() == ProfileTransferCoordinator.Status.QUEUE_FULL
                                            ? "playerdata.queue_full"
                                            : "playerdata.transfer_refused"));
                }))).thenCompose(Function.identity()).toCompletableFuture();
        // Release runs on every outcome, including failures before the mapping above. It is done
        // on the server thread, enqueued if needed, because the counters and maps are used from
        // that thread.
        return work.whenComplete((value, error) -> {
            Runnable release = () -> {
                requests.remove(intent);
                pendingTransferCount--;
                // computeIfPresent removes the key when the count drops from 1. For example 2
                // becomes 1, then 1 removes the key.
                pendingTransfers.computeIfPresent(player,
                    (id, count) -> count == 1 ? null : count - 1);
            };
            if (server.isSameThread()) {
                release.run();
            } else {
                MinecraftServerTasks.enqueue(server, release);
            }
        }).copy();
    }

    /**
     * Supplied to the runtime as its movement admission. The coordinator calls it with a ticket
     * whose intent was queued earlier. A LOGIN intent gets a direct placement. Any other intent is
     * checked against full-world policy and turned into a prepared, wrapped movement.
     */
    private CompletionStage<MinecraftProfileTransferBridge.Movement> admitMovement(
        ProfileTransferBridge.Ticket ticket, ServerPlayer actor) {
        if (ticket.intent().cause() == ProfileTransferBridge.Cause.LOGIN) {
            // A login places the actor, not yet in the player list, directly at the chosen position.
            TransferPosition origin = position(actor);
            // A LOGIN intent always carries the position captured by prepareLogin.
            TransferPosition target = Objects.requireNonNull(ticket.intent().explicitPosition());
            return CompletableFuture.completedFuture(new MinecraftProfileTransferBridge.Movement() {
                @Override public TransferPosition source() { return origin; }
                @Override public TransferPosition target() { return target; }
                @Override public boolean move(ServerPlayer player) {
                    return place(player, target);
                }
                @Override public boolean restore(ServerPlayer player) {
                    return place(player, origin);
                }
                private boolean place(ServerPlayer player, TransferPosition p) {
                    // Placement applies only to this exact actor while it is still unlisted. Once
                    // it is listed the movement reports false.
                    if (player != actor || server.getPlayerList()
                        .getPlayer(actor.getUUID()) != null) return false;
                    ServerLevel level = server.getLevel(ResourceKey.create(
                        Registries.DIMENSION, Identifier.parse(p.dimension())));
                    if (level == null) throw new IllegalStateException("Login destination reservation expired");
                    player.setServerLevel(level);
                    player.snapTo(p.x(), p.y(), p.z(), p.yaw(), p.pitch());
                    return true;
                }
                // Nothing is reserved by a login placement, so there is nothing to release.
                @Override public void close() {}
            });
        }
        // queue() stores a context for every non-login intent before enqueueing, so a missing one
        // fails the admission.
        Request request = Objects.requireNonNull(
            requests.get(ticket.intent()), "Missing profile request context");
        // A native teleport captured for an earlier player instance is refused, so a reconnected
        // player is not moved by it.
        if (request.nativeOwner() != null && request.nativeOwner() != actor) {
            return CompletableFuture.failedFuture(new ProfileTransferBridge.CaptureRefused(
                "Native teleport belonged to a replaced player instance"));
        }
        // A stopping lifecycle, a disconnected player or a dead player completes with null instead
        // of a movement.
        if (stopping || actor.hasDisconnected() || !actor.isAlive()) {
            return CompletableFuture.completedFuture(null);
        }
        // Recorded so wrapMovement can refuse to move a player whose position changed during
        // admission.
        TransferPosition original = position(actor);
        return manager.prepareFullEntry(
            actor.getUUID(), ticket.intent().worldId(), request.cause(), request.trigger())
            .thenCompose(entry -> this.<CompletableFuture<MinecraftProfileTransferBridge.Movement>>game(() -> {
                // A refusal stores its result as the denial and closes the entry. If the policy
                // reaction is DISCONNECT, the player is disconnected as well.
                if (!entry.result().successful()) {
                    requests.put(ticket.intent(), request.denied(entry.result()));
                    entry.close();
                    if (entry.reaction() != null && entry.reaction().action()
                        == FullWorldPolicyConfiguration.Action.DISCONNECT) {
                        actor.connection.disconnect(MinecraftPlayerTeleportAdapter
                            .disconnectMessage(entry.reaction()));
                    }
                    return CompletableFuture.failedFuture(
                        new IllegalStateException(entry.result().message()));
                }
                ForcedTeleportTarget coordinates = null;
                TransferPosition explicit = ticket.intent().explicitPosition();
                Request movementRequest = request;
                // Portal exits are resolved only for a non-redirected admission, and in the level
                // of the world actually admitted.
                if (!entry.redirected() && request.portalDestination() != null) {
                    try {
                        WorldCatalogEntry destination = manager.snapshot().catalog()
                            .find(entry.result().worldId()).orElseThrow();
                        ServerLevel level = server.getLevel(ResourceKey.create(
                            Registries.DIMENSION, Identifier.parse(destination.dimensionKey())));
                        if (level == null) {
                            throw new IllegalStateException("Prepared native portal destination is unavailable");
                        }
                        TeleportTransition transition = Objects.requireNonNull(
                            request.portalDestination().apply(level), "Native portal has no exit");
                        // A recipe that produces an exit in another level is refused, because the
                        // admission covered only this one.
                        if (transition.newLevel() != level) {
                            throw new IllegalStateException("Native portal recipe changed its admitted world");
                        }
                        explicit = new TransferPosition(
                            destination.id(), destination.dimensionKey(),
                            transition.position().x, transition.position().y,
                            transition.position().z, transition.yRot(), transition.xRot());
                        // The replacement Request teleports through the transition and checks that
                        // the level passed at move time is still the admitted one. It takes its
                        // relative axes from the transition.
                        movementRequest = new Request(
                            request.trigger(), request.cause(),
                            loaded -> {
                                if (loaded != level) {
                                    throw new IllegalStateException("Native portal destination was replaced");
                                }
                                return actor.teleport(transition);
                            },
                            transition.relatives(), actor, null);
                        requests.put(ticket.intent(), movementRequest);
                    } catch (Throwable failure) {
                        // Failures store a denial carrying the root-cause message, so queue()
                        // reports it.
                        requests.put(ticket.intent(), request.denied(
                            WorldOperationResult.rejected(WorldOperationCode.FAILED,
                                entry.result().worldId(), reason(failure))));
                        entry.close();
                        return CompletableFuture.failedFuture(failure);
                    }
                }
                // A capacity redirect places the player according to the reaction: default spawn
                // (null coordinates), the configured coordinates, or the position held before
                // admission.
                if (entry.redirected()) {
                    var rule = entry.reaction();
                    coordinates = switch (rule.location()) {
                        case DEFAULT_SPAWN -> null;
                        case COORDINATES -> rule.coordinates();
                        case NON_CHANGE_LOCATION ->
                            new ForcedTeleportTarget(original.x(), original.y(), original.z());
                    };
                } else if (explicit != null) {
                    // Relative axes add the actor's current value. For example, explicit x = 5
                    // with Relative.X and actor x = 100 gives x = 105.
                    coordinates = new ForcedTeleportTarget(
                        explicit.x() + (movementRequest.relative().contains(Relative.X) ? actor.getX() : 0.0D),
                        explicit.y() + (movementRequest.relative().contains(Relative.Y) ? actor.getY() : 0.0D),
                        explicit.z() + (movementRequest.relative().contains(Relative.Z) ? actor.getZ() : 0.0D));
                }
                Request selectedRequest = movementRequest;
                // Force applies only when the player was not redirected. The trigger becomes
                // CAPACITY_REDIRECT for redirects. Explicit yaw and pitch, adjusted by the
                // relative rotation axes, are passed only for native actions that have a
                // non-redirected explicit target.
                return teleport.prepareProfileMovement(
                    actor.getUUID(), entry.result().worldId(), coordinates,
                    ticket.intent().force() && !entry.redirected(),
                    entry.redirected() ? "CAPACITY_REDIRECT" : request.trigger(),
                    selectedRequest.nativeAction() != null && explicit != null && !entry.redirected()
                        ? explicit.yaw() + (selectedRequest.relative().contains(Relative.Y_ROT) ? actor.getYRot() : 0.0F)
                        : null,
                    selectedRequest.nativeAction() != null && explicit != null && !entry.redirected()
                        ? explicit.pitch() + (selectedRequest.relative().contains(Relative.X_ROT) ? actor.getXRot() : 0.0F)
                        : null).handle((move, error) -> {
                            // A failed preparation closes the entry, because no wrapped movement
                            // will exist to close it.
                            if (error != null) {
                                entry.close();
                                throw new CompletionException(error);
                            }
                            return wrapMovement(actor, move, entry, selectedRequest, original);
                        });
            }).thenCompose(Function.identity()));
    }

    /**
     * Wraps a prepared movement so a native action can replace the adapter's move. The full-world
     * entry is closed exactly once, and the entry is counted as completed only when the player
     * arrived.
     */
    private MinecraftProfileTransferBridge.Movement wrapMovement(
        ServerPlayer actor, MinecraftProfileTransferBridge.Movement move, FullWorldEntry entry,
        Request request, TransferPosition original) {
        return new MinecraftProfileTransferBridge.Movement() {
            // Set by a successful move, cleared by restore and discard. close() reads it.
            boolean arrived;
            // Makes close() idempotent, so discard followed by close releases the resources once.
            boolean closed;

            @Override public TransferPosition source() { return move.source(); }

            @Override public TransferPosition target() { return move.target(); }

            @Override
            public boolean move(ServerPlayer player) {
                // A source that no longer equals the admission-time position means the player
                // moved. The move is refused.
                if (!move.source().equals(original)) {
                    throw new IllegalStateException("Player moved while preparing profile admission");
                }
                // A native action runs inside moving() and PlayerTransferHooks.managed, so the
                // hooks do not queue it again. Any non-null result other than Boolean.FALSE counts
                // as arrival; an Entity returned by teleport, for example, counts as arrived.
                if (request.nativeAction() != null && !entry.redirected()) {
                    ServerLevel level = server.getLevel(ResourceKey.create(
                        Registries.DIMENSION, Identifier.parse(move.target().dimension())));
                    Object value = moving(() -> PlayerTransferHooks.managed(
                        player.getUUID(), () -> request.nativeAction().apply(level)));
                    return arrived = value != null && !Boolean.FALSE.equals(value);
                }
                return arrived = move.move(player);
            }

            @Override
            public boolean restore(ServerPlayer player) {
                // After a restore the player is back at the source, so the entry must not be
                // counted.
                arrived = false;
                return move.restore(player);
            }

            @Override
            public void discard() {
                arrived = false;
                close();
            }

            @Override
            public void close() {
                // A second close does nothing.
                if (closed) return;
                closed = true;
                // The entry is closed even if the movement's close throws. In that case the
                // exception propagates and the arrival accounting below is skipped.
                try {
                    move.close();
                } finally {
                    entry.close();
                }
                // Count the entry only after the player actually arrived in the prepared destination.
                if (arrived) {
                    // Redirect bookkeeping and completeFullEntry happen only when the player
                    // actually arrived in the admitted world.
                    if (entry.redirected()) {
                        teleport.redirected(actor.getUUID(), entry.result().worldId());
                    }
                    manager.completeFullEntry(actor.getUUID(), entry);
                }
            }
        };
    }

    /**
     * Returns true to suppress the native save. It declines when profiles are not required or when
     * this lifecycle is itself moving the player.
     */
    public boolean save(ServerPlayer actor) {
        if (!required() || isMoving()) return false;
        ProfileTransferBridge.Session session = sessions.get(actor.getUUID());
        if (session == null) {
            // Without a session the native save is suppressed only while a mutation fence is held.
            return ProfileMutationFence.held(server, actor.getUUID());
        }
        // While a removal is running, its final save covers the player, so no checkpoint is
        // started here.
        if (!removing.containsKey(actor.getUUID())) {
            // A failed checkpoint, or one that needs recovery, quarantines the player on the
            // server thread.
            runtime.coordinator().checkpoint(session).whenComplete((result, error) -> {
                if (error != null
                    || result.status() == ProfileTransferCoordinator.Status.RECOVERY_REQUIRED) {
                    MinecraftServerTasks.enqueue(server, () -> quarantine(
                        actor, error == null ? result.reason() : reason(error)));
                }
            });
        }
        // Session-owned players are saved through the profile checkpoint, never natively.
        return true;
    }

    /**
     * Takes over removal of a session holder: the profile is saved first, then the native removal
     * runs, then the disconnect is acknowledged. Returns false when the player has no session or
     * when the lifecycle itself is removing them, so the native removal proceeds.
     */
    public boolean remove(ServerPlayer actor, Runnable original) {
        if (isMoving() || !sessions.containsKey(actor.getUUID())) return false;
        // A removal already in progress covers this call.
        if (removing.containsKey(actor.getUUID())) return true;
        // Registered before any asynchronous step, so stop() and hasInventoryWork see the removal
        // at once.
        CompletableFuture<Void> completed = new CompletableFuture<>();
        removing.put(actor.getUUID(), completed);
        ProfileTransferBridge.Session session = sessions.get(actor.getUUID());
        // The final profile is saved before the native removal runs.
        runtime.coordinator().saveAndDisconnect(session).whenComplete((result, error) -> MinecraftServerTasks.enqueue(server, () -> {
            try {
                // A failed final save quarantines the player but still runs the native removal.
                // The session stays and the future fails, so stop() logs unresolved evidence.
                if (error != null
                    || result.status() != ProfileTransferCoordinator.Status.SUCCESS) {
                    quarantine(actor, error == null ? result.reason() : reason(error));
                    moving(() -> {
                        original.run();
                        return null;
                    });
                    completed.completeExceptionally(new IllegalStateException(
                        "Final profile save requires recovery"));
                    return;
                }
                // Runs inside moving() so the removal re-entering remove() returns false instead
                // of recursing.
                moving(() -> {
                    original.run();
                    return null;
                });
                // Only after the coordinator acknowledges the disconnect are the session and
                // removal entries dropped.
                runtime.coordinator().completeDisconnect(session).whenComplete((ignored, problem) -> {
                    if (problem == null) {
                        sessions.remove(actor.getUUID(), session);
                        removing.remove(actor.getUUID());
                        completed.complete(null);
                        // The last session leaving outside shutdown triggers a fresh safety
                        // report.
                        if (sessions.isEmpty() && !stopping) reportSafety();
                    } else {
                        // The session is kept so the unacknowledged disconnect stays visible.
                        LOG.error("PLAYERDATA native removal ACK failed player={}", actor.getUUID(), problem);
                        completed.completeExceptionally(problem);
                    }
                });
            } catch (Throwable problem) {
                completed.completeExceptionally(problem);
            }
        }));
        return true;
    }

    /**
     * With no session left, the runtime re-proves the save from its ledgers and the verified
     * safety goes to the activation gate; a later admission invalidates it again.
     */
    private void reportSafety() {
        // The runtime is captured so a report computed against a runtime that has since been
        // replaced is dropped.
        MinecraftPlayerDataRuntime engine = runtime;
        // The result is applied on the server thread, and only while no session and no admission
        // exist.
        engine.safety().thenAcceptAsync(safety -> {
            // Reported only while no admission is in flight, whose journal the scan may have read half-way.
            if (!stopping && runtime == engine && sessions.isEmpty()
                    && manager.playerDataRuntime().admissions() == 0) manager.reportPlayerDataSafety(engine, safety);
        }, task -> MinecraftServerTasks.enqueue(server, task)).exceptionally(error -> {
            LOG.warn("PLAYERDATA safety report failed", error);
            return null;
        });
    }

    /**
     * Handles a respawn for a session holder by admitting the destination world under full-world
     * policy and routing the respawn through the coordinator. Returns true to suppress the native
     * respawn, including when an admission is already running or failed.
     */
    public boolean respawn(ServerPlayer actor, boolean keepAll) {
        if (isMoving() || !required() || !sessions.containsKey(actor.getUUID())) return false;
        // Only one respawn admission per player runs at a time.
        if (!respawning.add(actor.getUUID())) return true;
        ProfileTransferBridge.Session session = sessions.get(actor.getUUID());
        try {
            // The saved respawn dimension is looked up in the catalog. A respawn point outside the
            // catalog skips the preliminary admission.
            ServerPlayer.RespawnConfig saved = actor.getRespawnConfig();
            WorldCatalogEntry requested = saved == null ? null : PlayerTransferHooks.find(
                manager, saved.respawnData().dimension().identifier().toString());
            // The saved respawn world is admitted first; its full-world policy may redirect it.
            CompletableFuture<FullWorldEntry> preliminary = requested == null
                ? CompletableFuture.completedFuture(null)
                : manager.prepareFullEntry(actor.getUUID(), requested.id(),
                    FullWorldPolicyConfiguration.Cause.ENTER, "PLAYER_RESPAWN");
            preliminary.thenCompose(before -> game(() -> {
                // A redirect goes straight to the redirected respawn. The current position is
                // passed only as the fallback target, because admittedRespawn uses the prepared
                // movement's target when there is one.
                if (before != null && before.redirected()) {
                    return admittedRespawn(actor, session, keepAll, before, position(actor));
                }
                // A refusal with a policy reaction closes the entry, may disconnect, and aborts. A
                // refusal without a reaction falls back to the default spawn below.
                if (before != null && !before.result().successful()
                    && before.reaction() != null) {
                    before.close();
                    if (before.reaction().action() == FullWorldPolicyConfiguration.Action.DISCONNECT) {
                        actor.connection.disconnect(MinecraftPlayerTeleportAdapter
                            .disconnectMessage(before.reaction()));
                    }
                    throw new IllegalStateException(before.result().message());
                }
                // The respawn block is used only when its world admitted the player; otherwise the
                // default spawn.
                TeleportTransition target = before == null || before.result().successful()
                    ? actor.findRespawnPositionAndUseSpawnBlock(false,
                        TeleportTransition.DO_NOTHING)
                    : TeleportTransition.createDefault(actor, TeleportTransition.DO_NOTHING);
                WorldCatalogEntry world = PlayerTransferHooks.find(
                    manager, target.newLevel().dimension().identifier().toString());
                if (world == null) {
                    if (before != null) before.close();
                    throw new IllegalStateException("Respawn destination is not in catalog");
                }
                CompletableFuture<FullWorldEntry> admission;
                // A successful preliminary admission for the same world is reused. Any other
                // destination gets its own ENTER admission.
                if (before != null && before.result().successful()
                    && before.result().worldId() == world.id()) {
                    admission = CompletableFuture.completedFuture(before);
                } else {
                    admission = manager.prepareFullEntry(
                        actor.getUUID(), world.id(), FullWorldPolicyConfiguration.Cause.ENTER,
                        "PLAYER_RESPAWN");
                }
                return admission.thenCompose(entry -> game(() -> {
                    if (!entry.result().successful()) {
                        entry.close();
                        if (entry.reaction() != null && entry.reaction().action()
                            == FullWorldPolicyConfiguration.Action.DISCONNECT) {
                            actor.connection.disconnect(MinecraftPlayerTeleportAdapter
                                .disconnectMessage(entry.reaction()));
                        }
                        throw new IllegalStateException(entry.result().message());
                    }
                    // Builds the catalog-based target from the vanilla transition's position and
                    // rotation.
                    Vec3 p = target.position();
                    TransferPosition destination = new TransferPosition(
                        world.id(), world.dimensionKey(), p.x, p.y, p.z,
                        target.yRot(), target.xRot());
                    return admittedRespawn(actor, session, keepAll, entry, destination);
                }).thenCompose(Function.identity()));
            }).thenCompose(Function.identity()).whenComplete((done, error) -> {
                if (before != null) before.close();
            })).whenComplete((done, error) -> MinecraftServerTasks.enqueue(server, () -> {
                respawning.remove(actor.getUUID());
                if (error != null) {
                    LOG.warn("PLAYERDATA respawn admission refused player={}", actor.getUUID(), error);
                    PlayerTransferHooks.notifyFailure(actor, reason(error));
                }
            }));
        } catch (Throwable error) {
            // A synchronous failure during setup frees the slot straight away, because no
            // completion callback was registered.
            respawning.remove(actor.getUUID());
            PlayerTransferHooks.notifyFailure(actor, reason(error));
        }
        return true;
    }

    /**
     * Performs an admitted respawn. A redirect prepares a profile respawn movement toward the
     * reaction's location; otherwise the native target is used. The coordinator then applies the
     * respawn. The prepared movement and the entry are always closed afterwards.
     */
    private CompletableFuture<Void> admittedRespawn(
        ServerPlayer actor, ProfileTransferBridge.Session session, boolean keepAll,
        FullWorldEntry entry, TransferPosition nativeTarget) {
        ForcedTeleportTarget coordinates = null;
        if (entry.redirected()) {
            var rule = entry.reaction();
            coordinates = switch (rule.location()) {
                case DEFAULT_SPAWN -> null;
                case COORDINATES -> rule.coordinates();
                case NON_CHANGE_LOCATION ->
                    new ForcedTeleportTarget(actor.getX(), actor.getY(), actor.getZ());
            };
        }
        CompletableFuture<MinecraftProfileTransferBridge.Movement> prepared = entry.redirected()
            ? teleport.prepareProfileRespawn(actor.getUUID(), entry.result().worldId(), coordinates)
            : CompletableFuture.completedFuture(null);
        return prepared.thenCompose(move -> game(() -> {
            // The exact player must still be listed, and its alive state must equal keepAll: a
            // keepAll respawn requires a living actor, a normal one a dead actor.
            if (stopping || server.getPlayerList().getPlayer(actor.getUUID()) != actor
                || actor.isAlive() != keepAll) {
                throw new IllegalStateException(
                    "Respawn source ownership changed during admission: stopping=" + stopping
                        + " exact_player=" + (server.getPlayerList().getPlayer(actor.getUUID()) == actor)
                        + " alive=" + actor.isAlive() + " keep_all=" + keepAll);
            }
            TransferPosition destination = move == null ? nativeTarget : move.target();
            return runtime.coordinator().respawn(session,
                new ProfileRespawnBridge.Request(destination, keepAll))
                .thenCompose(result -> game(() -> {
                    // Recovery quarantines the player, other failures are reported, and only
                    // success records the redirect and completes the full-world entry.
                    if (result.status()
                        == ProfileTransferCoordinator.Status.RECOVERY_REQUIRED) {
                        quarantine(actor, result.reason());
                    } else if (result.status() != ProfileTransferCoordinator.Status.SUCCESS) {
                        PlayerTransferHooks.notifyFailure(actor, result.reason());
                    } else {
                        if (entry.redirected()) {
                            teleport.redirected(actor.getUUID(), entry.result().worldId());
                        }
                        manager.completeFullEntry(actor.getUUID(), entry);
                    }
                    return (Void) null;
                }));
        }).thenCompose(Function.identity()).whenComplete((done, error) -> {
            if (move != null) move.close();
        })).whenComplete((done, error) -> entry.close());
    }

    /**
     * Performs a final save and removal for every session holder, waits for all removals, then
     * closes playerdata. It blocks the server thread until done, and a repeated call only waits
     * for the first.
     */
    public void stop() {
        if (shutdown != null) {
            server.managedBlock(shutdown::isDone);
            return;
        }
        // Every player with a session gets its normal final save before playerdata closes.
        stopping = true;
        // The player list is copied because each removal can change it while the loop runs.
        for (ServerPlayer actor : List.copyOf(server.getPlayerList().getPlayers())) {
            if (sessions.containsKey(actor.getUUID())) {
                // The original action removes the player natively. remove() runs it inside
                // moving() after the final save.
                remove(actor, () -> server.getPlayerList().remove(actor));
            }
        }
        // handle() maps each failure to null, so allOf waits for every removal instead of stopping
        // at the first failure.
        CompletableFuture<?>[] pending = removing.values().stream()
            .map(done -> done.handle((value, error) -> null)).toArray(CompletableFuture<?>[]::new);
        shutdown = CompletableFuture.allOf(pending).thenCompose(ignored -> manager.closePlayerData());
        // managedBlock lets the server keep running queued tasks while waiting, which the removal
        // chains need because they continue through tasks enqueued on this server.
        server.managedBlock(shutdown::isDone);
        try {
            // An unresolved failure is logged rather than thrown, so server shutdown continues.
            shutdown.join();
        } catch (CompletionException error) {
            LOG.error("PLAYERDATA shutdown retained unresolved recovery evidence", error);
        }
    }

    /**
     * Unbinds only if this lifecycle is still the bound one, then drops all per-player state and
     * the runtime reference.
     */
    public void stopped() {
        BOUND.remove(server, this);
        sessions.clear();
        opening.clear();
        requests.clear();
        removing.clear();
        respawning.clear();
        pendingTransfers.clear();
        pendingTransferCount = 0;
        runtime = null;
    }

    /**
     * Logs the recovery need, holds a mutation fence if none is held (save() consults the fence
     * for players without a session), and disconnects a still-connected player with the recovery
     * message.
     */
    private void quarantine(ServerPlayer actor, String reason) {
        LOG.error("PLAYERDATA player requires recovery uuid={} reason={}; no empty fallback",
            actor.getUUID(), reason);
        if (!ProfileMutationFence.held(server, actor.getUUID())) {
            ProfileMutationFence.hold(actor);
        }
        if (actor.connection != null && !actor.hasDisconnected()) {
            actor.connection.disconnect(ChatMessages.playerMessage("playerdata.recovery_required"));
        }
    }

    /**
     * Converts a non-SUCCESS coordinator result into an exception carrying its reason.
     */
    private static void success(ProfileTransferCoordinator.Result result) {
        if (result.status() != ProfileTransferCoordinator.Status.SUCCESS) {
            throw new IllegalStateException(result.reason());
        }
    }

    /**
     * Reports the innermost cause's message, or its simple class name when that message is null.
     * For example, a CompletionException wrapping IllegalStateException("busy") gives "busy".
     */
    private static String reason(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        return Objects.toString(error.getMessage(), error.getClass().getSimpleName());
    }

    /**
     * True only when no throwable along the cause chain carries suppressed errors and the root is
     * a CancellationException. A CompletionException wrapping a bare cancellation counts, but a
     * cancellation with an attached cleanup failure does not.
     */
    private static boolean normalCancellation(Throwable error) {
        while (error.getSuppressed().length <= 0) {
            if (error.getCause() == null) return error instanceof CancellationException;
            error = error.getCause();
        }
        return false;
    }
}
