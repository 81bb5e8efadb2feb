/*
 * Decides whether a player may enter a world under its player-limit flag, and tracks entries that
 * were granted but not yet finished. Occupancy is the set of players the presence function reports
 * for a world id plus the players holding open reservations. Operators, the overworld dimension, a
 * missing or negative limit and players registered in bypass always pass. Every reservation
 * returns a token whose close releases it, and all state is guarded by the service's monitor.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldPlayerLimitService {
    private final IntFunction<Set<UUID>> presence;
    private final Predicate<UUID> operator;
    /**
     * World id to player to the number of open reservations; a player may hold several, and each
     * token closes one.
     */
    private final Map<Integer, Map<UUID, Integer>> pending = new HashMap<>();
    private final Map<Integer, Map<UUID, Integer>> bypass = new HashMap<>();

    public WorldPlayerLimitService(IntFunction<Set<UUID>> presence, Predicate<UUID> operator) {
        this.presence = presence;
        this.operator = operator;
    }

    public synchronized WorldOperationResult check(UUID player, WorldCatalogEntry world) {
        Object value = world.flags().get("player-limit");
        // A missing, default or out-of-range value becomes -1, which means no limit.
        int limit = WorldFlagValues.validPlayerLimit(value) ? ((Number) value).intValue() : -1;
        if (world.dimensionKey().equals("minecraft:overworld") || limit < 0
                || operator.test(player) || bypass.getOrDefault(world.id(), Map.of()).containsKey(player)) {
            return WorldOperationResult.success(world.id(), "Entry capacity available");
        }
        Set<UUID> current = presence.apply(world.id());
        if (current.contains(player)) {
            return WorldOperationResult.success(world.id(), "Player already in world");
        }
        // A new set is built so that adding pending players leaves the set returned by presence
        // unchanged.
        Set<UUID> occupants = new HashSet<>(current);
        occupants.addAll(pending.getOrDefault(world.id(), Map.of()).keySet());
        // The player is not counted against itself. With limit 2, A present and B pending, B
        // passes the check again, but a third player C sees two occupants and gets BUSY.
        occupants.remove(player);
        return occupants.size() < limit
                ? WorldOperationResult.success(world.id(), "Entry capacity available")
                : WorldOperationResult.rejected(WorldOperationCode.BUSY, world.id(),
                Messages.english("worldrules.world_full", world.technicalName(), limit));
    }

    public synchronized WorldUseToken reserve(UUID player, WorldCatalogEntry world) {
        WorldOperationResult check = check(player, world);
        if (!check.successful()) {
            throw new IllegalStateException(check.message());
        }
        pending.computeIfAbsent(world.id(), ignored -> new HashMap<>()).merge(player, 1, Integer::sum);
        // Each token releases its reservation at most once, so repeated close calls do nothing.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) synchronized (this) {
                Map<UUID, Integer> players = pending.get(world.id());
                if (players == null) { return; }
                players.computeIfPresent(player, (ignored, count) -> count == 1 ? null : count - 1);
                if (players.isEmpty()) { pending.remove(world.id()); }
            }
        };
    }

    public synchronized WorldUseToken reserveBypassingLimit(UUID player, WorldCatalogEntry world) {
        // The bypass is registered before reserve so that its check passes; if reserve throws, the
        // bypass is removed and the error is rethrown.
        bypass.computeIfAbsent(world.id(), ignored -> new HashMap<>()).merge(player, 1, Integer::sum);
        WorldUseToken base;
        try {
            base = reserve(player, world);
        } catch (RuntimeException error) {
            releaseBypass(player, world.id());
            throw error;
        }
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            // The finally block drops the bypass even when releasing the reservation throws.
            if (closed.compareAndSet(false, true)) {
                try { base.close(); }
                finally { synchronized (this) { releaseBypass(player, world.id()); } }
            }
        };
    }

    private void releaseBypass(UUID player, int worldId) {
        Map<UUID, Integer> players = bypass.get(worldId);
        if (players == null) { return; }
        players.computeIfPresent(player, (ignored, count) -> count == 1 ? null : count - 1);
        if (players.isEmpty()) { bypass.remove(worldId); }
    }
}
