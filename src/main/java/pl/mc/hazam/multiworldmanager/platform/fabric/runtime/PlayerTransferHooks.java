/*
 * Decides whether a player may move to another server level, and then runs the caller's move
 * action, a retry or a queued entry. Every transfer overload ends in the seven-argument one, which
 * checks several things in turn: inventory mutation, nested calls, thread, unknown dimensions,
 * portal rules, managed-world entry and capacity. Unknown dimensions are registered asynchronously
 * and the transfer is retried on the server thread. Full or unloading worlds go through the
 * manager's entry preparation and finish later on the server thread. PENDING lets each player have
 * only one such request at a time, MANAGED lets nested moves skip the checks, and a failed move
 * restores the player's old level, position, rotation and velocity.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleSnapshot;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleState;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntryService;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalFromRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalToRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

public final class PlayerTransferHooks {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    // Player whose transfer is already being carried out on this thread; nested calls skip the checks.
    private static final ThreadLocal<UUID> MANAGED = new ThreadLocal<>();
    /**
     * Players with an open runtime-dimension registration or queued entry; add returning false
     * makes a second request for the same player end at once.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    private PlayerTransferHooks() {
    }

    /**
     * Drops all open requests, so hasPending reports false until a new registration or queue
     * begins.
     */
    public static void stopped() {
        PENDING.clear();
    }
    static boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /**
     * Marks the player as managed while the action runs, then restores the earlier value or
     * removes it. For example, managed(A, () -> managed(B, x)) sees B inside x and A again after
     * it, and the thread-local never outlives the outer call.
     */
    public static <T> T managed(UUID player, Supplier<T> action) {
        UUID old = MANAGED.get();
        MANAGED.set(player);
        try {
            return action.get();
        } finally {
            if (old == null) MANAGED.remove();
            else MANAGED.set(old);
        }
    }

    /**
     * Uses the TELEPORT cause when the caller gives none.
     */
    public static <T> T transfer(ServerPlayer player, ServerLevel destination, Function<ServerLevel, T> action, T deny) {
        return transfer(player, destination, action, deny, FullWorldPolicyConfiguration.Cause.TELEPORT);
    }

    /**
     * Passes no target position and no relative flags.
     */
    public static <T> T transfer(ServerPlayer player, ServerLevel destination, Function<ServerLevel, T> action, T deny,
                                 FullWorldPolicyConfiguration.Cause cause) {
        return transfer(player, destination, action, deny, cause, null, Set.of());
    }

    /**
     * Returns the action's result when the move is allowed and done here; otherwise returns deny,
     * including when the move is handed to the lifecycle or deferred to a later server task. The
     * checks run in a fixed order, and each early return skips the rest.
     */
    public static <T> T transfer(ServerPlayer player, ServerLevel destination, Function<ServerLevel, T> action, T deny,
                                 FullWorldPolicyConfiguration.Cause cause, TransferPosition target, Set<Relative> relatives) {
        // While an inventory mutation is running, moves are refused unless the player-data
        // lifecycle is itself moving the player.
        if (WorldManagers.current().orElse(null) instanceof WorldManagerBootstrap boot && boot.inventoryMutationInProgress()
                && !MinecraftPlayerDataLifecycle.isMoving()) {
            notifyFailure(player, Messages.english("inventory.busy"));
            return deny;
        }
        // A nested call for the player already inside managed skips every rule; only the profile
        // mutation fence can still block it.
        if (player.getUUID().equals(MANAGED.get())) {
            if (ProfileMutationFence.blocksMutations(player)) return deny;
            return action.apply(destination);
        }
        MinecraftPlayerDataLifecycle lifecycle = MinecraftPlayerDataLifecycle.bound(player.level().getServer());
        // When the player-data lifecycle is required, only server-thread calls are accepted.
        if (lifecycle != null && lifecycle.required() && !player.level().getServer().isSameThread()) {
            notifyFailure(player, Messages.english("messages.player_transfer_hooks.49a80a60e8"));
            return deny;
        }
        // A destination whose dimension key is not in a loaded catalog is registered first; this
        // branch needs the server thread, because the retry is enqueued there.
        if (destination != null && player.level().getServer().isSameThread() && !MinecraftPlayerDataLifecycle.isMoving()
                && WorldManagers.current().orElse(null) instanceof WorldManagerBootstrap discovery
                && discovery.snapshot().catalog() != null
                && find(discovery, destination.dimension().identifier().toString()) == null) {
            return registerBeforeTransfer(player, destination, action, deny, cause, target, relatives, discovery);
        }
        // With a required lifecycle, cross-level moves go to nativeTransfer with the action, as do
        // moves with a pending lifecycle transfer or a held profile fence. The caller gets deny,
        // since the lifecycle performs the move.
        if (destination != null && lifecycle != null && lifecycle.required()
                && (destination != player.level() || lifecycle.hasPendingTransfer(player.getUUID())
                || ProfileMutationFence.held(player.level().getServer(), player.getUUID()))
                && !MinecraftPlayerDataLifecycle.isMoving()) {
            lifecycle.nativeTransfer(player, destination, target, relatives, action, cause);
            return deny;
        }
        if (ProfileMutationFence.blocksMutations(player)) return deny;
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        // With no world manager there are no rules to apply, so the action runs directly.
        if (manager == null) return action.apply(destination);
        if (destination == null) {
            notifyFailure(player, Messages.english("messages.player_transfer_hooks.34812023f6"));
            return deny;
        }
        WorldCatalog catalog = manager.snapshot().catalog();
        String sourceKey = player.level().dimension().identifier().toString();
        String destinationKey = destination.dimension().identifier().toString();
        // The op status of the player is passed in, so the portal-to rule can treat operators
        // differently.
        if (!WorldPortalToRule.allows(catalog, sourceKey, destinationKey, "NATIVE_TELEPORT",
                destination.getServer().getPlayerList().isOp(player.nameAndId()))) {
            WorldCatalogEntry source = catalog.findDimension(sourceKey).orElseThrow();
            // The message falls back to the raw dimension key when the destination has no catalog
            // entry.
            String key = catalog.findDimension(destinationKey).map(WorldCatalogEntry::technicalName)
                    .orElse(destinationKey);
            notifyFailure(player, Messages.english("worldrules.portal_to_denied", source.technicalName(),
                    key, WorldPortalFromRule.describe(source.flags().get("portal-to"), catalog)));
            return deny;
        }
        WorldCatalogEntry world = find(manager, destination.dimension().identifier().toString());
        // Uncatalogued or unmanaged worlds skip the entry, capacity and lifecycle checks.
        if (world == null || !"managed".equals(world.management())) return action.apply(destination);
        if (!destination.getServer().isSameThread()) {
            notifyFailure(player, Messages.english("messages.player_transfer_hooks.49a80a60e8"));
            return deny;
        }
        // A failed entry check is queued only when the bootstrap reports the world's capacity as
        // full and the player is not inside a custom command; other failures just notify.
        WorldOperationResult check = manager.checkEntry(player.getUUID(), world.id(), "NATIVE_TELEPORT");
        if (!check.successful()) {
            if (manager instanceof WorldManagerBootstrap boot) {
                if (!FullWorldEntryService.insideCustomCommand(player.getUUID())
                        && boot.capacityFull(player.getUUID(), world.id(), "NATIVE_TELEPORT")) {
                    queue(player, world, manager, action, cause);
                    return deny;
                }
            }
            notifyFailure(player, check.message());
            return deny;
        }
        ServerLevel current = player.level();
        // The player is already in this level and it is still the server's registered instance, so
        // no snapshot or restore is needed.
        if (current == destination && destination.getServer().getLevel(destination.dimension()) == destination) {
            return action.apply(destination);
        }
        WorldLifecycleSnapshot state = manager.lifecycle(world.id());
        // When the level object was replaced or the world is unloading, the move is queued instead
        // of run against a stale level.
        if (destination.getServer().getLevel(destination.dimension()) != destination
                || state.state() == WorldLifecycleState.UNLOADING) {
            queue(player, world, manager, action, cause);
            return deny;
        }
        // The use token keeps the world retained while the action runs. An IllegalStateException
        // from retaining or closing it leads to the outer catch, which queues the move.
        try (WorldUseToken ignored = manager.retainWorld(world.id())) {
            // Snapshot of where the player stood, used by restore when the action fails.
            ServerLevel oldLevel = player.level();
            Vec3 position = player.position();
            float yaw = player.getYRot();
            float pitch = player.getXRot();
            Vec3 velocity = player.getDeltaMovement();
            try {
                // Running inside managed lets teleports that the action triggers for this player
                // pass straight through the nested-call branch.
                T result = managed(player.getUUID(), () -> action.apply(destination));
                // A null result or Boolean.FALSE counts as failure; Boolean.TRUE or any other
                // non-null value counts as done.
                boolean completed = result != null && !Boolean.FALSE.equals(result);
                if (!completed) {
                    restore(player, oldLevel, position, yaw, pitch, velocity);
                    notifyFailure(player, Messages.english("messages.player_transfer_hooks.7eaaeffb54"));
                }
                return result;
            } catch (Throwable transfer) {
                restore(player, oldLevel, position, yaw, pitch, velocity);
                notifyFailure(player, transfer.getMessage());
                return deny;
            } finally {
                // Player counts for the old and the current level are reported whether the action
                // succeeded, failed or threw.
                updateCounts(manager, player, oldLevel);
            }
        } catch (IllegalStateException closing) {
            queue(player, world, manager, action, cause);
            return deny;
        }
    }

    /**
     * Always returns deny to the first caller; the later retry's result is not passed back.
     */
    private static <T> T registerBeforeTransfer(ServerPlayer player, ServerLevel destination,
                                                Function<ServerLevel, T> action, T deny,
                                                FullWorldPolicyConfiguration.Cause cause, TransferPosition target,
                                                Set<Relative> relatives, WorldManagerBootstrap discovery) {
        // A player with an open request gets deny without a new registration.
        if (!PENDING.add(player.getUUID())) return deny;
        ServerLevel source = player.level();
        Vec3 start = player.position();
        try {
            MinecraftWorldRuntimeAdapter runtime = MinecraftWorldRuntimeAdapter
                    .bound(source.getServer());
            if (runtime == null) {
                throw new IllegalStateException("Runtime dimension registration is unavailable");
            }
            // When the dimension has been observed, the callback moves to the server thread before
            // touching the player or PENDING.
            discovery.observeRuntimeDimension(runtime.describeDimension(destination.dimension()))
                    .whenComplete((description, error) -> MinecraftServerTasks.enqueue(source.getServer(), () -> {
                        PENDING.remove(player.getUUID());
                        if (error != null) {
                            LOG.error("RUNTIME DISCOVERY transfer refused player={}",
                                    player.getUUID(), error);
                            notifyFailure(player, Messages.english("playerdata.unknown_world"));
                            return;
                        }
                        // The retry is dropped silently if the player disconnected, changed level,
                        // moved at all, or is no longer the instance in the player list.
                        if (player.hasDisconnected() || player.level() != source
                                || !player.position().equals(start)
                                || source.getServer().getPlayerList().getPlayer(player.getUUID())
                                != player) return;
                        // The retry runs through all the checks again, now with the dimension
                        // observed.
                        transfer(player, destination, action, deny, cause, target, relatives);
                    }));
        } catch (Throwable failure) {
            // A synchronous failure, such as a missing runtime adapter, frees the player's slot at
            // once.
            PENDING.remove(player.getUUID());
            LOG.error("RUNTIME DISCOVERY transfer registration failed", failure);
            notifyFailure(player, Messages.english("playerdata.unknown_world"));
        }
        return deny;
    }

    private static <T> void queue(ServerPlayer player, WorldCatalogEntry target, WorldManagerApi manager,
                                  Function<ServerLevel, T> action, FullWorldPolicyConfiguration.Cause cause) {
        // One queued entry per player; later requests are ignored until this one clears PENDING.
        if (!PENDING.add(player.getUUID())) return;
        ServerLevel sourceLevel = player.level();
        Vec3 source = player.position();
        LOG.info(Messages.english("messages.player_transfer_hooks.7f4091c04e"),
                player.getUUID(), target.dimensionKey());
        // The bootstrap prepares a full-world entry that carries the cause. Other managers get a
        // plain entry wrapped as not redirected, with no reaction and only the target id.
        CompletableFuture<FullWorldEntry> future = manager instanceof WorldManagerBootstrap boot
                ? boot.prepareFullEntry(player.getUUID(), target.id(), cause, "NATIVE_TELEPORT")
                : manager.prepareEntry(player.getUUID(), target.id(), "NATIVE_TELEPORT")
                .thenApply(result -> new FullWorldEntry(result, null, false, List.of(target.id())));
        future.whenComplete((entry, error) -> {
            // This runs on the future's completing thread. Once the manager has stopped, the entry
            // is released without scheduling server work.
            if (manager.snapshot().status() == ManagerStatus.STOPPED) {
                if (entry != null) entry.close();
                PENDING.remove(player.getUUID());
                return;
            }
            MinecraftServerTasks.enqueue(sourceLevel.getServer(), () -> {
                // Set when a follow-up operation takes over; that operation's callback then closes
                // the entry and frees PENDING instead of the finally block below.
                boolean keepPending = false;
                try {
                    if (error != null) {
                        notifyFailure(player, error.getMessage());
                        return;
                    }
                    // The queued move is abandoned if the player died, left, changed level or
                    // moved from the exact starting position, or if the current manager was
                    // replaced.
                    if (player.hasDisconnected() || !player.isAlive() || player.level() != sourceLevel
                            || !player.position().equals(source)
                            || WorldManagers.current().orElse(null) != manager) {
                        notifyFailure(player, Messages.english("messages.player_transfer_hooks.02ab6e8003"));
                        return;
                    }
                    // A redirected entry, or a failed entry with a reaction, is finished by the
                    // bootstrap. A successful one is moved with a forced target at the player's
                    // original coordinates; otherwise the reaction is finished.
                    if (manager instanceof WorldManagerBootstrap boot && (entry.redirected()
                            || !entry.result().successful() && entry.reaction() != null)) {
                        CompletableFuture<WorldOperationResult> operation = entry.result().successful()
                                ? boot.moveFullEntry(player.getUUID(), entry,
                                new ForcedTeleportTarget(source.x, source.y, source.z))
                                : boot.finishFullReaction(player.getUUID(), entry);
                        keepPending = true;
                        operation.whenComplete((result, resultError) -> {
                            try {
                                if (resultError != null) notifyFailure(player, resultError.getMessage());
                                else if (!result.successful()) notifyFailure(player, result.message());
                            } finally {
                                entry.close();
                                PENDING.remove(player.getUUID());
                            }
                        });
                        return;
                    }
                    if (!entry.result().successful()) {
                        notifyFailure(player, entry.result().message());
                        return;
                    }
                    // The destination is looked up again by dimension key, because the level may
                    // have been reloaded while the entry was prepared.
                    ServerLevel destination = sourceLevel.getServer().getLevel(ResourceKey.create(
                            Registries.DIMENSION, Identifier.parse(target.dimensionKey())));
                    if (destination == null) {
                        notifyFailure(player, Messages.english("messages.player_transfer_hooks.2ca1ec1bbc"));
                        return;
                    }
                    // Passing null as deny makes every refusal show up as a null result. The entry
                    // is completed only when the move returned success and the player really ended
                    // in the destination.
                    T result = transfer(player, destination, action, null, cause);
                    if (result != null && !Boolean.FALSE.equals(result) && player.level() == destination
                            && manager instanceof WorldManagerBootstrap boot) boot.completeFullEntry(player.getUUID(),
                            entry);
                } catch (Throwable move) {
                    notifyFailure(player, move.getMessage());
                } finally {
                    // The entry is closed and the slot freed on every exit path except the one
                    // handed to a follow-up operation.
                    if (!keepPending) {
                        if (entry != null) entry.close();
                        PENDING.remove(player.getUUID());
                    }
                }
            });
        });
    }

    /**
     * Does nothing if the player is still at the snapshot. The teleport back runs under managed so
     * it skips the rules, and velocity is set again afterwards.
     */
    private static void restore(ServerPlayer player, ServerLevel level, Vec3 position,
                                float yaw, float pitch, Vec3 velocity) {
        if (player.level() == level && player.position().equals(position)) return;
        managed(player.getUUID(), () -> player.teleportTo(level, position.x, position.y, position.z,
                Set.of(), yaw, pitch, true));
        player.setDeltaMovement(velocity);
    }

    /**
     * Reports the live player count of the old level and of the player's current level; when no
     * move happened both report the same level.
     */
    private static void updateCounts(WorldManagerApi manager, ServerPlayer player, ServerLevel oldLevel) {
        if (manager instanceof WorldManagerBootstrap boot) {
            WorldCatalogEntry old = find(manager, oldLevel.dimension().identifier().toString());
            WorldCatalogEntry next = find(manager, player.level().dimension().identifier().toString());
            if (old != null) boot.runtimePlayers(old.id(), oldLevel.players().size());
            if (next != null) boot.runtimePlayers(next.id(), player.level().players().size());
        }
    }

    /**
     * Linear scan returning the first catalog entry whose dimension key matches exactly, or null
     * when there is no catalog or no match.
     */
    public static WorldCatalogEntry find(WorldManagerApi manager, String world) {
        WorldCatalog catalog = manager.snapshot().catalog();
        return catalog == null ? null : catalog.entries().stream()
                .filter(candidate -> candidate.dimensionKey().equals(world)).findFirst().orElse(null);
    }

    /**
     * The chat message is sent later by a server task and only if the player is still connected,
     * while the log line is written at once on the calling thread.
     */
    public static void notifyFailure(ServerPlayer player, String reason) {
        MinecraftServerTasks.enqueue(player.level().getServer(), () -> {
            if (!player.hasDisconnected()) player.sendSystemMessage(ChatMessages
                    .playerMessage("messages.player_transfer_hooks.6c7b4d2867", reason)
                    .withStyle(ChatFormatting.RED));
        });
        LOG.info(Messages.english("messages.player_transfer_hooks.f9d4750bd4"), player.getUUID(), reason);
    }

}
