/*
 * Decides where a joining player will spawn during the configuration phase, then hands off to the
 * vanilla spawn preparation task. It reads the player's saved data and maps its dimension to a
 * catalog entry, then checks entry access. Before the vanilla task starts, it may wait for
 * permission lookups, a profile position, full-world preparation or an initial spawn search. If
 * any step fails, it switches once to the catalog's safe location, which it loads through a
 * reference-counted login chunk ticket. tick() polls these futures under a deadline, spawnPlayer
 * re-checks access before placing the player, and close() and release() return world-use tokens,
 * reservations and tickets.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.access.SafePositionSearch;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;
import pl.mc.hazam.multiworldmanager.platform.fabric.permissions.FabricPermissionService;

/**
 * Runs the vanilla login spawn preparation with a deadline, compensating
 * resource cleanup and a catalog-owned safe-location fallback.
 */
public final class ManagedPrepareSpawnTask extends PrepareSpawnTask {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Bootstrap bound to each server; startPrepared refuses to run when no entry exists for its
     * server.
     */
    private static final Map<MinecraftServer, WorldManagerBootstrap> MANAGERS = new ConcurrentHashMap<>();
    /**
     * Tasks that have started and have not yet been released; startPrepared adds to it, release()
     * removes from it, and hasActive and unbind scan it.
     */
    private static final Set<ManagedPrepareSpawnTask> ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Registered during static initialization of this class; initialize() has an empty body, so
     * calling it only forces this registration to happen at that point.
     */
    private static final TicketType LOGIN_TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("multiworld_hazam_manager", "login_fallback"),
            new TicketType(0L, 2));
    /**
     * Key for the shared ticket count: tasks whose level, center chunk and radius are equal share
     * one entry.
     */
    private record Ticket(ServerLevel level, ChunkPos center, int radius) {}
    /**
     * Counts how many tasks hold each login ticket. A chunk ticket is added each time a task loads
     * chunks, but it is removed only when the count for its key drops to zero.
     */
    private static final Map<Ticket, Integer> TICKETS = new HashMap<>();

    public static void initialize() {}

    static boolean hasActive(MinecraftServer server) {
        // Compares servers by identity, so a task counts only for the exact server instance it was
        // created with.
        return ACTIVE.stream().anyMatch(task -> task.server == server);
    }

    public static void bind(MinecraftServer server, WorldManagerBootstrap manager) {
        MANAGERS.put(server, manager);
    }

    public static void unbind(MinecraftServer server) {
        MANAGERS.remove(server);
        // Iterates a copy because close() reaches release(), which removes each task from ACTIVE.
        for (ManagedPrepareSpawnTask task : java.util.List.copyOf(ACTIVE)) {
            if (task.server == server) task.close();
        }
    }

    private final MinecraftServer server;
    private final NameAndId player;
    /**
     * World-use tokens held for this login: worlds retained through retain() and the reservation
     * of a successful full-world entry; beginFallback and release() close and clear them.
     */
    private final java.util.List<WorldUseToken> references = new java.util.ArrayList<>();
    private WorldManagerBootstrap manager;
    private MinecraftWorldRuntimeAdapter runtime;
    private Consumer<Packet<?>> connection;
    /**
     * Copy of the saved player NBT, empty on first login; patchArrival and the profile position
     * replace it with patched copies rather than editing the loaded tag.
     */
    private Optional<CompoundTag> data;
    /**
     * Pending full-world preparation; releaseLoading cancels it or closes its result so the
     * reservation is not left open.
     */
    private CompletableFuture<FullWorldEntry> loading;
    /**
     * Entry reported through completeFullEntry after a successful spawn; beginFallback clears it
     * unless a SAFE_LOCATION capacity rule restores it.
     */
    private FullWorldEntry completedEntry;
    private FullWorldPolicyConfiguration.Rule arrivalRule;
    private boolean redirectedLogin;
    private CompletableFuture<?> fallbackChunks;
    private CompletableFuture<Boolean> permissionWait;
    private WorldCatalogEntry target;
    private ServerPlayer.SavedPosition saved;
    private Ticket ticket;
    /**
     * System.nanoTime() limit; it is reset when preparation starts or restarts, when the fallback
     * begins, and when profile preparation begins.
     */
    private long deadline;
    private boolean vanillaStarted;
    private boolean ready;
    private boolean closed;
    /**
     * Set at most once: a second call to beginFallback throws instead of falling back again.
     */
    private boolean fallback;
    private boolean waitingInventory;
    private String fallbackReason;
    private SafePositionSearch.Position fallbackPosition;
    private SafeLocation fallbackAnchor;
    private Connection profileConnection;
    private java.util.function.Supplier<net.minecraft.server.network.CommonListenerCookie> profileCookie;
    private MinecraftPlayerDataLifecycle profiles;
    /**
     * True when no saved data existed at start; it stays true even if a restored profile position
     * later fills data.
     */
    private boolean freshProfile;
    private boolean profileSpawned;
    private CompletableFuture<Vec3> newPlayerPosition;
    private CompletableFuture<MinecraftPlayerDataLifecycle.Login> profilePreparation;
    private MinecraftPlayerDataLifecycle.Login profileLogin;
    private MinecraftPlayerDataLifecycle.LoginRequest profileRequest;
    private CompletableFuture<java.util.Optional<TransferPosition>> profilePosition;

    /** Keeps the configuration connection and cookie needed for profile login. */
    public ManagedPrepareSpawnTask(MinecraftServer server, NameAndId player, Connection connection,
            java.util.function.Supplier<net.minecraft.server.network.CommonListenerCookie> cookie) {
        this(server, player);
        // Only this constructor sets profileConnection, so only tasks built this way turn start
        // and tick failures into a disconnect through refuseLogin.
        profileConnection = connection;
        profileCookie = cookie;
    }

    /** Without a configuration connection, profile login cannot be prepared. */
    public ManagedPrepareSpawnTask(MinecraftServer server, NameAndId player) {
        super(server, player);
        this.server = server;
        this.player = player;
    }

    @Override
    public void start(Consumer<Packet<?>> connection) {
        this.connection = connection;
        // Without a configuration connection, exceptions propagate to the caller unchanged,
        // because refuseLogin needs profileConnection to disconnect.
        if (profileConnection == null) {
            startPrepared(connection);
            return;
        }
        try {
            startPrepared(connection);
        } catch (RuntimeException failure) {
            refuseLogin(failure);
        }
    }

    private void startPrepared(Consumer<Packet<?>> connection) {
        manager = MANAGERS.get(server);
        runtime = MinecraftWorldRuntimeAdapter.bound(server);
        if (manager == null || runtime == null || !runtime.supported()) {
            throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.dea3eb31b4"));
        }
        // Registered before any early return, so unbind can close a task that is still waiting on
        // inventory or profile data; adding it again after a restart has no effect because ACTIVE
        // is a set.
        ACTIVE.add(this);
        deadline = System.nanoTime() + manager.operationTimeout().toNanos();
        // While an inventory mutation runs, nothing is loaded; tickPrepared calls startPrepared
        // again once it ends, which also restarts the deadline.
        if (manager.inventoryMutationInProgress()) {
            waitingInventory = true;
            return;
        }
        // Copied so later patches never change the tag returned by the player list.
        data = server.getPlayerList().loadPlayerData(player).map(CompoundTag::copy);
        profiles = MinecraftPlayerDataLifecycle.bound(server);
        // A lifecycle that is bound but not required is dropped, and the task then takes the plain
        // vanilla path.
        if (profiles != null && !profiles.required()) profiles = null;
        freshProfile = data.isEmpty();
        if (profiles != null) {
            // In profile mode, login data is prepared later: tickPrepared waits for this position,
            // patches it into data, and only then calls prepareLoginData.
            profileRequest = profiles.beginLogin(player.id());
            profilePosition = profileRequest.position();
            return;
        }
        prepareLoginData();
    }

    private void prepareLoginData() {
        // A first login targets the overworld entry. If no catalog entry exists, the gate is null
        // and vanilla starts without an access check; a refused gate leads to the fallback.
        if (data.isEmpty()) {
            target = PlayerTransferHooks.find(manager, "minecraft:overworld");
            var gate = target == null ? null : manager.checkEntry(player.id(), target.id(), "FIRST_LOGIN");
            if (gate == null || gate.successful()) beginVanilla();
            else beginFallback(gate.message());
            return;
        }
        try {
            // Decodes the saved dimension, position and rotation with registry-aware ops; a decode
            // error throws from getOrThrow and the catch turns it into the fallback.
            saved = ServerPlayer.SavedPosition.MAP_CODEC.codec()
                    .parse(RegistryOps.create(NbtOps.INSTANCE, server.registryAccess()), data.get())
                    .getOrThrow();
            if (saved.dimension().isEmpty()) { beginFallback(Messages.english("messages.managed_prepare_spawn_task.6b3e8c057c")); return; }
            String key = saved.dimension().get().identifier().toString();
            WorldCatalog catalog = manager.snapshot().catalog();
            // Takes the first catalog entry whose dimension key matches the saved dimension, so a
            // dimension with no entry falls back.
            target = catalog == null ? null : catalog.entries().stream()
                    .filter(value -> value.dimensionKey().equals(key)).findFirst().orElse(null);
            if (target == null) { beginFallback(Messages.english("messages.managed_prepare_spawn_task.ae3e242b49")); return; }
            // Full-login targets without public access need permission data first. When the
            // permission service is bound, tickPrepared waits on these futures and then calls
            // prepareSavedEntry with the target's dimension key, which equals key here.
            var indirect = manager.fullLoginTargets(target.id()).stream()
                    .filter(value -> !value.access().publicAccess()).toList();
            if (!indirect.isEmpty() && FabricPermissionService.bound()) {
                permissionWait = CompletableFuture.allOf(indirect.stream()
                        .map(value -> FabricPermissionService.prepare(player.id(), value.access().permission()))
                        .toArray(CompletableFuture[]::new)).thenApply(ignored -> true);
                return;
            }
            prepareSavedEntry(key);
        } catch (Exception exception) { beginFallback(message(exception)); }
    }

    private void prepareSavedEntry(String key) {
        try {
            var gate = manager.checkEntry(player.id(), target.id(), "PLAYER_LOGIN");
            // A refused gate still proceeds when the refusal is only a full world, so
            // prepareFullEntry can apply the capacity policy, such as redirect, disconnect or safe
            // location.
            if (!gate.successful() && !manager.capacityFull(player.id(), target.id(), "PLAYER_LOGIN")) {
                beginFallback(gate.message()); return;
            }
            // The overworld skips full-world preparation: it is registered as the safe world,
            // retained, and bounds-checked before vanilla starts.
            if (key.equals("minecraft:overworld")) {
                runtime.safeWorld(target.id());
                retain(target.id());
                if (!validSavedBounds(runtime.level(target.id()))) { beginFallback(Messages.english("messages.managed_prepare_spawn_task.c99cc580eb")); return; }
                beginVanilla();
                return;
            }
            LOG.info(Messages.english("messages.managed_prepare_spawn_task.aa6eae869e"), player.name(), key,
                    target.loadPolicy().mode(), runtime.isRegistered(target.id()));
            loading = manager.prepareFullEntry(player.id(), target.id(),
                    FullWorldPolicyConfiguration.Cause.LOGIN, "PLAYER_LOGIN");
            // If the task has already closed when preparation finishes, the entry is closed here,
            // because release() has already dropped this future.
            loading.whenComplete((prepared, failure) -> { if (closed && prepared != null) prepared.close(); });
        } catch (Exception exception) { beginFallback(message(exception)); }
    }

    @Override
    public boolean tick() {
        if (profileConnection == null) return tickPrepared();
        try {
            return tickPrepared();
        } catch (RuntimeException failure) {
            refuseLogin(failure);
            return false;
        }
    }

    /** Disconnects the player when login preparation fails. */
    private void refuseLogin(RuntimeException failure) {
        LOG.error("LOGIN preparation refused player={}; destination/profile not admitted", player.id(), failure);
        // The only message that maps to the safe-unavailable key is the one
        // prepareFallbackPosition throws when no safe position is found; every other failure
        // reports a generic preparation failure.
        String key = Objects.equals(failure.getMessage(), Messages.english("messages.managed_prepare_spawn_task.f329f8d972"))
                ? "login.safe_unavailable" : "login.preparation_failed";
        var message = ChatMessages.playerMessage(key);
        // The finally block ensures the configuration connection is disconnected and the task
        // closed even if sending the packet throws.
        try {
            connection.accept(new ClientboundDisconnectPacket(message));
        } finally {
            profileConnection.disconnect(message);
            close();
        }
    }

    /**
     * Returns true only after the vanilla task reports ready and, in profile mode, the profile
     * login has completed; each stage returns false while its future is still pending.
     */
    private boolean tickPrepared() {
        if (closed) return false;
        if (waitingInventory) {
            // The inventory wait shares the deadline, but it throws instead of falling back, since
            // no data has been loaded yet.
            if (System.nanoTime() > deadline) throw new IllegalStateException("Inventory configuration update timed out before login");
            if (manager.inventoryMutationInProgress()) return false;
            waitingInventory = false;
            // Restarting may set waitingInventory again or start a profile request; the checks
            // below then see the new state.
            startPrepared(connection);
        }
        if (profilePosition != null) {
            if (!profilePosition.isDone()) return false;
            java.util.Optional<TransferPosition> restored = profilePosition.join();
            profilePosition = null;
            restored.ifPresent(p -> {
                // The restored world must still exist in the catalog and keep the same dimension
                // key; otherwise the login is refused instead of placing the player in another
                // world.
                var entry = manager.snapshot().catalog().find(p.worldId()).orElseThrow();
                if (!entry.dimensionKey().equals(p.dimension())) throw new IllegalStateException("Saved profile world identity changed");
                // When there is no saved data, a new tag is built. Because data is no longer
                // empty, beginVanilla will skip the fresh-spawn search.
                CompoundTag patched = data.orElseGet(CompoundTag::new).copy();
                patched.putString("Dimension", p.dimension());
                patched.put("Pos", doubles(p.x(), p.y(), p.z()));
                ListTag rotation = new ListTag(); rotation.add(FloatTag.valueOf(p.yaw())); rotation.add(FloatTag.valueOf(p.pitch()));
                patched.put("Rotation", rotation); data = java.util.Optional.of(patched);
            });
            prepareLoginData();
        }
        // Once the spawn search for a fresh profile finishes, its position takes the level's
        // respawn rotation and is written into data before vanilla starts.
        if (newPlayerPosition != null && newPlayerPosition.isDone() && !vanillaStarted) {
            Vec3 position = newPlayerPosition.join(); newPlayerPosition = null;
            var spawn = runtime.level(target.id()).getRespawnData();
            patchArrival(runtime.level(target.id()), new SafePositionSearch.Position(position.x, position.y, position.z, spawn.yaw(), spawn.pitch()));
            beginVanilla();
        }
        // Order matters here. A timed-out profile preparation throws rather than replacing
        // retained data, and a timeout during the fallback throws. Otherwise the first timeout
        // switches to the fallback, which grants a fresh deadline.
        if (System.nanoTime() > deadline) {
            if (profilePreparation != null) throw new IllegalStateException("Playerdata preparation timed out; retained data must not be replaced by a fallback profile");
            if (fallback) throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.995af4647e"));
            beginFallback(Messages.english("messages.managed_prepare_spawn_task.2a92fdafca"));
        }
        if (!fallback && permissionWait != null) {
            if (!permissionWait.isDone()) return false;
            // The target's dimension key equals the saved key found in prepareLoginData, because
            // target was chosen by that match.
            permissionWait = null; prepareSavedEntry(target.dimensionKey());
        }
        if (!vanillaStarted && !fallback && loading != null && loading.isDone()) {
            try {
                FullWorldEntry prepared = loading.join();
                loading = null;
                if (prepared.result().successful()) {
                    completedEntry = prepared;
                    // The reservation is held as a token so that release() or a later fallback
                    // closes it.
                    references.add(prepared.prepared().reservation());
                    // The result's world id can differ from the saved one when the capacity policy
                    // redirected the login, so target is looked up again.
                    target = manager.snapshot().catalog().find(prepared.result().worldId()).orElseThrow();
                    runtime.allowedWorld(target.id());
                    if (prepared.redirected()) {
                        arrivalRule = prepared.reaction();
                        redirectedLogin = true;
                        prepareRedirectChunks();
                    } else if (!validSavedBounds(runtime.level(target.id()))) {
                        beginFallback(Messages.english("messages.managed_prepare_spawn_task.e2f278e479"));
                    } else beginVanilla();
                } else {
                    // The failed entry is closed before the rule is acted on; a DISCONNECT rule
                    // ends the login without any fallback.
                    var rule = prepared.reaction(); prepared.close();
                    if (rule != null && rule.action() == FullWorldPolicyConfiguration.Action.DISCONNECT) {
                        LOG.info("WORLD CAPACITY login disconnected player={} route={} message_key={}",
                                player.id(), prepared.route(), rule.messageKey());
                        connection.accept(new net.minecraft.network.protocol.common.ClientboundDisconnectPacket(
                                MinecraftPlayerTeleportAdapter.disconnectMessage(rule)));
                        close(); return false;
                    }
                    beginFallback(prepared.result().message());
                    // beginFallback clears completedEntry, so this assignment must come after it
                    // for a SAFE_LOCATION rule to still be completed at spawn.
                    if (rule != null && rule.action() == FullWorldPolicyConfiguration.Action.SAFE_LOCATION) {
                        completedEntry = prepared;
                    }
                }
            } catch (Exception exception) { beginFallback(message(exception)); }
        }
        // The same future serves both the fallback and the redirect chunk loads; the fallback
        // takes priority.
        if (!vanillaStarted && fallbackChunks != null && fallbackChunks.isDone()) {
            if (fallback) prepareFallbackPosition(); else if (redirectedLogin) prepareRedirectPosition();
        }
        if (!vanillaStarted) return false;
        ready = super.tick();
        // After vanilla reports ready, a saved position is checked again for bounds and for block
        // collisions with the player's body box; a failure closes the started vanilla task through
        // beginFallback.
        if (ready && !fallback && !redirectedLogin && target != null && saved != null && saved.position().isPresent()) {
            ServerLevel level = runtime.level(target.id());
            if (!validSavedBounds(level) || !level.noCollision(null, body(saved.position().get()))) {
                beginFallback(Messages.english("messages.managed_prepare_spawn_task.4464b43508")); return false;
            }
        }
        if (ready && profiles != null) {
            // Profile preparation starts only once, after vanilla is ready; prepareProfile also
            // extends the deadline.
            if (profilePreparation == null) prepareProfile();
            if (!profilePreparation.isDone()) return false;
            profileLogin = profilePreparation.join();
        }
        return ready;
    }

    private void prepareProfile() {
        if (profileConnection == null || profileCookie == null) throw new IllegalStateException("Profile login requires a configuration connection");
        // Profile preparation gets at least two minutes, or the operation timeout if that is
        // longer. For example, a 30-second timeout yields a two-minute deadline.
        deadline = System.nanoTime() + Math.max(manager.operationTimeout().toNanos(), java.time.Duration.ofMinutes(2).toNanos());
        ServerLevel level = runtime.level(target.id());
        // Three callbacks are passed. The first builds a ServerPlayer on a new serverbound
        // Connection in the target level. The second loads the saved NBT unless the profile is
        // fresh, then snaps to the stored position. The third aborts if the task closed, the
        // connection dropped, the deadline passed, the level changed, or access is refused.
        profilePreparation = profileRequest.prepare(() -> {
            var cookie = profileCookie.get();
            ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
            player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(server,
                    new Connection(PacketFlow.SERVERBOUND), player, cookie);
            return player;
        }, player -> {
            if (!freshProfile) {
                ProblemReporter.Collector reporter = new ProblemReporter.Collector();
                player.load(TagValueInput.create(reporter, server.registryAccess(), data.orElseThrow()));
                // Any problem collected while loading the NBT fails the profile login instead of
                // accepting partial player data.
                if (!reporter.isEmpty()) throw new IllegalStateException("Native player input is incomplete");
            }
            var location = ServerPlayer.SavedPosition.MAP_CODEC.codec()
                    .parse(RegistryOps.create(NbtOps.INSTANCE, server.registryAccess()), data.orElseThrow()).getOrThrow();
            // Data must hold a position here; fresh profiles get one from patchArrival before
            // vanilla and this preparation run.
            Vec3 point = location.position().orElseThrow();
            Vec2 rotation = location.rotation().orElse(new Vec2(0F, 0F));
            player.snapTo(point, rotation.x, rotation.y);
        }, () -> {
            if (closed || !profileConnection.isConnected()) throw new java.util.concurrent.CancellationException("Login configuration disconnected");
            if (System.nanoTime() > deadline || runtime.level(target.id()) != level) throw new IllegalStateException("Profile login connection or destination expired");
            if (!fallback) {
                var access = manager.checkEntry(player.id(), target.id(), "LOGIN_COMMIT");
                if (!access.successful()) throw new IllegalStateException(access.message());
            }
        });
        profilePreparation.whenComplete((login, error) -> {
            // A login completed after this task closed is cancelled on the server thread through
            // the task queue.
            if (closed && login != null) MinecraftServerTasks.enqueue(server, () -> profiles.cancel(login));
        });
    }

    /** Starts the vanilla task inside the login player data scope; new profiles first wait for a spawn position. */
    private void beginVanilla() {
        // A fresh profile without data first needs a spawn position. The search starts once, and
        // tickPrepared calls beginVanilla again when it completes.
        if (profiles != null && freshProfile && data.isEmpty()) {
            if (newPlayerPosition == null) {
                ServerLevel level = runtime.level(target.id());
                newPlayerPosition = net.minecraft.server.level.PlayerSpawnFinder.findSpawn(level, level.getRespawnData().pos());
            }
            return;
        }
        // The vanilla start runs inside LoginPlayerDataScope with the current, possibly patched,
        // data.
        LoginPlayerDataScope.run(player, data, () -> {
            super.start(connection);
            return null;
        });
        vanillaStarted = true;
    }

    private void beginFallback(String reason) {
        if (fallback) throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.2c4f7b845e", reason));
        // Cleanup runs before the safe world is retained. It drops the pending entry, closes held
        // tokens, closes a started vanilla task, and releases any ticket.
        completedEntry = null;
        releaseLoading();
        references.forEach(WorldUseToken::close); references.clear();
        if (vanillaStarted) super.close();
        releaseTicket(); vanillaStarted = false; ready = false;
        // The fallback gets its own full operation-timeout window, measured from now.
        fallback = true; redirectedLogin = false; fallbackReason = reason; deadline = System.nanoTime() + manager.operationTimeout().toNanos();
        SafeLocation safe = manager.snapshot().safeLocation();
        if (safe == null) throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.0e91587303"));
        // The safe world is retained like any login target, so release() frees it.
        target = runtime.safeWorld(safe.worldId()); retain(target.id()); loadFallbackChunks(safe);
        LOG.warn(Messages.english("messages.managed_prepare_spawn_task.5d08e7e736"), player.name(), target.displayName(), reason);
    }

    private void loadFallbackChunks(SafeLocation safe) {
        fallbackAnchor = safe;
        ServerLevel level = runtime.level(target.id());
        // The search radius is clamped to 0..32 blocks and then converted to chunks, with at least
        // one. For example, 20 gives (20+15)/16 = 2, 0 gives 1, and 100 is clamped to 32, which
        // also gives 2.
        int radius = Math.min(32, Math.max(0, safe.searchRadius()));
        // The block coordinate is floored before the shift, so x = -0.5 becomes -1 and then chunk
        // -1, not chunk 0.
        ticket = new Ticket(level, new ChunkPos((int) Math.floor(safe.x()) >> 4, (int) Math.floor(safe.z()) >> 4),
                Math.max(1, (radius + 15) / 16));
        TICKETS.merge(ticket, 1, Integer::sum);
        fallbackChunks = level.getChunkSource().addTicketAndLoadWithRadius(LOGIN_TICKET, ticket.center(), ticket.radius())
                .toCompletableFuture();
    }

    private void prepareRedirectChunks() {
        ServerLevel level = runtime.level(target.id());
        ForcedTeleportTarget explicit;
        // Explicit coordinates come from the rule or, for NON_CHANGE_LOCATION, from the saved
        // position. A missing saved position throws, and the caller's catch turns that into the
        // fallback.
        if (arrivalRule.location() == FullWorldPolicyConfiguration.Location.COORDINATES) explicit = arrivalRule.coordinates();
        else if (arrivalRule.location() == FullWorldPolicyConfiguration.Location.NON_CHANGE_LOCATION) explicit = saved.position()
                .map(position -> new ForcedTeleportTarget(position.x, position.y, position.z))
                .orElseThrow(() -> new IllegalStateException(Messages.english("worldrules.redirect_no_position")));
        else explicit = null;
        var spawn = target.defaultSpawnLocation(); var nativeSpawn = level.getRespawnData();
        // Without explicit coordinates, the target's default spawn is used. Failing that, the
        // level's respawn block, centered with +0.5, is used when it belongs to this dimension,
        // and otherwise (0.5, 64, 0.5).
        double x = explicit != null ? explicit.x() : spawn != null ? spawn.x()
                : nativeSpawn.dimension().equals(level.dimension()) ? nativeSpawn.pos().getX() + 0.5 : 0.5;
        double y = explicit != null ? explicit.y() : spawn != null ? spawn.y()
                : nativeSpawn.dimension().equals(level.dimension()) ? nativeSpawn.pos().getY() : 64;
        double z = explicit != null ? explicit.z() : spawn != null ? spawn.z()
                : nativeSpawn.dimension().equals(level.dimension()) ? nativeSpawn.pos().getZ() + 0.5 : 0.5;
        // Rotation comes from the default spawn only when that spawn supplied the position;
        // otherwise the saved rotation is used, or zero.
        float yaw = spawn != null && explicit == null ? spawn.yaw() : saved.rotation().map(value -> value.x).orElse(0F);
        float pitch = spawn != null && explicit == null ? spawn.pitch() : saved.rotation().map(value -> value.y).orElse(0F);
        fallbackPosition = new SafePositionSearch.Position(x, y, z, yaw, pitch);
        // A redirect loads only a one-chunk radius around the chosen column.
        ticket = new Ticket(level, new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4), 1);
        TICKETS.merge(ticket, 1, Integer::sum);
        fallbackChunks = level.getChunkSource().addTicketAndLoadWithRadius(LOGIN_TICKET, ticket.center(), ticket.radius())
                .toCompletableFuture();
        LOG.info("WORLD CAPACITY login redirect player={} world={} location={}",
                player.id(), target.technicalName(), arrivalRule.location());
    }

    private void prepareRedirectPosition() {
        try {
            Object loaded = fallbackChunks.join(); fallbackChunks = null;
            // The future's value is checked only when it is a ChunkResult; a failed chunk result
            // counts as an unsafe destination.
            if (loaded instanceof net.minecraft.server.level.ChunkResult<?> result && !result.isSuccess()) {
                throw new IllegalStateException(Messages.english("worldrules.redirect_unsafe"));
            }
            ServerLevel level = runtime.level(target.id());
            if (!MinecraftPlayerTeleportAdapter.isSafe(level, null, fallbackPosition.x(), fallbackPosition.y(), fallbackPosition.z())) {
                // Only a default-spawn arrival may search for a nearby safe spot. Explicit or
                // unchanged coordinates that are unsafe throw, and the catch switches to the
                // fallback.
                if (arrivalRule.location() != FullWorldPolicyConfiguration.Location.DEFAULT_SPAWN) {
                    throw new IllegalStateException(Messages.english("worldrules.redirect_unsafe"));
                }
                // The search looks within 8 blocks of the floored column, using the
                // motion-blocking heightmap that ignores leaves, and keeps the arrival's yaw and
                // pitch.
                var replacement = new SafePositionSearch().destination((int) Math.floor(fallbackPosition.x()),
                        (int) Math.floor(fallbackPosition.z()), 8,
                        (x, z) -> level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                        (x, y, z) -> MinecraftPlayerTeleportAdapter.isSafe(level, null, x, y, z));
                var found = replacement.orElseThrow(() -> new IllegalStateException(Messages.english("worldrules.redirect_unsafe")));
                fallbackPosition = new SafePositionSearch.Position(found.x(), found.y(), found.z(),
                        fallbackPosition.yaw(), fallbackPosition.pitch());
            }
            patchArrival(level, fallbackPosition); beginVanilla();
        } catch (Exception exception) { beginFallback(message(exception)); }
    }

    private void prepareFallbackPosition() {
        SafeLocation current = manager.snapshot().safeLocation();
        if (!current.equals(fallbackAnchor)) {
            // The safe location changed while chunks were loading; release the
            // old ticket and load the current location instead.
            releaseTicket(); loadFallbackChunks(current);
            LOG.info("LOGIN fallback spawn changed while chunks were loading player={}; preparing current spawn", player.id());
            return;
        }
        // Failures here are not caught locally, because a failed fallback cannot fall back again;
        // they propagate through tick.
        Object loaded = fallbackChunks.join();
        if (loaded instanceof net.minecraft.server.level.ChunkResult<?> result && !result.isSuccess()) {
            throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.4b67c1c6ee"));
        }
        runtime.safeWorld(target.id());
        ServerLevel level = runtime.level(target.id());
        // The position is searched from the current safe location, which equals the anchor checked
        // above. The orElseThrow message is the one refuseLogin maps to the safe-unavailable key.
        fallbackPosition = runtime.safePosition(manager.snapshot().safeLocation(), null, manager.followsServerSpawn())
                .orElseThrow(() -> new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.f329f8d972")));
        patchArrival(level, fallbackPosition);
        beginVanilla();
    }

    /**
     * Moves the saved player data to the given position and clears motion,
     * fall distance and the root vehicle.
     */
    private void patchArrival(ServerLevel level, SafePositionSearch.Position position) {
        // Starts from an empty tag when there is no saved data, and edits a copy so the earlier
        // tag stays unchanged.
        CompoundTag patched = data.orElseGet(CompoundTag::new).copy();
        patched.putString("Dimension", level.dimension().identifier().toString());
        patched.put("Pos", doubles(position.x(), position.y(), position.z()));
        ListTag rotation = new ListTag(); rotation.add(FloatTag.valueOf(position.yaw())); rotation.add(FloatTag.valueOf(position.pitch()));
        patched.put("Rotation", rotation);
        patched.put("Motion", doubles(0, 0, 0));
        // Both spellings of the fall-distance key are set to zero.
        patched.putFloat("FallDistance", 0); patched.putFloat("fall_distance", 0);
        patched.remove("RootVehicle"); data = Optional.of(patched);
    }

    private boolean validSavedBounds(ServerLevel level) {
        // A missing level or saved position fails the check, which sends the caller to the
        // fallback.
        if (level == null || saved == null || saved.position().isEmpty()) return false;
        if (saved.rotation().isPresent() && (!Float.isFinite(saved.rotation().get().x) || !Float.isFinite(saved.rotation().get().y))) return false;
        Vec3 position = saved.position().get();
        // All coordinates must be finite, and horizontal coordinates within 30,000,000. The body
        // must fit vertically: with a min Y of -64 and a max Y of 320, y = 318.3 fails because
        // 318.3 + 1.8 is not below 320. The whole box must also lie inside the world border.
        return Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z)
                && Math.abs(position.x) <= 30_000_000 && Math.abs(position.z) <= 30_000_000
                && position.y >= level.getMinY() && position.y + 1.8D < level.getMaxY()
                && level.getWorldBorder().isWithinBounds(body(position));
    }

    /**
     * Player-sized box, 0.6 wide and 1.8 tall, with its bottom at the feet position.
     */
    private static net.minecraft.world.phys.AABB body(Vec3 pos) {
        return new net.minecraft.world.phys.AABB(pos.x - 0.3D, pos.y, pos.z - 0.3D, pos.x + 0.3D, pos.y + 1.8D, pos.z + 0.3D);
    }

    private static ListTag doubles(double... values) {
        ListTag tag = new ListTag();
        for (double value : values) tag.add(net.minecraft.nbt.DoubleTag.valueOf(value));
        return tag;
    }

    /**
     * Each retained world adds one token; duplicates are kept and each is closed separately.
     */
    private void retain(int id) { references.add(manager.retainLogin(id)); }

    @Override
    public ServerPlayer spawnPlayer(Connection connection,
                                    net.minecraft.server.network.CommonListenerCookie cookie) {
        try {
            try {
                // The same readiness and deadline checks run again at the moment of spawning,
                // since time may have passed since the last tick.
                if (closed || !ready || System.nanoTime() > deadline) {
                    throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.ee994a1e98"));
                }
                if (fallback) {
                    // The fallback re-registers the safe world and re-checks that the chosen
                    // position is still safe.
                    runtime.safeWorld(target.id());
                    if (!MinecraftPlayerTeleportAdapter.isSafe(runtime.level(target.id()), null,
                            fallbackPosition.x(), fallbackPosition.y(), fallbackPosition.z())) {
                        throw new IllegalStateException(Messages.english("messages.managed_prepare_spawn_task.aa9a9ac377"));
                    }
                } else if (target != null) {
                    // A final LOGIN_COMMIT access check runs for the normal and redirected paths.
                    // The overworld is marked as the safe world, and any other world as allowed.
                    var access = manager.checkEntry(player.id(), target.id(), "LOGIN_COMMIT");
                    if (!access.successful()) throw new IllegalStateException(access.message());
                    if (target.dimensionKey().equals("minecraft:overworld")) runtime.safeWorld(target.id());
                    else runtime.allowedWorld(target.id());
                    if (redirectedLogin && !MinecraftPlayerTeleportAdapter.isSafe(runtime.level(target.id()), null,
                            fallbackPosition.x(), fallbackPosition.y(), fallbackPosition.z())) {
                        throw new IllegalStateException(Messages.english("worldrules.redirect_unsafe"));
                    }
                }
                ServerPlayer spawned;
                if (profiles != null) {
                    if (profileLogin == null) throw new IllegalStateException("Profile handoff is not ready");
                    spawned = profileLogin.player;
                    // The profile player is placed directly: entities in its chunk area are
                    // awaited with radius 3, then the player list adds it and the lifecycle is
                    // told it was placed.
                    spawned.level().waitForEntities(net.minecraft.world.level.ChunkPos.containing(
                            net.minecraft.core.BlockPos.containing(spawned.position())), 3);
                    server.getPlayerList().placeNewPlayer(connection, spawned, cookie);
                    profiles.placed(profileLogin);
                    profileSpawned = true;
                    // After placing, ender pearls and the parent vehicle are loaded from the same
                    // data, with problems reported to the log.
                    if (data.isPresent()) try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(spawned.problemPath(), LOG)) {
                        var input = TagValueInput.create(reporter, server.registryAccess(), data.get());
                        spawned.loadAndSpawnEnderPearls(input);
                        spawned.loadAndSpawnParentVehicle(input);
                    }
                } else {
                    spawned = LoginPlayerDataScope.run(player, data, () -> super.spawnPlayer(connection, cookie));
                }
                LOG.info(Messages.english("messages.managed_prepare_spawn_task.44b8ca3815"), player.name(),
                        spawned.level().dimension().identifier(), fallback ? "SAFE_LOCATION" : redirectedLogin ? "REDIRECTED_WORLD" : "SAVED_WORLD");
                if (fallback) spawned.sendSystemMessage(ChatMessages.playerMessage("messages.managed_prepare_spawn_task.1205da2b7f").withStyle(
                        net.minecraft.ChatFormatting.YELLOW));
                if (redirectedLogin) spawned.sendSystemMessage(ChatMessages.playerMessage("worldrules.redirected",
                        target.technicalName()).withStyle(net.minecraft.ChatFormatting.YELLOW));
                // A redirected or safe-location capacity entry is reported as completed only after
                // a successful spawn.
                if (completedEntry != null) manager.completeFullEntry(player.id(), completedEntry);
                return spawned;
            } catch (Throwable failure) {
                // A failure before placement cancels the prepared profile login; once it is
                // placed, profileSpawned stops the cancel.
                if (profiles != null && profileLogin != null && !profileSpawned) profiles.cancel(profileLogin);
                throw failure;
            }
        } finally {
            // Runs on success and failure alike, so tokens, tickets and the ACTIVE entry are freed
            // either way.
            release();
        }
    }

    @Override public void close() {
        // An unspawned profile request is cancelled first.
        closed = true; if (profileRequest != null && !profileSpawned) profileRequest.cancel();
        // A preparation that already completed normally is collected here so that the lifecycle
        // can cancel it.
        if (profileLogin == null && profilePreparation != null && profilePreparation.isDone() && !profilePreparation.isCompletedExceptionally()) profileLogin = profilePreparation.join();
        if (profiles != null && !profileSpawned && profileLogin != null) profiles.cancel(profileLogin);
        // A pending preparation is cancelled without interrupting it; release() then handles
        // whatever state the future is in.
        if (loading != null && !loading.isDone()) loading.cancel(false);
        super.close(); release();
    }

    @Override
    public void keepAlive() {
        if (closed) return;
        // A task that is ready but never spawned before its deadline is closed instead of kept
        // alive.
        if (System.nanoTime() > deadline && ready) {
            LOG.warn(Messages.english("messages.managed_prepare_spawn_task.1bd4a50658"), player.name());
            close();
            return;
        }
        super.keepAlive();
    }

    private void release() {
        // Calling this twice is harmless: every member is cleared or nulled the first time.
        ACTIVE.remove(this); releaseLoading(); references.forEach(WorldUseToken::close); references.clear(); releaseTicket();
    }

    private void releaseTicket() {
        if (ticket == null) return;
        // A key missing from the map counts as the last holder. For example, two tasks sharing a
        // ticket leave a count of 1 after the first release, and the second release removes the
        // chunk ticket.
        int count = TICKETS.getOrDefault(ticket, 1) - 1;
        if (count <= 0) {
            TICKETS.remove(ticket);
            ticket.level().getChunkSource().removeTicketWithRadius(LOGIN_TICKET, ticket.center(), ticket.radius());
        } else TICKETS.put(ticket, count);
        ticket = null;
    }

    private void releaseLoading() {
        CompletableFuture<FullWorldEntry> pending = loading; loading = null;
        if (pending == null) return;
        // A successful cancel means no entry was produced, and an exceptional completion has
        // nothing to close.
        if (pending.cancel(false) || pending.isCompletedExceptionally()) return;
        // The loader future may already have completed; close its entry so the reservation is not orphaned.
        pending.join().close();
    }

    /**
     * Walks to the deepest cause and returns its message, or its simple class name when the
     * message is null.
     */
    private static String message(Throwable exception) {
        Throwable current = exception;
        while (current.getCause() != null) current = current.getCause();
        return Objects.toString(current.getMessage(), current.getClass().getSimpleName());
    }
}
