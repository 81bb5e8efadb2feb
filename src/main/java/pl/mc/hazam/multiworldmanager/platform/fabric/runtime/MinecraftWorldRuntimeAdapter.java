/*
 * Connects the world manager's lifecycle interface to a running Minecraft server. It loads and
 * unloads managed dimensions by building and registering ServerLevel objects, saves them, and
 * checks their storage folders and worldgen definitions against the catalog. Static hooks find the
 * instance for a server through BOUND: startup code uses them to filter level stems and replace
 * the overworld stem, and failure paths use them to quarantine a world and move its players to the
 * safe location. Most work runs on the server thread, where onServer queues an action and
 * completes a future. Callers on other threads read volatile snapshots of players, dimensions and
 * operators that playerCounts refreshes. bind comes first and started sets ready; stopping clears
 * ready and the binding, and stopped empties the per-world state.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.DebugLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.ManagerSnapshot;
import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenApproval;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenInspection;
import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.access.SafePositionSearch;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldgenUnavailableException;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationPreparation;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationSpec;
import pl.mc.hazam.multiworldmanager.modules.generator.parameters.GeneratorParameterRegistry;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeAdapter;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeHandle;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupMutation;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;
import pl.mc.hazam.multiworldmanager.platform.fabric.mixin.MinecraftServerAccess;
import pl.mc.hazam.multiworldmanager.platform.fabric.mixin.ServerChunkCacheAccess;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.VanillaSpawnMobs;

/**
 * Owns SafeLocation synchronization, template-created runtime definitions and
 * the platform-only bridge to native difficulty, inventories and player hooks.
 */
public final class MinecraftWorldRuntimeAdapter implements WorldRuntimeAdapter {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Maps each server to its adapter so that static hooks, which only receive a server or a
     * level, can reach the instance. bind fills it and stopping removes the entry.
     */
    private static final Map<MinecraftServer, MinecraftWorldRuntimeAdapter> BOUND = new ConcurrentHashMap<>();
    /**
     * Registered once, when the class initializes, into the built-in ticket type registry.
     * evacuate adds and removes this ticket type around the safe location while players are moved
     * out of a quarantined level.
     */
    private static final TicketType EVACUATION_TICKET = Registry.register(
            BuiltInRegistries.TICKET_TYPE,
            Identifier.parse("multiworld_hazam_manager:evacuation"),
            new TicketType(0, 2));

    /**
     * Works like Supplier but may throw any Throwable. onServer catches whatever it throws and
     * completes the returned future exceptionally with it.
     */
    @FunctionalInterface
    private interface ServerAction<T> { T run() throws Throwable; }
    /**
     * Key for counting evacuations that need the same chunks. Because it is a record, two
     * evacuations with the same target level, center chunk and radius share one key and one count.
     */
    private record EvacuationTicket(net.minecraft.server.level.ServerLevel level, ChunkPos center, int radius) {}

    /**
     * Counts the evacuations currently using each ticket, so the chunk ticket is removed only when
     * the last of them finishes. It is a plain HashMap, written by evacuate and by the completion
     * task that evacuate queues.
     */
    private final Map<EvacuationTicket, Integer> evacuationTickets = new HashMap<>();
    /**
     * One Handle per world id, created or reused by remember. On other threads, loadedHandle and
     * isRegistered only see worlds that have an entry here.
     */
    private final Map<Integer, Handle> handles = new ConcurrentHashMap<>();
    /**
     * Ids of worlds that are in the middle of unload. allowedWorld refuses these ids, so a load
     * cannot start while the same world is being closed.
     */
    private final Set<Integer> draining = ConcurrentHashMap.newKeySet();
    /**
     * Ids of worlds whose level.close() threw. These worlds stay blocked for entry, load and
     * unload until stopped clears the set.
     */
    private final Set<Integer> failedClosures = ConcurrentHashMap.newKeySet();
    /**
     * Maps a world id to the root-cause text recorded by quarantine. putIfAbsent keeps the first
     * reason. allowedWorld, entryBlocker, loadBlocker and faulted all consult this map.
     */
    private final Map<Integer, String> faultyWorlds = new ConcurrentHashMap<>();
    private final GeneratorParameterRegistry parameterSchemas = new GeneratorParameterRegistry();
    /**
     * Volatile fields, because the adapter is called from the server thread and from other
     * threads.
     */
    private volatile MinecraftServer server;
    private volatile Supplier<ManagerSnapshot> snapshots;
    /**
     * True from started until stopping. onServer, supported, describe and allowedWorld refuse work
     * while it is false.
     */
    private volatile boolean ready;
    /**
     * Last server-spawn SafeLocation computed on the server thread. Calls from other threads reuse
     * it.
     */
    private volatile SafeLocation spawnLocation;

    @Override
    public void verifyInventoryMutation(InventoryGroupMutation mutation) {
        // The mutation is allowed only on the server thread of a bound, ready server. The later
        // checks read live player state, which is only consistent on that thread.
        if (server == null || !ready || !server.isSameThread()) {
            throw new IllegalStateException("Inventory edit requires ready GAME");
        }
        MinecraftPlayerDataLifecycle profiles = MinecraftPlayerDataLifecycle.bound(server);
        // && binds tighter than ||, so the inventory-work check applies only when a player-data
        // lifecycle is bound. Any pending login, transfer, portal link or inventory save blocks
        // the edit.
        if (ManagedPrepareSpawnTask.hasActive(server) || PlayerTransferHooks.hasPending()
                || PortalLinkHooks.pendingCount(server) > 0 || profiles != null && profiles.hasInventoryWork()) {
            throw new IllegalStateException("Player login/transfer/save is in progress");
        }
        // worldPlayers takes its live branch here, because the thread was checked above. A world
        // with anyone in it cannot be moved to another inventory group.
        if (mutation.action() == InventoryGroupMutation.Action.ASSIGN && mutation.worldId() != null
                && !worldPlayers(mutation.worldId()).isEmpty()) {
            throw new IllegalStateException("Cannot change the inventory group of an occupied world");
        }
    }

    /**
     * Lists every level stem in the composite registry. Each stem key is re-created under the
     * DIMENSION registry because describeDimension expects a Level key.
     */
    public List<DiscoveredDimension> startupDimensions() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Registry discovery requires GAME");
        }
        return server.registries().compositeAccess().lookupOrThrow(Registries.LEVEL_STEM).entrySet().stream()
                .map(entry -> describeDimension(ResourceKey.create(Registries.DIMENSION,
                        entry.getKey().identifier())))
                .toList();
    }

    public DiscoveredDimension describeDimension(ResourceKey<Level> key) {
        // Both paths are made absolute and normalized before comparing, so '.' and '..' segments
        // cannot hide where the dimension folder really is.
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        Path path = ((MinecraftServerAccess) server).hazam$storage().getDimensionPath(key).toAbsolutePath().normalize();
        // Rejects storage outside the save root. Otherwise relativize would produce '..' segments.
        if (!path.startsWith(root)) {
            throw new IllegalStateException("Runtime dimension storage escapes active save");
        }
        // For example, root /srv/world and path /srv/world/dimensions/a/b give dimensions/a/b. The
        // root itself gives '.'. Backslashes become forward slashes so the result looks the same
        // on every OS.
        String relative = root.equals(path) ? "." : root.relativize(path).toString().replace('\\', '/');
        return new DiscoveredDimension(key.identifier().toString(), relative, path);
    }

    /**
     * Replaces the configured coordinates with the overworld's current respawn point, keeping the
     * configured world id and search radius. Before ready it returns the configured location
     * unchanged.
     */
    @Override
    public SafeLocation serverSpawnSafeLocation(SafeLocation configured) {
        if (server == null || !ready) {
            return configured;
        }
        if (server.isSameThread()) {
            ServerLevel main = server.overworld();
            if (main == null) {
                return configured;
            }
            // The main world's respawn data can name another dimension. That case is refused,
            // because the safe location must be on the Overworld.
            LevelData.RespawnData spawn = main.getRespawnData();
            if (!spawn.dimension().equals(Level.OVERWORLD)) {
                throw new IllegalStateException("server-spawn safe location requires the main Overworld spawn");
            }
            SafeLocation previous = spawnLocation;
            // Block coordinates are moved to the block center in X and Z by adding 0.5; Y stays at
            // the block's base. For example, spawn block (10, 64, -3) becomes (10.5, 64.0, -2.5).
            double x = spawn.pos().getX() + 0.5;
            double y = spawn.pos().getY();
            double z = spawn.pos().getZ() + 0.5;
            // A new location is built and logged only when a field differs from the cached one, so
            // repeated calls with an unchanged spawn leave the log quiet.
            if (previous == null || previous.worldId() != configured.worldId() || previous.x() != x
                    || previous.y() != y || previous.z() != z || previous.yaw() != spawn.yaw()
                    || previous.pitch() != spawn.pitch() || previous.searchRadius() != configured.searchRadius()) {
                spawnLocation = new SafeLocation(configured.worldId(), x, y, z, spawn.yaw(), spawn.pitch(),
                        configured.searchRadius());
                LOG.info("SAFE LOCATION mode=server-spawn world={} x={} y={} z={} yaw={} pitch={}",
                        configured.worldId(), x, y, z, spawn.yaw(), spawn.pitch());
            }
        }
        // Off the server thread the last spawn computed on it is reused.
        return spawnLocation == null ? configured : spawnLocation;
    }

    /**
     * Without server-spawn mode, the search's fallback tests positions with the safety predicate.
     * In server-spawn mode the exact spawn is tried first, then a column search around it. The
     * column search takes its Y from the motion-blocking heightmap that ignores leaves, and keeps
     * the safe location's yaw and pitch.
     */
    public Optional<SafePositionSearch.Position> safePosition(SafeLocation safe, ServerPlayer player,
            boolean serverSpawn) {
        ServerLevel target = level(safe.worldId());
        SafePositionSearch search = new SafePositionSearch();
        if (!serverSpawn) {
            return search.fallback(safe, (x, y, z) -> MinecraftPlayerTeleportAdapter.isSafe(target, player, x, y, z));
        }
        if (MinecraftPlayerTeleportAdapter.isSafe(target, player, safe.x(), safe.y(), safe.z())) {
            return Optional.of(new SafePositionSearch.Position(safe.x(), safe.y(), safe.z(), safe.yaw(), safe.pitch()));
        }
        // Math.floor before the cast selects the correct block column for negative coordinates: x
        // = -0.5 gives column -1, not 0. The search radius is clamped to 0..32, so a configured
        // 100 searches 32 blocks.
        return search.destination((int) Math.floor(safe.x()), (int) Math.floor(safe.z()),
                        Math.min(32, Math.max(0, safe.searchRadius())),
                        (x, z) -> target.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                        (x, y, z) -> MinecraftPlayerTeleportAdapter.isSafe(target, player, x, y, z))
                .map(position -> new SafePositionSearch.Position(position.x(), position.y(), position.z(),
                        safe.yaw(), safe.pitch()));
    }

    /** Filters startup level stems, installing configured definitions and deferring on-demand worlds. */
    public static Set<Map.Entry<ResourceKey<LevelStem>, net.minecraft.world.level.dimension.LevelStem>> startupEntries(
            MinecraftServer server,
            Set<Map.Entry<ResourceKey<LevelStem>, net.minecraft.world.level.dimension.LevelStem>> entries) {
        // Without a bound adapter, a catalog, or a running manager, vanilla's entry set passes
        // through untouched.
        MinecraftWorldRuntimeAdapter adapter = BOUND.get(server);
        if (adapter == null) {
            return entries;
        }
        ManagerSnapshot snapshot = adapter.snapshots.get();
        if (snapshot.catalog() == null || snapshot.status() == ManagerStatus.STOPPED) {
            return entries;
        }
        // LinkedHashSet keeps the stems in vanilla's iteration order.
        Set<Map.Entry<ResourceKey<LevelStem>, net.minecraft.world.level.dimension.LevelStem>> retained =
                new java.util.LinkedHashSet<>();
        for (var entry : entries) {
            String key = entry.getKey().identifier().toString();
            // The first catalog entry with this dimension key is used. Entries whose key matches
            // no stem have no effect here.
            WorldCatalogEntry world = snapshot.catalog().entries().stream()
                    .filter(item -> item.dimensionKey().equals(key)).findFirst()
                    .orElse(null);
            // For a managed non-overworld world with a configured_worldgen property, the
            // definition is resolved from the world's folder and installed, and the vanilla stem
            // is replaced by the definition's stem before the level is built.
            if (world != null && !entry.getKey().equals(LevelStem.OVERWORLD)
                    && "managed".equals(world.management())
                    && world.worldgen().properties().containsKey("configured_worldgen")) {
                try {
                    RuntimeWorldDefinitions.Definition definition = RuntimeWorldDefinitions.resolve(
                            server, snapshot.activeSaveDirectory().resolve(world.directory()), world);
                    RuntimeWorldDefinitions.install(server, dimension(world), definition);
                    entry = Map.entry(entry.getKey(), definition.stem());
                } catch (Exception failure) {
                    // A resolve or install failure here throws and aborts startup. The world is
                    // not started with the vanilla stem instead.
                    throw new IllegalStateException(Messages.english(
                            "messages.minecraft_world_runtime_adapter.98ecbf671b",
                            world.displayName()), failure);
                }
            }
            // Deferral is decided after any stem swap. Managed on_demand or never worlds, and
            // worlds with a source_dimension_key, are dropped from the startup set and logged. The
            // overworld is always retained.
            boolean defer = world != null && !entry.getKey().equals(LevelStem.OVERWORLD)
                    && "managed".equals(world.management())
                    && (Set.of("on_demand", "never").contains(world.loadPolicy().mode())
                    || world.worldgen().properties().containsKey("source_dimension_key"));
            if (defer) {
                LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.4ec5d9e376"),
                        world.id(), key, world.loadPolicy().mode());
                continue;
            }
            retained.add(entry);
        }
        return retained;
    }

    /** Replaces the overworld stem with a configured generator, if any. */
    public static LevelStem startupMain(MinecraftServer server, LevelStem original) {
        MinecraftWorldRuntimeAdapter adapter = BOUND.get(server);
        if (adapter == null || adapter.snapshots.get().catalog() == null) {
            return original;
        }
        ManagerSnapshot snapshot = adapter.snapshots.get();
        // Only an entry that is both the overworld key and managed is considered. The first match
        // wins.
        WorldCatalogEntry world = snapshot.catalog().entries().stream()
                .filter(item -> item.dimensionKey().equals("minecraft:overworld")
                        && "managed".equals(item.management()))
                .findFirst().orElse(null);
        if (world == null) {
            return original;
        }
        // Without configured_worldgen the vanilla overworld stem is kept.
        if (!world.worldgen().properties().containsKey("configured_worldgen")) {
            return original;
        }
        try {
            RuntimeWorldDefinitions.Definition definition = RuntimeWorldDefinitions.resolve(
                    server, snapshot.activeSaveDirectory().resolve(world.directory()), world);
            // The definition is installed under the overworld key before its stem is returned, so
            // later source checks find it as the active definition.
            RuntimeWorldDefinitions.install(server, Level.OVERWORLD, definition);
            return definition.stem();
        } catch (Exception failure) {
            // As with the other dimensions, a failure aborts startup rather than falling back to
            // the original stem.
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.3e0c52d3f0"), failure);
        }
    }

    /**
     * Returns null when the id is not in the catalog or its dimension is not currently registered
     * on the server.
     */
    public ServerLevel level(int worldId) {
        WorldCatalogEntry world = configured(worldId);
        return world == null ? null : server.getLevel(dimension(world));
    }

    /** Returns the catalog entry of a managed world that may be loaded now. */
    public WorldCatalogEntry allowedWorld(int worldId) {
        // The checks run in a fixed order, and the first one that fails decides the message:
        // manager ready, world known, not faulty, managed, not quarantined or never-load, not
        // draining or failed to close.
        if (!ready || snapshots.get().status() != ManagerStatus.READY) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.abb8f560f9"));
        }
        WorldCatalogEntry world = configured(worldId);
        if (world == null) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.267a73e407", worldId));
        }
        if (faultyWorlds.containsKey(worldId)) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.b9c60cd946", faultyWorlds.get(worldId)));
        }
        if (!"managed".equals(world.management())) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.a74b38ea50"));
        }
        if (world.quarantined() || "never".equals(world.loadPolicy().mode())) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.98adba4781"));
        }
        if (draining.contains(worldId) || failedClosures.contains(worldId)) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.a354d954f4"));
        }
        // A world that is already registered must still match the definition it is running with;
        // see requireUnchangedSource.
        if (server.getLevel(dimension(world)) != null) {
            requireUnchangedSource(world, dimension(world));
        }
        return world;
    }

    /** Whether the level belongs to a managed world other than the overworld. */
    public static boolean containsGenerationFailure(ServerLevel level) {
        // Only catalog membership is tested: true for any managed catalog world other than the
        // overworld. generationFailed uses this to decide whether it may quarantine.
        MinecraftWorldRuntimeAdapter adapter = BOUND.get(level.getServer());
        if (adapter == null || level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        ManagerSnapshot snapshot = adapter.snapshots.get();
        return snapshot.catalog() != null && snapshot.catalog().entries().stream()
                .anyMatch(world -> world.dimensionKey().equals(level.dimension().identifier().toString())
                        && "managed".equals(world.management()));
    }

    /** Whether the level's catalog world has been quarantined after a failure. */
    public static boolean faulted(ServerLevel level) {
        // Matching is by dimension key, so a level without a catalog entry is never reported as
        // faulted.
        MinecraftWorldRuntimeAdapter adapter = BOUND.get(level.getServer());
        if (adapter == null) {
            return false;
        }
        ManagerSnapshot snapshot = adapter.snapshots.get();
        return snapshot.catalog() != null && snapshot.catalog().entries().stream()
                .anyMatch(world -> world.dimensionKey().equals(level.dimension().identifier().toString())
                        && adapter.faultyWorlds.containsKey(world.id()));
    }

    /** Quarantines the world whose level failed to generate. */
    public static void generationFailed(ServerLevel level, String stage, Throwable failure) {
        // Quarantines the first catalog entry with this level's dimension key. Repeated failures
        // for the same world are ignored inside quarantine.
        MinecraftWorldRuntimeAdapter adapter = BOUND.get(level.getServer());
        if (adapter == null || !containsGenerationFailure(level)) {
            return;
        }
        adapter.snapshots.get().catalog().entries().stream()
                .filter(world -> world.dimensionKey().equals(level.dimension().identifier().toString()))
                .findFirst().ifPresent(world -> adapter.quarantine(world, stage, failure));
    }

    /**
     * Records the first failure for a world and logs it. A queued task then cancels the level's
     * pending chunk generation and evacuates every player in it. Unmanaged worlds and the
     * overworld are never quarantined.
     */
    private void quarantine(WorldCatalogEntry world, String stage, Throwable failure) {
        if (!"managed".equals(world.management()) || dimension(world).equals(Level.OVERWORLD)) {
            return;
        }
        // Walks to the innermost cause so the stored reason names the underlying exception. For
        // example, an IllegalStateException wrapping an IOException records 'IOException: '
        // followed by the IOException's message.
        Throwable root = failure;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String reason = root.getClass().getSimpleName() + ": " + root.getMessage();
        // Only the call that inserts the reason continues, so concurrent or repeated failures log
        // and evacuate only once.
        if (faultyWorlds.putIfAbsent(world.id(), reason) != null) {
            return;
        }
        LOG.error(Messages.english("messages.minecraft_world_runtime_adapter.ee6cd4df4d"), world.displayName(),
                world.id(), world.dimensionKey(), stage, reason, failure);
        // The level is looked up again when the task runs, and the task does nothing if the level
        // is no longer registered by then.
        MinecraftServerTasks.enqueue(server, () -> {
            ServerLevel level = level(world.id());
            if (level == null) {
                return;
            }
            // Stop pending chunk generation, then move the players out.
            ((ManagedChunkMap) ((ServerChunkCacheAccess) level.getChunkSource()).hazam$chunkMap())
                    .hazam$cancelPendingGeneration();
            // The player list is copied first, because evacuate moves players out of this level
            // while the loop runs.
            for (ServerPlayer player : List.copyOf(level.players())) {
                evacuate(player, level, reason);
            }
        });
    }

    /**
     * Loads chunks around the safe location under a counted ticket. When they are ready, or after
     * 15 seconds, it teleports the player there on the server. Any error on either path logs and
     * disconnects the player.
     */
    private void evacuate(ServerPlayer player, ServerLevel damaged, String reason) {
        SafeLocation safe = snapshots.get().safeLocation();
        try {
            if (safe == null) {
                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.dd3a2d5792"));
            }
            // Used only as a check: safeWorld throws unless the safe location is a loaded, pinned,
            // managed primary overworld. Its exception lands in the outer catch.
            safeWorld(safe.worldId());
            ServerLevel target = level(safe.worldId());
            // Shifting right by 4 turns a block coordinate into a chunk coordinate. For example,
            // block x -17 becomes chunk -2, and block 31 becomes chunk 1.
            ChunkPos center = new ChunkPos((int) Math.floor(safe.x()) >> 4, (int) Math.floor(safe.z()) >> 4);
            // Converts the clamped search radius to whole chunks, rounding up, with a minimum of
            // 1. Radius 0 gives 1, 16 gives 1, 17 gives 2, and 32 gives 2.
            int radius = Math.max(1, (Math.min(32, Math.max(0, safe.searchRadius())) + 15) / 16);
            EvacuationTicket ticket = new EvacuationTicket(target, center, radius);
            // The use is counted before the ticket is added, so the finally block below can tell
            // whether another evacuation still holds the same ticket.
            evacuationTickets.merge(ticket, 1, Integer::sum);
            // orTimeout completes a stuck load exceptionally after 15 seconds. The queued task
            // then reports that as a failure instead of waiting.
            target.getChunkSource()
                    .addTicketAndLoadWithRadius(EVACUATION_TICKET, center, radius)
                    .orTimeout(15, TimeUnit.SECONDS)
                    .whenComplete((loaded, failure) -> MinecraftServerTasks.enqueue(server, () -> {
                        try {
                            // Nothing is done if the player left, or is already in another level,
                            // by the time the chunks loaded. The finally block still releases the
                            // ticket.
                            if (player.hasDisconnected() || player.level() != damaged) {
                                return;
                            }
                            if (failure != null) {
                                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.ce5599ec34"), failure);
                            }
                            // A load that completed normally can still carry a failed ChunkResult,
                            // and that is treated as an error too.
                            if (loaded instanceof ChunkResult<?> result && result.isSuccess() == false) {
                                throw new IllegalStateException(result.getError());
                            }
                            // The server-spawn search is used only when the current manager is the
                            // bootstrap and it follows the server spawn.
                            boolean nativeSpawn = WorldManagers.current().orElse(null) instanceof WorldManagerBootstrap manager
                                    && manager.followsServerSpawn();
                            SafePositionSearch.Position position = safePosition(
                                    safe, player, nativeSpawn)
                                    .orElseThrow(() -> new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.7920e19b38")));
                            // The teleport runs inside PlayerTransferHooks.managed for this
                            // player, and the boolean it returns decides success.
                            boolean moved = PlayerTransferHooks.managed(player.getUUID(), () ->
                                player.teleportTo(target, position.x(), position.y(), position.z(),
                                    Set.of(), position.yaw(), position.pitch(), true));
                            if (!moved) {
                                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.7711cf40d7"));
                            }
                            // Velocity and fall distance are cleared so the player does not arrive
                            // carrying motion or accumulated fall distance from the damaged level.
                            player.setDeltaMovement(Vec3.ZERO);
                            player.fallDistance = 0.0D;
                            player.sendSystemMessage(ChatMessages.playerMessage(
                                    "messages.minecraft_world_runtime_adapter.cd9f8b9d85",
                                    reason).withStyle(ChatFormatting.RED));
                            LOG.warn(Messages.english("messages.minecraft_world_runtime_adapter.86df84ca8a"),
                                    player.getGameProfile().name(), damaged.dimension().identifier(),
                                    target.dimension().identifier());
                        } catch (Exception teleportError) {
                            evacuationFailed(player, teleportError);
                        } finally {
                            // Decrements the shared count and drops the entry when it reaches
                            // zero. A null result means no other evacuation still uses these
                            // chunks, so the ticket is removed from the level.
                            if (evacuationTickets.computeIfPresent(ticket, (key, count) ->
                                    count == 1 ? null : count - 1) == null) {
                            target.getChunkSource().removeTicketWithRadius(
                                    EVACUATION_TICKET, center, radius);
                            }
                        }
                    }));
        } catch (Exception error) {
            // Failures before the chunk request, such as a missing safe location or an unusable
            // safe world, also disconnect the player.
            evacuationFailed(player, error);
        }
    }

    /**
     * Disconnecting is the fallback when a player cannot be moved out of the damaged level. The
     * error is logged with the player's name first.
     */
    private static void evacuationFailed(ServerPlayer player, Exception error) {
        LOG.error(Messages.english("messages.minecraft_world_runtime_adapter.9127f41f96"),
            player.getGameProfile().name(), error);
        player.connection.disconnect(ChatMessages.playerMessage(
            "messages.minecraft_world_runtime_adapter.0773527327"));
    }

    /**
     * Validates that the given world is the configured safe destination. The manager must be ready
     * and not stopped, with a safe location for this id and no SAFE_ or PRIMARY_SAVE validation
     * issue. The world must be a managed, non-quarantined, pinned overworld in the primary_world
     * group, and currently loaded.
     */
    public WorldCatalogEntry safeWorld(int worldId) {
        ManagerSnapshot snapshot = snapshots.get();
        if (!ready || snapshot.catalog() == null || snapshot.status() == ManagerStatus.STOPPED
                || snapshot.safeLocation() == null
                || snapshot.safeLocation().worldId() != worldId) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.fd849310d3"));
        }
        if (snapshot.validation().issues().stream()
                .anyMatch(issue -> issue.code().startsWith("SAFE_") || issue.code().equals("PRIMARY_SAVE"))) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.700df9bad8"));
        }
        WorldCatalogEntry world = configured(worldId);
        if (world == null || !"managed".equals(world.management()) || world.quarantined()
                || !"pinned".equals(world.loadPolicy().mode())
                || !world.worldGroups().contains("primary_world")
                || !dimension(world).equals(Level.OVERWORLD) || server.getLevel(dimension(world)) == null) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.8ff0715eb9"));
        }
        return world;
    }

    /**
     * A catalog lookup that tolerates missing state: it returns null before bind, when there is no
     * catalog, or for an unknown id.
     */
    private WorldCatalogEntry configured(int worldId) {
        ManagerSnapshot snapshot = snapshots == null ? null : snapshots.get();
        return snapshot == null || snapshot.catalog() == null ? null :
                snapshot.catalog().find(worldId).orElse(null);
    }

    /**
     * Compares the active definition with the catalog. A requested configured_worldgen map must
     * match the definition's detected facts by fingerprint. The catalog's source_dimension_key
     * must equal the definition's. With no active definition, the first check fails whenever
     * configured_worldgen is set, and the second passes only when no source key is expected.
     */
    private void requireUnchangedSource(WorldCatalogEntry world, ResourceKey<Level> key) {
        RuntimeWorldDefinitions.Definition definition = RuntimeWorldDefinitions.active(server, key);
        Object expected = world.worldgen().properties().get("source_dimension_key");
        String actual = definition == null ? null : definition.sourceDimensionKey();
        if (world.worldgen().properties().get("configured_worldgen") instanceof Map<?, ?> requested
                && (definition == null || !Objects.equals(WorldgenApproval.fingerprint(requested),
                WorldgenApproval.fingerprint(RuntimeWorldDefinitions.facts(
                definition, List.of()).detected())))) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.c19b874dff"));
        }
        if (!java.util.Objects.equals(expected, actual)) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.aa1b99d806"));
        }
    }

    /**
     * The static startup hooks reach this instance through BOUND. Until bind runs they return
     * vanilla's stems unchanged.
     */
    public void bind(MinecraftServer server, Supplier<ManagerSnapshot> snapshots) {
        this.server = server;
        this.snapshots = snapshots;
        BOUND.put(server, this);
    }

    /**
     * Marks the adapter ready, publishes difficulties, then adopts every managed level vanilla
     * already created. Each gets a remembered handle, its border settings, and a runtime
     * definition when none was installed at startup.
     */
    public void started() {
        ready = true;
        worldRulesPublished();
        LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.cb7bc6267d"));
        for (var level : server.getAllLevels()) {
            logLevel(level, "ALREADY_REGISTERED/ADOPT_OR_OBSERVE", "VANILLA_STARTUP");
            WorldCatalogEntry world = snapshots.get().catalog() == null ? null : snapshots.get().catalog()
                    .entries().stream().filter(item -> item.dimensionKey().equals(level.dimension()
                    .identifier().toString()) && "managed".equals(item.management())).findFirst().orElse(null);
            if (world != null) {
                remember(world.id(), level);
                try {
                    applyWorldSettings(world, level);
                } catch (Exception failure) {
                    // A settings failure quarantines that world instead of stopping the rest of
                    // the adoption loop.
                    quarantine(world, "WORLD_SETTINGS", failure);
                }
                // Levels built from a vanilla stem have no installed definition, so one is built
                // from the live dimension type and generator. Later source checks and inspections
                // then have something to compare against.
                if (RuntimeWorldDefinitions.active(server, level.dimension()) == null) {
                    RuntimeWorldDefinitions.install(server, level.dimension(),
                            RuntimeWorldDefinitions.registryInspection(server, world, new net.minecraft.world.level.dimension.LevelStem(
                                    level.dimensionTypeRegistration(), level.getChunkSource().getGenerator()))
                                    .definition());
                }
            }
        }
        LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.8bdcdf9cdd"));
    }

    /**
     * Logs each registered level as planned for saving, then clears ready so onServer rejects new
     * work, and unbinds the server from the static hooks.
     */
    public void stopping() {
        LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.3da3cf2a29"));
        int registered = 0;
        for (var level : server.getAllLevels()) {
            registered++;
            logLevel(level, "SAVE_PLANNED", "MINECRAFT_SHUTDOWN");
        }
        LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.e9b8d7fe3b"), registered);
        ready = false;
        if (server != null) {
            BOUND.remove(server);
        }
    }

    /**
     * Drops the per-server definition and preset caches and all per-world state. After this, no
     * quarantine, closure failure or ticket count remains.
     */
    public void stopped() {
        if (server != null) {
            RuntimeWorldDefinitions.clear(server);
        }
        if (server != null) {
            RuntimeWorldPresets.clear(server);
        }
        handles.clear();
        draining.clear();
        failedClosures.clear();
        faultyWorlds.clear();
        evacuationTickets.clear();
    }

    @Override
    public boolean supported() {
        return ready;
    }

    @Override
    public boolean supportsUnload() {
        return true;
    }

    /**
     * Only a managed world that is not pinned, not the overworld, and has not failed to close may
     * unload. The returned text explains the first rule that failed.
     */
    @Override
    public Optional<String> unloadBlocker(int worldId) {
        WorldCatalogEntry world = configured(worldId);
        if (world == null || !"managed".equals(world.management())) {
            return Optional.of(Messages.english("messages.minecraft_world_runtime_adapter.a83aa1129a"));
        }
        if ("pinned".equals(world.loadPolicy().mode())
                || world.dimensionKey().equals("minecraft:overworld")) {
            return Optional.of(Messages.english("messages.minecraft_world_runtime_adapter.ca002b888c"));
        }
        if (failedClosures.contains(worldId)) {
            return Optional.of(Messages.english("messages.minecraft_world_runtime_adapter.cce6219c43"));
        }
        return Optional.empty();
    }

    /**
     * Uses the world's load-policy idle timeout, or the caller's fallback when the world or its
     * timeout is missing.
     */
    @Override
    public Duration idleTimeout(int worldId, Duration fallback) {
        WorldCatalogEntry world = configured(worldId);
        return world == null || world.loadPolicy().idleTimeout() == null ? fallback
                : world.loadPolicy().idleTimeout();
    }

    @Override
    public String unsupportedReason() {
        return Messages.english("messages.minecraft_world_runtime_adapter.62512720c7");
    }

    /**
     * A remembered handle counts on any thread. The live level lookup is tried only on the server
     * thread, so other threads see only worlds with handles.
     */
    @Override
    public boolean isRegistered(int worldId) {
        return handles.containsKey(worldId) || server != null && server.isSameThread()
                && level(worldId) != null;
    }

    @Override
    public void alreadyRegistered(int worldId, String trigger) {
        // Only logs the level's state; nothing is loaded or remembered here.
        net.minecraft.server.level.ServerLevel level = level(worldId);
        if (level != null) {
            logLevel(level, "ALREADY_REGISTERED/no_duplicate_LOAD", trigger);
        }
    }

    /**
     * Queued onto the server, and skipped if the adapter stopped being ready before the task ran.
     * It logs each registered level, each catalog world without a loaded level, and heap usage.
     */
    public void startupSummary() {
        MinecraftServerTasks.enqueue(server, () -> {
            if (!ready) {
                return;
            }
            ManagerSnapshot snapshot = snapshots.get();
            int registered = 0;
            for (var level : server.getAllLevels()) {
                registered++;
                logLevel(level, "REGISTERED", "STARTUP_SUMMARY");
            }
            if (snapshot.catalog() != null) {
                for (WorldCatalogEntry world : snapshot.catalog().entries()) {
                    if (server.getLevel(dimension(world)) == null) {
                        LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.c62c3be662"),
                                world.id(), world.displayName(), world.dimensionKey(),
                                world.loadPolicy().mode(), world.worldgen().properties()
                                        .get("metadata_status"));
                    }
                }
            }
            Runtime jvm = Runtime.getRuntime();
            // Byte counts become MiB by dividing by 1,048,576 (1024 × 1024). For example,
            // 536,870,912 bytes used is logged as 512.
            LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.66a31ba5bc"),
                    registered, snapshot.discovered().size(),
                    (jvm.totalMemory() - jvm.freeMemory()) / 1_048_576,
                    jvm.maxMemory() / 1_048_576);
        });
    }

    /**
     * Matches the level to the first catalog entry with its dimension key, whatever that entry's
     * management. Unmatched levels are logged as unconfigured, provider/vanilla and not taken
     * over.
     */
    private void logLevel(net.minecraft.server.level.ServerLevel level, String state, String trigger) {
        ManagerSnapshot snapshot = snapshots.get();
        WorldCatalogEntry world = snapshot.catalog() == null ? null : snapshot.catalog().entries().stream()
                .filter(item -> item.dimensionKey().equals(level.dimension().identifier().toString()))
                .findFirst().orElse(null);
        LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.2194653ff8"), state,
                world == null ? level.dimension().identifier() :
                        world.displayName(), world == null ? "unconfigured" : world.id(),
                level.dimension().identifier(),
                world == null ? "provider/vanilla" : world.loadPolicy().mode(), world != null
                        && "managed".equals(world.management()) ? "MANAGED" : "OBSERVED_NOT_TAKEN_OVER",
                trigger, level.players().size(), level.getChunkSource().getLoadedChunksCount());
    }

    /**
     * The inspection source depends on state. A loaded level with an installed definition reports
     * that definition's facts plus cached candidates. A loaded level without one is inspected from
     * its live generator. An unloaded world is inspected from its verified save folder. Errors
     * complete the future with an unavailable result instead of failing it.
     */
    @Override
    public CompletionStage<WorldgenInspection> inspectWorldgen(int worldId) {
        CompletableFuture<WorldgenInspection> result = new CompletableFuture<>();
        Runnable inspect = () -> {
            try {
                WorldCatalogEntry world = configured(worldId);
                if (world == null || !"managed".equals(world.management())) {
                    throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.3fb55c9bd9"));
                }
                net.minecraft.server.level.ServerLevel level = server.getLevel(dimension(world));
                if (level != null) {
                    RuntimeWorldDefinitions.Definition active = RuntimeWorldDefinitions.active(server, dimension(world));
                    if (active != null) {
                        result.complete(RuntimeWorldDefinitions.facts(active, cachedCandidates(world)));
                    } else {
                        result.complete(RuntimeWorldDefinitions.registryInspection(
                                server, world, new net.minecraft.world.level.dimension.LevelStem(
                                        level.dimensionTypeRegistration(), level.getChunkSource().getGenerator()))
                                .facts());
                    }
                } else {
                    verifyStorage(world, dimension(world));
                    result.complete(RuntimeWorldDefinitions.inspect(
                            server, snapshots.get().activeSaveDirectory().resolve(world.directory()),
                            world).facts());
                }
            } catch (Exception failure) {
                result.complete(WorldgenInspection.unavailable(failure.getMessage()));
            }
        };
        // Checked before the task runs, because the task dereferences server. Unlike onServer,
        // this path does not require ready.
        if (server == null) {
            return CompletableFuture.completedFuture(
                    WorldgenInspection.unavailable(Messages.english("messages.minecraft_world_runtime_adapter.2e507aed20")));
        }
        // Runs inline on the server thread; otherwise it is queued, and the returned future
        // completes when the task runs.
        if (server.isSameThread()) {
            inspect.run();
        } else {
            MinecraftServerTasks.enqueue(server, inspect);
        }
        return result;
    }

    /** Reads the source candidates cached in the world's worldgen properties. */
    private static List<WorldgenInspection.Candidate> cachedCandidates(WorldCatalogEntry world) {
        Object value = world.worldgen().properties().get("source_candidates");
        if (!(value instanceof List<?> listValue)) {
            return List.of();
        }
        // Non-map items are skipped. A missing key or description becomes the text "null" through
        // String.valueOf.
        return listValue.stream().filter(item -> item instanceof Map<?, ?>).map(item -> {
            Map<?, ?> map = (Map<?, ?>) item;
            return new WorldgenInspection.Candidate(String.valueOf(map.get("key")),
                    String.valueOf(map.get("description")));
        }).toList();
    }

    /**
     * Blocks entry for quarantined worlds, for worlds that failed to close, and for remembered
     * worlds whose catalog worldgen no longer matches the active definition.
     */
    @Override
    public Optional<String> entryBlocker(int worldId) {
        if (faultyWorlds.containsKey(worldId)) {
            return Optional.of(Messages.english("messages.minecraft_world_runtime_adapter.b9c60cd946",
                    faultyWorlds.get(worldId)));
        }
        if (failedClosures.contains(worldId)) {
            return Optional.of(Messages.english("messages.minecraft_world_runtime_adapter.cce6219c43"));
        }
        WorldCatalogEntry world = configured(worldId);
        if (world != null && handles.containsKey(worldId)) {
            try {
                requireUnchangedSource(world, dimension(world));
            } catch (IllegalStateException changed) {
                return Optional.of(Messages.english("messages.minecraft_world_runtime_adapter.560cb8c3c5", changed.getMessage()));
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> loadBlocker(int worldId) {
        // Only quarantine blocks here. The remaining load rules are enforced by allowedWorld when
        // load runs.
        return Optional.ofNullable(faultyWorlds.get(worldId))
                .map(reason -> Messages.english("messages.minecraft_world_runtime_adapter.b9c60cd946", reason));
    }

    @Override
    public List<String> generators() {
        // Every chunk generator type key in the built-in registry, as sorted strings.
        return BuiltInRegistries.CHUNK_GENERATOR.keySet().stream().map(Object::toString).sorted().toList();
    }

    @Override
    public CompletionStage<Map<String, Object>> generatorTemplateRegistrySnapshot() {
        // Before ready the answer is available=false, and nothing is queued on the server.
        if (!ready) {
            return CompletableFuture.completedFuture(Map.of("available", false));
        }
        return onServer(() -> RuntimeTemplateSchema.snapshot(server));
    }

    @Override
    public List<String> dimensionTypes() {
        if (server == null) {
            return List.of();
        }
        // Read from the server's registry access rather than the built-in registries, and sorted
        // by id.
        return server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE).listElementIds()
                .map(key -> key.identifier().toString()).sorted().toList();
    }

    /** Suggests world preset generators and registered noise settings. */
    @Override
    public List<String> generatorPresets() {
        if (server == null) {
            return List.of();
        }
        // The TreeSet merges preset generator names with noise settings ids, sorting them and
        // dropping duplicates.
        TreeSet<String> names = new TreeSet<>(worldPresetGenerators(null).keySet());
        server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS).listElementIds()
                .forEach(key -> names.add(key.identifier().toString()));
        return List.copyOf(names);
    }

    @Override
    public Map<String, String> worldPresetGenerators(String dimensionType) {
        return server == null ? Map.of() : RuntimeWorldPresets.generators(server, dimensionType);
    }

    @Override
    public CompletionStage<PreparedWorldCreation> prepareCreation(WorldCreationRequest request) {
        return onServer(() -> RuntimeWorldDefinitions.prepareCreation(server, request, parameterSchemas));
    }

    @Override
    public List<GeneratorParameterDescriptor> generatorParameters(String generator) {
        return parameterSchemas.parameters(generator);
    }

    @Override
    public void registerGeneratorParameters(String generator,
            List<GeneratorParameterDescriptor> parameters) {
        parameterSchemas.register(generator, parameters);
    }

    /**
     * Builds sorted values for one parameter: the declared choices, true and false for booleans,
     * none for the structures key, and every key of the named registry. The registry is looked up
     * among the built-in registries first, then in the server's registries. An unknown generator
     * or parameter gives an empty list.
     */
    @Override
    public List<String> generatorParameterValues(String generator, String parameter) {
        GeneratorParameterDescriptor descriptor =
                parameterSchemas.parameters(generator).stream()
                        .filter(item -> item.key().equals(parameter)).findFirst().orElse(null);
        if (descriptor == null) {
            return List.of();
        }
        TreeSet<String> values = new TreeSet<>(descriptor.choices());
        if (descriptor.valueType() == GeneratorParameterDescriptor.ValueType.BOOLEAN) {
            values.addAll(List.of("true", "false"));
        }
        if (descriptor.key().equals("structures")) {
            values.add("none");
        }
        if (descriptor.registry() != null && server != null) {
            Identifier id = Identifier.parse(descriptor.registry());
            // A built-in registry contributes all of its keys. Otherwise the id is looked up in
            // the server's registries, and a missing registry adds nothing.
            Registry<?> builtin = BuiltInRegistries.REGISTRY.getValue(id);
            if (builtin != null) {
                builtin.keySet().forEach(key -> values.add(key.toString()));
            } else {
                server.registryAccess().lookup(ResourceKey.createRegistryKey(id)).ifPresent(registry ->
                        registry.listElementIds().forEach(key -> values.add(key.identifier().toString())));
            }
        }
        return List.copyOf(values);
    }

    /**
     * Runs on the server thread after the world is checked as managed and its storage verified.
     */
    @Override
    public CompletionStage<WorldgenInspection> configureGenerator(int worldId, String generator, String settings) {
        return onServer(() -> {
            WorldCatalogEntry world = configured(worldId);
            if (world == null || !"managed".equals(world.management())) {
                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.4f2c68ebb7"));
            }
            verifyStorage(world, dimension(world));
            RuntimeWorldDefinitions.Definition active = RuntimeWorldDefinitions.active(server, dimension(world));
            net.minecraft.server.level.ServerLevel level = level(worldId);
            // A loaded world with no installed definition gets one derived from its live level, so
            // configure has a baseline. An unloaded world with none passes null.
            if (active == null && level != null) {
                active = RuntimeWorldDefinitions.registryInspection(server, world,
                        new net.minecraft.world.level.dimension.LevelStem(
                                level.dimensionTypeRegistration(), level.getChunkSource().getGenerator()))
                        .definition();
            }
            return RuntimeWorldDefinitions.configure(server, world,
                    snapshots.get().activeSaveDirectory().resolve(world.directory()), active, generator, settings).facts();
        });
    }

    @Override
    public boolean supportsIndividualSpawnFlag(String parameter) {
        return VanillaSpawnMobs.parameter(parameter);
    }

    @Override
    public CompletionStage<TemplateApplicationPreparation>
            prepareTemplateApplication(int worldId,
            TemplateApplicationSpec spec) {
        // Managed-only and storage-verified on the server thread before the definitions helper
        // prepares the template against the world's folder.
        return onServer(() -> {
            WorldCatalogEntry world = configured(worldId);
            if (world == null || !"managed".equals(world.management())) {
                throw new IllegalStateException(Messages.english("template_apply.managed_only"));
            }
            verifyStorage(world, dimension(world));
            return RuntimeWorldDefinitions.prepareTemplateApplication(server,
                    snapshots.get().activeSaveDirectory().resolve(world.directory()), world, spec, parameterSchemas);
        });
    }

    @Override
    public CompletionStage<WorldgenInspection> prepareEdit(int worldId, String parameter, String value) {
        // Same guards as template preparation; the single parameter edit is resolved against the
        // world's folder and the registered parameter schemas.
        return onServer(() -> {
            WorldCatalogEntry world = configured(worldId);
            if (world == null || !"managed".equals(world.management())) {
                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.cff49494b1"));
            }
            verifyStorage(world, dimension(world));
            return RuntimeWorldDefinitions.edit(server, world,
                    snapshots.get().activeSaveDirectory().resolve(world.directory()),
                    parameter, value, parameterSchemas);
        });
    }
    @Override
    public CompletionStage<WorldRuntimeHandle> load(int worldId) {
        // Long.MAX_VALUE means no deadline: System.nanoTime() can never be greater, so
        // checkDeadline never fires.
        return load(worldId, Long.MAX_VALUE);
    }

    @Override
    public CompletionStage<WorldRuntimeHandle> load(int worldId, long deadlineNanos) {
        // API is the trigger label when the caller gives none.
        return load(worldId, deadlineNanos, "API");
    }

    /**
     * On the server thread it checks the deadline and load rules, and returns an existing level if
     * one is registered. Otherwise it resolves and installs a definition and constructs the
     * ServerLevel. It then re-reads the catalog to confirm nothing relevant changed, applies the
     * border, registers the level and fires the load event. Any failure from install onward undoes
     * whatever steps had happened.
     */
    @Override
    public CompletionStage<WorldRuntimeHandle> load(int worldId, long deadlineNanos, String trigger) {
        // The start time is taken before queuing, so logged durations include the wait for the
        // server thread.
        long began = System.nanoTime();
        return this.<WorldRuntimeHandle>onServer(() -> {
            checkDeadline(deadlineNanos);
            WorldCatalogEntry world = allowedWorld(worldId);
            LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.69c794bb89"),
                    world.displayName(), worldId, world.dimensionKey(), world.loadPolicy().mode(), trigger);
            ResourceKey<Level> key = dimension(world);
            net.minecraft.server.level.ServerLevel existing = server.getLevel(key);
            // An already registered level is returned as it is, after the same source check, so no
            // second level is built for the key.
            if (existing != null) {
                requireUnchangedSource(world, key);
                logLevel(existing, "ALREADY_REGISTERED/no_duplicate_LOAD", trigger);
                return remember(worldId, existing);
            }
            // The folder must exist inside the save and match where server storage places this
            // dimension before anything is resolved or built.
            verifyStorage(world, key);
            RuntimeWorldDefinitions.Definition definition;
            try {
                definition = RuntimeWorldDefinitions.resolve(
                        server, snapshots.get().activeSaveDirectory().resolve(world.directory()), world);
            } catch (Exception failure) {
                // A definition that cannot be resolved quarantines the world, and the original
                // error still fails the load.
                quarantine(world, "DEFINITION", failure);
                throw failure;
            }
            LevelStem stem = definition.stem();
            // A fallback definition for a world whose worldgen was not accepted only logs a
            // warning; loading continues with it.
            if (definition.fallback() && !world.worldgen().accepted()) {
                LOG.warn(Messages.english("messages.minecraft_world_runtime_adapter.f6b8941d71"),
                        world.displayName(), stem.type().unwrapKey().orElseThrow().identifier());
            }
            checkDeadline(deadlineNanos);
            MinecraftServerAccess access = (MinecraftServerAccess) server;
            // created and eventAttempted record how far construction got, so the catch block
            // undoes only the steps that actually happened.
            net.minecraft.server.level.ServerLevel created = null;
            boolean eventAttempted = false;
            try {
                RuntimeWorldDefinitions.install(server, key, definition);
                created = new net.minecraft.server.level.ServerLevel(server, access.hazam$executor(),
                        access.hazam$storage(),
                        new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData()),
                        key, stem, stem.generator() instanceof DebugLevelSource, BiomeManager.obfuscateSeed(
                        definition.settings().options().seed()), List.of(), false);
                checkDeadline(deadlineNanos);
                // The catalog is read again after construction. If the dimension key, directory,
                // dimension type or either worldgen property changed since resolving, the new
                // level is discarded.
                WorldCatalogEntry latest = allowedWorld(worldId);
                if (!latest.dimensionKey().equals(world.dimensionKey())
                        || !latest.directory().equals(world.directory())
                        || !java.util.Objects.equals(latest.dimensionType(), world.dimensionType())
                        || !java.util.Objects.equals(latest.worldgen().properties().get("configured_worldgen"),
                        world.worldgen().properties().get("configured_worldgen"))
                        || !java.util.Objects.equals(latest.worldgen().properties().get("source_dimension_key"),
                        world.worldgen().properties().get("source_dimension_key"))) {
                    throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.1b307d8b33"));
                }
                created.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
                applyWorldSettings(latest, created);
                server.getPlayerList().addWorldborderListener(created);
                // The level enters the server's level map only after every check has passed, so
                // failures before this point never expose it there.
                access.hazam$levels().put(key, created);
                // Set before the event fires, so a throwing listener still gets the matching
                // unload event during cleanup.
                eventAttempted = true;
                ServerLevelEvents.LOAD.invoker().onLevelLoad(server, created);
                checkDeadline(deadlineNanos);
                Handle result = remember(worldId, created);
                // Admins are notified when the loaded world's worldgen still requires approval.
                if (latest.worldgen().requiresApproval()) RuntimeAdminNotifications.announce(server, latest);
                LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.08330eb5da"),
                        worldId, world.displayName(), key.identifier(),
                        stem.type().unwrapKey().orElseThrow().identifier(),
                        stem.generator().getClass().getSimpleName(), (System.nanoTime() - began) / 1_000_000,
                        trigger, definition.source(), created.players().size(),
                        created.getChunkSource().getLoadedChunksCount());
                LOG.debug(Messages.english("messages.minecraft_world_runtime_adapter.20a8083c14"), worldId);
                return result;
            } catch (Throwable failure) {
                // Errors and deadline timeouts leave the world unquarantined, so a later load is
                // not blocked by faultyWorlds. Other failures mark the world faulty.
                if (!(failure instanceof Error) && !(failure instanceof TimeoutException)) {
                    quarantine(world, "CONSTRUCTION", failure);
                }
                if (created != null) {
                    // The two-argument remove takes out only this exact level, leaving any other
                    // value for the key in place.
                    access.hazam$levels().remove(key, created);
                    if (eventAttempted) {
                        try {
                            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, created);
                        } catch (Throwable cleanup) {
                            // Cleanup errors are attached as suppressed, so the original failure
                            // is the one rethrown.
                            failure.addSuppressed(cleanup);
                        }
                    }
                    try {
                        created.close();
                    } catch (Throwable cleanup) {
                        failure.addSuppressed(cleanup);
                    }
                }
                // The installed definition is discarded on every failure path, including failures
                // before the level existed.
                RuntimeWorldDefinitions.discard(server, key);
                LOG.warn(Messages.english("messages.minecraft_world_runtime_adapter.8e0ad9b9e6"),
                        worldId, key.identifier(), failure.toString());
                throw failure;
            }
        }).whenComplete((handle, failure) -> {
            // Walks to the innermost cause so wrapped failures are classified by their root, as
            // TIMED_OUT, UNAVAILABLE or FAILED, with the elapsed milliseconds.
            if (failure != null) {
                Throwable cause = failure;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                LOG.warn(Messages.english("messages.minecraft_world_runtime_adapter.6dbcebf2f2"),
                        worldId, cause instanceof TimeoutException ? "TIMED_OUT" :
                        cause instanceof WorldgenUnavailableException ? "UNAVAILABLE" : "FAILED",
                        (System.nanoTime() - began) / 1_000_000, trigger, cause.getMessage());
            }
        });
    }

    @Override
    public CompletionStage<Void> save(WorldRuntimeHandle handle) {
        long began = System.nanoTime();
        return onServer(() -> {
            // Refuses handles from another adapter and handles whose level is no longer the one
            // registered for its dimension, so a stale handle cannot save a closed level.
            if (!(handle instanceof Handle minecraft)
                    || server.getLevel(minecraft.level().dimension()) != minecraft.level()) {
                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.bd6974ebab"));
            }
            minecraft.level().save(null, true, false);
            LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.385b670af0"),
                    handle.worldId(), (System.nanoTime() - began) / 1_000_000,
                    minecraft.level().players().size(),
                    minecraft.level().getChunkSource().getLoadedChunksCount());
            return null;
        });
    }

    /**
     * The border helper runs even when the catalog has no border, and it is capped by the server's
     * absolute max world size. Only a configured border is logged.
     */
    private void applyWorldSettings(WorldCatalogEntry world, net.minecraft.server.level.ServerLevel level) {
        RuntimeWorldSettings.apply(level.getWorldBorder(), world.worldBorder(), server.getAbsoluteMaxWorldSize());
        if (world.worldBorder() != null) {
            LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.8e16eebf31"),
                    world.displayName(), world.id(), world.worldBorder().centerX(),
                    world.worldBorder().centerZ(), world.worldBorder().size());
        }
    }

    @Override
    public CompletionStage<Void> unload(WorldRuntimeHandle handle) {
        long began = System.nanoTime();
        // Marks the world as draining, checks it can unload, and fires the unload event. It checks
        // again, since listeners ran in between, then closes the level, and only after a
        // successful close removes it from the server, the handle map and the definitions.
        return onServer(() -> {
            if (!(handle instanceof Handle minecraft)) {
                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.b48658596d"));
            }
            draining.add(handle.worldId());
            try {
                requireUnloadable(minecraft);
                var level = minecraft.level();
                int chunks = level.getChunkSource().getLoadedChunksCount();
                LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.f19c01c689"),
                        handle.worldId(), configured(handle.worldId()).displayName(),
                        level.dimension().identifier(), level.players().size(), chunks);
                ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
                requireUnloadable(minecraft);
                try {
                    level.close();
                } catch (Throwable failure) {
                    // A failed close leaves the level registered and marks the world, which then
                    // blocks entry, load and unload until stopped.
                    failedClosures.add(handle.worldId());
                    throw failure;
                }
                ((MinecraftServerAccess) server).hazam$levels()
                        .remove(level.dimension(), level);
                // The two-argument remove drops the handle only if it is still this one.
                handles.remove(handle.worldId(), minecraft);
                RuntimeWorldDefinitions.discard(server, level.dimension());
                LOG.info(Messages.english("messages.minecraft_world_runtime_adapter.7ebb7af2e3"),
                        handle.worldId(), level.dimension().identifier(),
                        (System.nanoTime() - began) / 1_000_000, chunks);
                return null;
            } finally {
                // The draining mark is cleared whether the unload succeeded or failed.
                draining.remove(handle.worldId());
            }
        });
    }

    /**
     * The world must pass unloadBlocker, the handle must still wrap the registered level, the
     * level must hold no players, and its tickets must not keep the dimension active.
     */
    private void requireUnloadable(Handle handle) {
        Optional<String> blocker = unloadBlocker(handle.worldId());
        if (blocker.isPresent()) {
            throw new IllegalStateException(blocker.get());
        }
        var level = handle.level();
        if (server.getLevel(level.dimension()) != level) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.b829ce1b9d"));
        }
        if (!level.players().isEmpty()) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.0240cd0a67"));
        }
        TicketStorage tickets = ((ServerChunkCacheAccess) level.getChunkSource()).hazam$tickets();
        if (tickets.shouldKeepDimensionActive()) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.4cb14153e8"));
        }
    }

    @Override
    public Optional<WorldRuntimeHandle> loadedHandle(int worldId) {
        // On other threads only remembered handles are visible. On the server thread the live
        // level is checked and remembered, which also adopts managed levels registered elsewhere.
        if (server == null || !server.isSameThread()) {
            return Optional.ofNullable(handles.get(worldId));
        }
        WorldCatalogEntry world = configured(worldId);
        if (world == null || !"managed".equals(world.management())) {
            return Optional.empty();
        }
        net.minecraft.server.level.ServerLevel level = server.getLevel(dimension(world));
        return level == null ? Optional.empty() : Optional.of(remember(worldId, level));
    }

    /**
     * Returns a status line giving the definition's source, dimension type and generator class. A
     * note is added when the running level no longer matches the catalog. Failures become a
     * message instead of being thrown.
     */
    @Override
    public String describe(int worldId) {
        if (!ready) {
            return unsupportedReason();
        }
        try {
            WorldCatalogEntry world = configured(worldId);
            if (world == null) {
                throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.267a73e407", worldId));
            }
            if (!"managed".equals(world.management())) {
                return Messages.english("messages.minecraft_world_runtime_adapter.a74b38ea50");
            }
            verifyStorage(world, dimension(world));
            RuntimeWorldDefinitions.Definition active = RuntimeWorldDefinitions.active(server, dimension(world));
            // Prefers the definition installed for a running level. Otherwise one is resolved from
            // the world's folder; this method does not install it.
            RuntimeWorldDefinitions.Definition definition = active != null ? active
                    : RuntimeWorldDefinitions.resolve(server,
                            snapshots.get().activeSaveDirectory().resolve(world.directory()), world);
            LevelStem stem = definition.stem();
            String pending = "";
            if (server.getLevel(dimension(world)) != null) {
                try {
                    requireUnchangedSource(world, dimension(world));
                } catch (IllegalStateException changed) {
                    pending = Messages.english("messages.minecraft_world_runtime_adapter.8530981ff9", changed.getMessage());
                }
            }
            return Messages.english("messages.minecraft_world_runtime_adapter.8eb11c9be8",
                    definition.source(),
                    stem.type().unwrapKey().orElseThrow().identifier(),
                    stem.generator().getClass().getSimpleName(), pending);
        } catch (Exception exception) {
            return Messages.english("messages.minecraft_world_runtime_adapter.b90d3c3d44", exception.getMessage());
        }
    }

    /**
     * Keeps the existing handle when it wraps the same level object, so repeated calls return the
     * same instance. A different level for the id replaces the handle.
     */
    private Handle remember(int worldId, net.minecraft.server.level.ServerLevel level) {
        return handles.compute(worldId, (ignored, previous) ->
                previous != null && previous.level() == level ? previous : new Handle(worldId, level));
    }

    private static ResourceKey<Level> dimension(WorldCatalogEntry world) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(world.dimensionKey()));
    }

    private void verifyStorage(WorldCatalogEntry world, ResourceKey<Level> key) throws Exception {
        // toRealPath resolves symlinks in the save root and throws if the folder is missing, so
        // every later comparison starts from the real root.
        Path root = snapshots.get().activeSaveDirectory().toRealPath();
        Path expected = root.resolve(world.directory()).normalize();
        Path actual = ((MinecraftServerAccess) server).hazam$storage()
                .getDimensionPath(key).toAbsolutePath().normalize();
        // The catalog folder must normalize to a path inside the root, equal the path server
        // storage uses for this dimension, and be a directory. For example, directory '../other'
        // normalizes outside the root and is rejected.
        if (!expected.startsWith(root) || !expected.equals(actual) || !Files.isDirectory(expected)) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.704e92b1bd", world.directory()));
        }
        // The second check resolves symlinks inside the world folder, so a link pointing outside
        // the save is also rejected.
        if (!expected.toRealPath().startsWith(root)) {
            throw new IllegalStateException(Messages.english("messages.minecraft_world_runtime_adapter.1cec92c772"));
        }
    }

    /**
     * Deadlines are absolute System.nanoTime() values. For example, a deadline of call time plus
     * 5,000,000,000 fails any check made more than 5 s later.
     */
    private static void checkDeadline(long deadlineNanos) throws TimeoutException {
        if (System.nanoTime() > deadlineNanos) {
            throw new TimeoutException(Messages.english("messages.minecraft_world_runtime_adapter.b778e5bdd1"));
        }
    }

    /**
     * Fails immediately when not ready. Otherwise it queues the action and completes the future
     * with its result or with any Throwable it throws.
     */
    private <T> CompletableFuture<T> onServer(ServerAction<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        if (!ready) {
            return CompletableFuture.failedFuture(new IllegalStateException(unsupportedReason()));
        }
        MinecraftServerTasks.enqueue(server, () -> {
            try {
                // Checked again on the server thread, because the adapter may have stopped while
                // the task waited in the queue.
                if (!ready) {
                    throw new IllegalStateException(unsupportedReason());
                }
                result.complete(action.run());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    @Override
    public String playerDimension(UUID playerId) {
        // Live lookup on the server thread; elsewhere the snapshot from the last playerCounts is
        // used. Unknown or offline players give null.
        if (playerId == null) {
            return null;
        }
        if (server != null && server.isSameThread()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            return player == null ? null : player.level().dimension().identifier().toString();
        }
        return playerDimensionSnapshot.get(playerId);
    }

    @Override
    public Set<UUID> worldPlayers(int worldId) {
        // Live player set on the server thread. Elsewhere it comes from the last snapshot, empty
        // for worlds that were not loaded then.
        if (server != null && server.isSameThread()) {
            net.minecraft.server.level.ServerLevel level = level(worldId);
            return level == null ? Set.of() : level.players().stream()
                    .map(ServerPlayer::getUUID)
                    .collect(java.util.stream.Collectors.toUnmodifiableSet());
        }
        return playerSnapshot.getOrDefault(worldId, Set.of());
    }

    @Override
    public boolean playerLimitBypass(UUID playerId) {
        // On the server thread this checks op status and refreshes the operator snapshot from the
        // op list plus this player. Other threads answer from that snapshot.
        if (server != null && server.isSameThread()) {
            boolean bypass = server.getPlayerList().isOp(new NameAndId(playerId, ""));
            HashSet<UUID> operators = new HashSet<>(registeredOperators());
            if (bypass) {
                operators.add(playerId);
            }
            operatorSnapshot = Set.copyOf(operators);
            return bypass;
        }
        return operatorSnapshot.contains(playerId);
    }

    private Set<UUID> registeredOperators() {
        // UUIDs of op-list entries; entries without a user are skipped.
        return server.getPlayerList().getOps().getEntries().stream()
                .map(entry -> entry.getUser())
                .filter(java.util.Objects::nonNull)
                .map(NameAndId::id)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    @Override
    public <T> CompletionStage<T> entryCheck(Supplier<T> check) {
        // Runs the check on the server thread through onServer, so it fails immediately when not
        // ready.
        return onServer(check::get);
    }

    @Override
    public Boolean nativePvpAllowed(String targetDimensionKey) {
        // Reads the pvp game rule of the target dimension, or of the overworld when that dimension
        // is not loaded. The result is null only when there is no server or no overworld.
        MinecraftServer current = server;
        if (current == null) {
            return null;
        }
        ServerLevel target = current.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(targetDimensionKey)));
        if (target == null) {
            target = current.overworld();
        }
        return target == null ? null
                : target.getGameRules().get(GameRules.PVP);
    }

    // Last difficulty sent to the players of each dimension.
    private final Map<ResourceKey<Level>, Difficulty> publishedDifficulties = new HashMap<>();

    @Override
    public String nativeDifficulty() {
        // Server-wide difficulty from world data, in serialized form, not any per-level value.
        MinecraftServer current = server;
        return current == null ? null
                : current.getWorldData().getDifficulty().getSerializedName();
    }

    /**
     * Static entry for code that only has the server. It does nothing when no adapter is bound.
     */
    public static void difficultyChanged(MinecraftServer server) {
        MinecraftWorldRuntimeAdapter adapter = BOUND.get(server);
        if (adapter != null) adapter.worldRulesPublished();
    }

    /**
     * Queues a pass over every level. For each level whose difficulty differs from the last one
     * published, it re-applies spawn settings and sends the new difficulty and its lock flag to
     * that level's players. Dimensions that are no longer loaded are then forgotten.
     */
    @Override
    public void worldRulesPublished() {
        MinecraftServer current = server;
        if (current == null || !ready) {
            return;
        }
        // current.execute queues the work onto the server, and publishedDifficulties, a plain
        // HashMap, is only touched inside that task.
        current.execute(() -> {
            if (!ready || snapshots == null || snapshots.get().status() == ManagerStatus.STOPPED) return;
            for (ServerLevel level : current.getAllLevels()) {
                Difficulty difficulty = level.getDifficulty();
                // put returns the previous value, and == works because Difficulty is an enum. The
                // first pass for a dimension finds no previous value and always publishes.
                if (publishedDifficulties.put(level.dimension(), difficulty) == difficulty) continue;
                // Spawn settings are re-applied with the level's own current monster flag after
                // its difficulty changed.
                level.setSpawnSettings(level.isSpawningMonsters());
                for (ServerPlayer player : level.players()) {
                    player.connection.send(new ClientboundChangeDifficultyPacket(
                            difficulty, level.getLevelData().isDifficultyLocked()));
                }
                LOG.info("WORLD DIFFICULTY applied dimension={} value={} players={}",
                        level.dimension().identifier(), difficulty.getSerializedName(), level.players().size());
            }
            // Because unloaded dimensions are forgotten here, a world that loads again has its
            // difficulty sent to players once more.
            publishedDifficulties.keySet().removeIf(key -> current.getLevel(key) == null);
        });
    }

    /**
     * These three snapshots are replaced as whole immutable collections, so readers on other
     * threads see one consistent set through each volatile field.
     */
    private volatile Map<Integer, Set<UUID>> playerSnapshot = Map.of();
    private volatile Set<UUID> operatorSnapshot = Set.of();
    private volatile Map<UUID, String> playerDimensionSnapshot = Map.of();

    public MinecraftServer server() {
        return server;
    }

    /**
     * Intended for the server thread: elsewhere worldPlayers would return the old snapshot being
     * rebuilt. It reports the player count of each loaded world and refreshes all three snapshots.
     */
    public void playerCounts(BiConsumer<Integer, Integer> receiver) {
        var next = new HashMap<Integer, Set<UUID>>();
        for (Handle handle : handles.values()) {
            // Handles whose level is no longer registered are skipped, so those worlds drop out of
            // both the snapshot and the receiver.
            if (server.getLevel(handle.level().dimension()) == handle.level()) {
                var players = worldPlayers(handle.worldId());
                next.put(handle.worldId(), players);
                receiver.accept(handle.worldId(), players.size());
            }
        }
        playerSnapshot = Map.copyOf(next);
        playerDimensionSnapshot = server.getPlayerList().getPlayers().stream().collect(
                java.util.stream.Collectors.toUnmodifiableMap(ServerPlayer::getUUID,
                        player -> player.level().dimension().identifier().toString()));
        operatorSnapshot = registeredOperators();
    }

    /**
     * Lookup for classes in the same package; null when the server is not bound.
     */
    static MinecraftWorldRuntimeAdapter bound(MinecraftServer server) {
        return BOUND.get(server);
    }

    /**
     * remember compares the wrapped level by reference to decide whether an existing handle can be
     * reused.
     */
    public record Handle(int worldId, net.minecraft.server.level.ServerLevel level) implements WorldRuntimeHandle {}
}
