/*
 * Diverts native portal use to a configured portal link, so an entity that enters a linked portal
 * goes to a managed target world instead of the vanilla destination. route claims the portal and
 * records one Pending transaction per entity UUID in a per-server State. It then starts one of
 * three asynchronous preparations: the player-data lifecycle, full-world admission for players, or
 * a world load for other entities. Every asynchronous result is re-queued onto the server thread
 * through MinecraftServerTasks. Success and failure both end in counts and release, which close
 * world leases and remove the transaction. tick expires stale transactions, and stopping and
 * stopped wind everything down at shutdown.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalKind;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalLink;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalFromRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalToRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.mixin.NetherPortalAccess;

public final class PortalLinkHooks {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Limit on open transactions per server; route refuses further portal use with portal.busy
     * once it is reached.
     */
    private static final int MAX_PENDING = 128;
    /**
     * Thirty seconds from construction of a Pending; tick fails any non-profile transaction still
     * open past this deadline.
     */
    private static final long PREPARATION_NANOS = TimeUnit.SECONDS.toNanos(30L);

    /**
     * Keyed by server instance, so each server keeps its own State. The inner pending maps are
     * plain HashMaps, which route only touches after confirming it is on the server thread;
     * callbacks reach them through MinecraftServerTasks.enqueue.
     */
    private static final Map<MinecraftServer, State> STATES = new ConcurrentHashMap<>();

    private PortalLinkHooks() {
    }

    /**
     * Holds at most one transaction per entity UUID. stopping is set by stopping() and never
     * cleared; the whole State is discarded by stopped().
     */
    private static final class State {
        final Map<UUID, Pending> pending = new HashMap<>();
        boolean stopping;
    }

    /**
     * Records the entity's level, position, motion and rotation at the moment of entry.
     * ensureCurrent compares against these to abort if anything changed while preparation was
     * asynchronous. finished makes completed, failure and release act only once.
     */
    private static final class Pending {
        final MinecraftServer server;
        final State owner;
        final WorldManagerBootstrap manager;
        final Entity actor;
        final ServerLevel source;
        final Vec3 origin;
        final Vec3 velocity;
        final float yaw;
        final float pitch;
        final BlockPos entrance;
        final PortalLink link;
        final WorldUseToken sourceLease;
        final long deadline = System.nanoTime() + PREPARATION_NANOS;
        /**
         * Starts as actor. The entity path replaces it with the entity returned by teleport, so
         * the cooldown and player counts apply to whatever ended up in the target level.
         */
        Entity arrived;
        /**
         * The future that tick and stopping cancel. It is the admission future on the player path
         * and the load future on the entity path.
         */
        CompletableFuture<?> admission;
        /**
         * Only the entity path sets this. release closes it when present.
         */
        WorldUseToken targetLease;
        /**
         * Set when the player-data lifecycle runs the transfer. tick and stopping then leave the
         * transaction alone, and only its result callback or stopped() ends it.
         */
        boolean profileOwned;
        boolean finished;

        Pending(
            State owner,
            WorldManagerBootstrap manager,
            Entity actor,
            ServerLevel source,
            BlockPos entrance,
            PortalLink link,
            WorldUseToken lease
        ) {
            this.owner = owner;
            this.manager = manager;
            this.actor = actor;
            this.source = source;
            this.server = source.getServer();
            this.origin = actor.position();
            this.velocity = actor.getDeltaMovement();
            this.yaw = actor.getYRot();
            this.pitch = actor.getXRot();
            // Copied with immutable() because a caller may pass a mutable position that it keeps
            // changing.
            this.entrance = entrance.immutable();
            this.link = link;
            this.sourceLease = lease;
            this.arrived = actor;
        }
    }

    /**
     * Returns null when no manager is current or it is not the bootstrap implementation; every
     * caller treats null as the feature being off.
     */
    private static WorldManagerBootstrap manager() {
        return WorldManagers.current()
            .orElse(null) instanceof WorldManagerBootstrap bootstrap ? bootstrap : null;
    }

    static int pendingCount(MinecraftServer server) {
        State state = STATES.get(server);
        return state == null ? 0 : state.pending.size();
    }

    /**
     * Resolves the source dimension's identifier to a catalog entry and reports whether a link of
     * this kind leaves that world. It creates no state.
     */
    public static boolean hasCustomLink(ServerLevel source, PortalKind kind) {
        WorldManagerBootstrap manager = manager();
        if (manager == null || !manager.portalLinks().enabled()) {
            return false;
        }
        WorldCatalogEntry world = PlayerTransferHooks.find(
            manager,
            source.dimension().identifier().toString()
        );
        return world != null && manager.portalLinks().find(world.id(), kind).isPresent();
    }

    /**
     * Returns true when the portal is claimed and vanilla handling must not run, even when the use
     * is refused or deferred. It returns false only when the feature is off or no link exists for
     * this world and kind. A non-null nether selects the nether exit search; null selects the
     * open-ground arrival of endArrival.
     */
    public static boolean route(
        ServerLevel source,
        Entity actor,
        BlockPos entrance,
        PortalKind kind,
        NetherPortalBlock nether
    ) {
        WorldManagerBootstrap manager = manager();
        if (manager == null || !manager.portalLinks().enabled()) {
            return false;
        }

        WorldCatalogEntry from = PlayerTransferHooks.find(
            manager,
            source.dimension().identifier().toString()
        );
        PortalLink link = from == null
            ? null
            : manager.portalLinks().find(from.id(), kind).orElse(null);
        if (link == null) {
            return false;
        }

        if (!source.getServer().isSameThread()) {
            // Off the server thread the portal is claimed but not processed.
            return true;
        }

        // Created lazily on the first claimed portal use for this server.
        State state = STATES.computeIfAbsent(source.getServer(), ignored -> new State());
        if (state.stopping || state.pending.containsKey(actor.getUUID())) {
            // Suppress duplicate/late portal processing while a transaction or lifecycle transition is owned.
            return true;
        }
        // Refusals go through refused, which also sets the portal cooldown, so an entity standing
        // in the portal is not refused again every tick.
        if (state.pending.size() >= MAX_PENDING) {
            refused(actor, "portal.busy");
            return true;
        }
        if (actor.isPassenger() || actor.isVehicle()) {
            refused(actor, "portal.passengers");
            return true;
        }

        Pending pending;
        try {
            // retainWorld runs inside the constructor call, so if it throws nothing has been put
            // in the map and there is no lease to release.
            pending = new Pending(
                state,
                manager,
                actor,
                source,
                entrance,
                link,
                manager.retainWorld(from.id())
            );
        } catch (Throwable unavailable) {
            refused(actor, "portal.destination_unavailable");
            return true;
        }
        // Registered before any asynchronous work, so repeated portal contacts by the same entity
        // hit the duplicate check above until release removes it.
        state.pending.put(actor.getUUID(), pending);
        actor.setPortalCooldown();
        LOG.info(
            "PORTAL LINK prepare entity={} source_world={} target_world={} type={} scale={}",
            actor.getUUID(),
            link.sourceWorldId(),
            link.targetWorldId(),
            kind.key(),
            link.scale()
        );

        // Deferred so the exit is only computed once the target level exists. Each call first runs
        // ensureCurrent.
        Function<ServerLevel, TeleportTransition> recipe =
            target -> destination(pending, target, nether);
        try {
            if (actor instanceof ServerPlayer player) {
                MinecraftPlayerDataLifecycle profiles =
                    MinecraftPlayerDataLifecycle.bound(source.getServer());
                // The lifecycle performs the transfer itself and applies recipe. Its result is
                // mapped onto completed or failure back on the server thread.
                if (profiles != null && profiles.required()) {
                    pending.profileOwned = true;
                    profiles
                        .nativePortal(player, link.targetWorldId(), recipe)
                        .whenComplete((result, error) -> MinecraftServerTasks.enqueue(
                            pending.server,
                            () -> {
                                if (error != null) {
                                    failure(pending, error);
                                } else if (!result.successful()) {
                                    failure(pending, new IllegalStateException(result.message()));
                                } else {
                                    completed(pending);
                                }
                            }
                        ));
                } else {
                    preparePlayer(pending, player, recipe);
                }
            } else {
                prepareEntity(pending, recipe);
            }
        } catch (Throwable error) {
            failure(pending, error);
        }
        return true;
    }

    private static void preparePlayer(
        Pending pending,
        ServerPlayer player,
        Function<ServerLevel, TeleportTransition> recipe
    ) {
        // Full-world admission for a player entering through a portal. The result may allow entry,
        // redirect it, or fail with a reaction.
        CompletableFuture<FullWorldEntry> admission = pending.manager.prepareFullEntry(
            player.getUUID(),
            pending.link.targetWorldId(),
            FullWorldPolicyConfiguration.Cause.ENTER,
            "NATIVE_PORTAL"
        );
        pending.admission = admission;
        admission.whenComplete((entry, error) -> MinecraftServerTasks.enqueue(
            pending.server,
            () -> {
                // delegated means the follow-up action owns closing entry, so the finally block
                // must skip it. nativeAttempted limits the position restore to cases where a
                // teleport was actually tried.
                boolean delegated = false;
                boolean nativeAttempted = false;
                try {
                    if (error != null) {
                        throw new CompletionException(error);
                    }
                    ensureCurrent(pending);
                    // Three outcomes. A redirect or a failure carrying a reaction is handed to the
                    // manager: a successful redirect moves the player with a ForcedTeleportTarget
                    // at the original entry coordinates, and a failed one finishes the reaction. A
                    // failure without a reaction throws. A success continues to the native
                    // teleport below.
                    if (entry.redirected()
                        || (!entry.result().successful() && entry.reaction() != null)) {
                        CompletableFuture<WorldOperationResult> action = entry.result().successful()
                            ? pending.manager.moveFullEntry(
                                player.getUUID(),
                                entry,
                                new ForcedTeleportTarget(
                                    pending.origin.x,
                                    pending.origin.y,
                                    pending.origin.z
                                )
                            )
                            : pending.manager.finishFullReaction(player.getUUID(), entry);
                        delegated = true;
                        action.whenComplete(
                            (result, problem) -> MinecraftServerTasks.enqueue(
                                pending.server,
                                () -> {
                                    try {
                                        if (problem != null) {
                                            failure(pending, problem);
                                        } else if (!result.successful()) {
                                            failure(
                                                pending,
                                                new IllegalStateException(result.message())
                                            );
                                        } else {
                                            completed(pending);
                                        }
                                    } finally {
                                        entry.close();
                                    }
                                }
                            )
                        );
                        return;
                    }
                    if (!entry.result().successful()) {
                        throw new IllegalStateException(entry.result().message());
                    }
                    // Entry rules are checked again on the server thread, because the world state
                    // may have changed while admission ran asynchronously.
                    WorldOperationResult recheck = pending.manager.checkEntry(
                        player.getUUID(),
                        pending.link.targetWorldId(),
                        "NATIVE_PORTAL"
                    );
                    if (!recheck.successful()) {
                        throw new IllegalStateException(recheck.message());
                    }

                    ServerLevel target = level(pending, pending.link.targetWorldId());
                    TeleportTransition transition = recipe.apply(target);
                    // Checked again right before teleporting, because building the transition runs
                    // world code after the previous check.
                    ensureCurrent(pending);
                    nativeAttempted = true;
                    ServerPlayer moved = PlayerTransferHooks.managed(
                        player.getUUID(),
                        () -> player.teleport(transition)
                    );
                    // A null result, or a player left outside the target level, is treated as no
                    // safe exit and triggers the restore below.
                    if (moved == null || player.level() != target) {
                        throw new IllegalStateException(Messages.english("portal.no_safe_exit"));
                    }
                    // The admission is completed before completed(pending), and only after the
                    // player is confirmed in the target level.
                    pending.manager.completeFullEntry(player.getUUID(), entry);
                    completed(pending);
                } catch (Throwable problem) {
                    try {
                        // Puts an online player back at the recorded source position, rotation and
                        // motion if a teleport was attempted and left them elsewhere. Restore
                        // problems are only logged, and the original problem is still reported
                        // through failure.
                        if (nativeAttempted && !player.hasDisconnected()
                            && (player.level() != pending.source
                            || !player.position().equals(pending.origin))) {
                            boolean restored = PlayerTransferHooks.managed(
                                player.getUUID(),
                                () -> player.teleportTo(
                                    pending.source,
                                    pending.origin.x,
                                    pending.origin.y,
                                    pending.origin.z,
                                    Set.of(),
                                    pending.yaw,
                                    pending.pitch,
                                    true
                                )
                            );
                            if (!restored) {
                                LOG.error(
                                    "PORTAL LINK source restoration refused player={}",
                                    player.getUUID()
                                );
                            }
                            player.setDeltaMovement(pending.velocity);
                        }
                    } catch (Throwable restore) {
                        LOG.error(
                            "PORTAL LINK source restoration failed player={}",
                            player.getUUID(),
                            restore
                        );
                    }
                    failure(pending, problem);
                } finally {
                    // entry is null when admission itself failed, and then there is nothing to
                    // close.
                    if (!delegated && entry != null) {
                        entry.close();
                    }
                }
            }
        ));
    }

    /**
     * Non-player path. The portal flags and destination gate are checked before loading, so a
     * denied entity fails without a load. The target lease taken before loading is closed by
     * release on every outcome.
     */
    private static void prepareEntity(
        Pending pending,
        Function<ServerLevel, TeleportTransition> recipe
    ) {
        checkEntity(pending);
        // If the target id is missing from the catalog this throws, and route's catch turns that
        // into failure.
        WorldCatalogEntry target = pending.manager.snapshot().catalog()
            .find(pending.link.targetWorldId())
            .orElseThrow();
        pending.targetLease = pending.manager.retainWorld(target.id());
        CompletableFuture<WorldOperationResult> load = pending.manager.load(target.id());
        pending.admission = load;
        load.whenComplete((result, error) -> MinecraftServerTasks.enqueue(
            pending.server,
            () -> {
                try {
                    if (error != null) {
                        throw new CompletionException(error);
                    }
                    ensureCurrent(pending);
                    if (!result.successful()) {
                        throw new IllegalStateException(result.message());
                    }
                    // Rules are re-checked after the load because flags or the destination gate
                    // may have changed meanwhile.
                    checkEntity(pending);
                    ServerLevel loaded = level(pending, target.id());
                    TeleportTransition transition = recipe.apply(loaded);
                    ensureCurrent(pending);
                    Entity moved = pending.actor.teleport(transition);
                    if (moved == null || moved.level() != loaded) {
                        throw new IllegalStateException("Native entity portal transfer failed");
                    }
                    pending.arrived = moved;
                    moved.setPortalCooldown();
                    completed(pending);
                } catch (Throwable problem) {
                    failure(pending, problem);
                }
            }
        ));
    }

    /**
     * Both the source's portal-to rule and the target's portal-from flag must allow the move, and
     * then the manager's destination gate must pass. Any denial throws, and the caller turns that
     * into failure.
     */
    private static void checkEntity(Pending pending) {
        WorldCatalog catalog = pending.manager.snapshot().catalog();
        WorldCatalogEntry target = catalog.find(pending.link.targetWorldId()).orElseThrow();
        if (!WorldPortalToRule.allows(
            catalog,
            pending.source.dimension().identifier().toString(),
            target.dimensionKey(),
            "NATIVE_PORTAL",
            false
        )
            || !WorldPortalFromRule.allows(
            target.flags().get("portal-from"),
            catalog,
            pending.source.dimension().identifier().toString(),
            target.dimensionKey(),
            "NATIVE_PORTAL",
            false
        )) {
            throw new IllegalStateException("Native entity portal entry denied by world flags");
        }
        WorldOperationResult gate = pending.manager.checkDestination(target.id());
        if (!gate.successful()) {
            throw new IllegalStateException(gate.message());
        }
    }

    /**
     * Maps a catalog id to its loaded ServerLevel by parsing the entry's dimension key. It throws
     * portal.destination_unavailable when that level is not loaded.
     */
    private static ServerLevel level(Pending pending, int id) {
        WorldCatalogEntry world = pending.manager.snapshot().catalog().find(id).orElseThrow();
        ServerLevel target = pending.server.getLevel(
            ResourceKey.create(Registries.DIMENSION, Identifier.parse(world.dimensionKey()))
        );
        if (target == null) {
            throw new IllegalStateException(Messages.english("portal.destination_unavailable"));
        }
        return target;
    }

    private static TeleportTransition destination(
        Pending pending,
        ServerLevel target,
        NetherPortalBlock nether
    ) {
        ensureCurrent(pending);
        // x and z go through the link's scale while y is kept, and the result is clamped into the
        // target world border.
        BlockPos scaled = target.getWorldBorder().clampToBounds(
            pending.link.scale().scale(pending.origin.x),
            pending.origin.y,
            pending.link.scale().scale(pending.origin.z)
        );
        // The nether exit is searched through the NetherPortalAccess cast, starting from the
        // scaled position. A null transition means no exit was found, which is reported as no safe
        // exit.
        if (nether != null) {
            TeleportTransition transition = ((NetherPortalAccess) nether).hazam$exitPortal(
                target,
                pending.actor,
                pending.entrance,
                scaled,
                target.dimensionType().hasCeiling(),
                target.getWorldBorder()
            );
            if (transition == null) {
                throw new IllegalStateException(Messages.english("portal.no_safe_exit"));
            }
            return transition;
        }

        Vec3 arrival = endArrival(target, pending.actor, scaled);
        // Arrival with zero velocity and the entry rotation. The portal sound plays and a portal
        // ticket is placed at the destination.
        return new TeleportTransition(
            target,
            arrival,
            Vec3.ZERO,
            pending.yaw,
            pending.pitch,
            TeleportTransition.PLAY_PORTAL_SOUND.then(
                TeleportTransition.PLACE_PORTAL_TICKET
            )
        );
    }

    /**
     * Picks a standing spot near desired. y is first clamped into [minY+1, maxY-4]; for example,
     * with minY -64 and maxY 320, a desired y of 400 becomes 316 and a desired y of -100 becomes
     * -63. The search then walks square rings 0 to 4 around the column. Ring 0 is only the centre,
     * and ring 1 is the 8 columns where max(|dx|,|dz|) is 1. In each column it tries y, y+1, y-1,
     * y+2 and so on out to ±16, and the first safe spot wins.
     */
    static Vec3 endArrival(ServerLevel level, Entity actor, BlockPos desired) {
        int y = Math.max(level.getMinY() + 1, Math.min(desired.getY(), level.getMaxY() - 4));
        for (int ring = 0; ring <= 4; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    for (int distance = 0; distance <= 16; distance++) {
                        for (int sign : distance == 0 ? new int[] {1} : new int[] {1, -1}) {
                            BlockPos foot = new BlockPos(
                                desired.getX() + dx,
                                y + (distance * sign),
                                desired.getZ() + dz
                            );
                            if (safe(level, actor, foot)) {
                                return Vec3.atBottomCenterOf(foot);
                            }
                        }
                    }
                }
            }
        }
        // Fallback when all 81 columns fail. The 3x3 area from y-1 to y+2 must be entirely air and
        // inside the border, or no exit is given.
        BlockPos foot = new BlockPos(desired.getX(), y, desired.getZ());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos pos = foot.offset(dx, dy, dz);
                    if (!level.getWorldBorder().isWithinBounds(pos)
                        || !level.getBlockState(pos).isAir()) {
                        throw new IllegalStateException(Messages.english("portal.no_safe_exit"));
                    }
                }
            }
        }
        // The air row at y-1 becomes a 3x3 obsidian floor. The spot must then pass safe, or the
        // method still throws.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlockAndUpdate(foot.offset(dx, -1, dz), Blocks.OBSIDIAN.defaultBlockState());
            }
        }
        if (!safe(level, actor, foot)) {
            throw new IllegalStateException(Messages.english("portal.no_safe_exit"));
        }
        return Vec3.atBottomCenterOf(foot);
    }

    /**
     * Rejects a foot at or below minY, or one where foot plus the entity's height reaches maxY.
     * The block below must have a sturdy top face. Players are then judged by
     * MinecraftPlayerTeleportAdapter.isSafe.
     */
    private static boolean safe(ServerLevel level, Entity actor, BlockPos foot) {
        if (foot.getY() <= level.getMinY() || foot.getY() + actor.getBbHeight() >= level.getMaxY()) {
            return false;
        }
        BlockPos floor = foot.below();
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
            return false;
        }
        Vec3 pos = Vec3.atBottomCenterOf(foot);
        if (actor instanceof ServerPlayer player) {
            return MinecraftPlayerTeleportAdapter.isSafe(level, player, pos.x, pos.y, pos.z);
        }
        // The current bounding box is shifted so the entity would stand at the bottom centre of
        // foot, and that box must be inside the border and free of collisions.
        AABB box = actor.getBoundingBox().move(
            pos.x - actor.getX(),
            pos.y - actor.getY(),
            pos.z - actor.getZ()
        );
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(actor, box)) {
            return false;
        }
        // Every block the box overlaps must be free of fluid and fire. Shrinking the maxima by
        // 1.0E-6 keeps a box ending exactly on a boundary from counting the next block: a maxY of
        // 65.0 gives cell 64, not 65.
        for (BlockPos cell : BlockPos.betweenClosed(
            BlockPos.containing(box.minX, box.minY, box.minZ),
            BlockPos.containing(box.maxX - 1.0E-6D, box.maxY - 1.0E-6D, box.maxZ - 1.0E-6D)
        )) {
            BlockState block = level.getBlockState(cell);
            if (!block.getFluidState().isEmpty()
                || block.is(Blocks.FIRE)
                || block.is(Blocks.SOUL_FIRE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels the transaction if it is finished, or the server is stopping, or the entity is gone,
     * dead, moved from its recorded level or position, or riding or carrying another entity. It
     * also cancels if the player disconnected or reconnected as a different instance, the current
     * manager was replaced, or the link for this world and kind was removed or changed.
     */
    private static void ensureCurrent(Pending pending) {
        Entity actor = pending.actor;
        if (pending.finished
            || pending.owner.stopping
            || actor.isRemoved()
            || !actor.isAlive()
            || actor.level() != pending.source
            || !actor.position().equals(pending.origin)
            || actor.isPassenger()
            || actor.isVehicle()
            || actor instanceof ServerPlayer player && (player.hasDisconnected()
            || pending.server.getPlayerList().getPlayer(player.getUUID()) != player)
            || WorldManagers.current().orElse(null) != pending.manager
            || pending.manager.portalLinks()
            .find(pending.link.sourceWorldId(), pending.link.kind())
            .filter(pending.link::equals)
            .isEmpty()) {
            throw new IllegalStateException(Messages.english("portal.cancelled"));
        }
    }

    /**
     * The cooldown goes on the arrived entity, which keeps it from re-entering a portal straight
     * away.
     */
    private static void completed(Pending pending) {
        if (pending.finished) {
            return;
        }
        pending.arrived.setPortalCooldown();
        LOG.info(
            "PORTAL LINK complete entity={} source_world={} actual_destination={} type={}",
            pending.actor.getUUID(),
            pending.link.sourceWorldId(),
            pending.arrived.level().dimension().identifier(),
            pending.link.kind().key()
        );
        counts(pending);
        release(pending);
    }

    /**
     * Walks to the innermost cause, so a wrapped CompletionException reports the original message.
     * For example, a CompletionException around IllegalStateException("x") gives reason "x"; a
     * null message falls back to portal.destination_unavailable.
     */
    private static void failure(Pending pending, Throwable error) {
        if (pending.finished) {
            return;
        }
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String reason = cause.getMessage() == null
            ? Messages.english("portal.destination_unavailable")
            : cause.getMessage();
        if (pending.actor instanceof ServerPlayer player && !player.hasDisconnected()) {
            PlayerTransferHooks.notifyFailure(player, reason);
        }
        LOG.warn(
            "PORTAL LINK refused entity={} source_world={} target_world={} type={} reason={}",
            pending.actor.getUUID(),
            pending.link.sourceWorldId(),
            pending.link.targetWorldId(),
            pending.link.kind().key(),
            reason
        );
        pending.actor.setPortalCooldown();
        counts(pending);
        release(pending);
    }

    /**
     * Refreshes player counts for the source and for wherever the arrived entity now is. On
     * failure that is normally the source again.
     */
    private static void counts(Pending pending) {
        pending.manager.runtimePlayers(
            pending.link.sourceWorldId(),
            pending.source.players().size()
        );
        WorldCatalogEntry target = PlayerTransferHooks.find(
            pending.manager,
            pending.arrived.level().dimension().identifier().toString()
        );
        if (target != null && pending.arrived.level() instanceof ServerLevel level) {
            pending.manager.runtimePlayers(target.id(), level.players().size());
        }
    }

    /**
     * finished is set first, so re-entrant or later calls return at once. The two-argument remove
     * only drops this transaction, never a newer one for the same UUID. The source lease closes
     * even if closing the target lease throws.
     */
    private static void release(Pending pending) {
        if (pending.finished) {
            return;
        }
        pending.finished = true;
        pending.owner.pending.remove(pending.actor.getUUID(), pending);
        try {
            if (pending.targetLease != null) {
                pending.targetLease.close();
            }
        } finally {
            pending.sourceLease.close();
        }
    }

    /**
     * Used only before a Pending exists: it notifies a player and sets the cooldown, with no lease
     * or map entry to undo.
     */
    private static void refused(Entity actor, String key) {
        if (actor instanceof ServerPlayer player) {
            PlayerTransferHooks.notifyFailure(player, Messages.english(key));
        }
        actor.setPortalCooldown();
    }

    /**
     * Iterates over a copy because failure removes entries. A non-profile transaction fails when
     * its actor is removed, its player disconnected, or its deadline has passed. Cancelling
     * admission makes its callback run later, but finished then makes that callback a no-op.
     */
    public static void tick(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null || state.pending.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        for (Pending pending : List.copyOf(state.pending.values())) {
            if (pending.profileOwned
                || !pending.actor.isRemoved()
                && !(pending.actor instanceof ServerPlayer player && player.hasDisconnected())
                && now < pending.deadline) {
                continue;
            }
            if (pending.admission != null) {
                pending.admission.cancel(false);
            }
            failure(
                pending,
                new IllegalStateException(Messages.english(
                    now >= pending.deadline ? "portal.timeout" : "portal.cancelled"
                ))
            );
        }
    }

    /**
     * After this, route claims new portal uses without processing them, and ensureCurrent cancels
     * any remaining callbacks. Non-profile transactions are released without messages or count
     * updates; profile-owned ones are left for their lifecycle callback or for stopped.
     */
    public static void stopping(MinecraftServer server) {
        State state = STATES.get(server);
        if (state == null) {
            return;
        }
        state.stopping = true;
        for (Pending pending : List.copyOf(state.pending.values())) {
            if (pending.profileOwned) {
                continue;
            }
            if (pending.admission != null) {
                pending.admission.cancel(false);
            }
            release(pending);
        }
    }

    /**
     * Discards the State and releases whatever is still open, including profile-owned
     * transactions.
     */
    public static void stopped(MinecraftServer server) {
        State state = STATES.remove(server);
        if (state == null) {
            return;
        }
        for (Pending pending : List.copyOf(state.pending.values())) {
            release(pending);
        }
    }
}
