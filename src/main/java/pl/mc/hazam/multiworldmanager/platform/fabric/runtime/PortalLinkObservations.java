/*
 * Records which portal carried an entity from one dimension to another on each running server,
 * logging each distinct route once and keeping a bounded history. resolved builds an Observation
 * from the source level, the portal and the destination, then adds it to that server's Cache while
 * holding the lock on the shared SERVERS map. The Cache refuses repeats and evicts its oldest
 * entry once it holds 256. snapshot reads the cache under the same lock, and stopped discards it.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortalLinkObservations {
    public record Observation(String fromDimension, String toDimension, String portalId) {}

    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Weak keys let a server's cache be collected once nothing else refers to the server.
     * WeakHashMap is not thread-safe, so every access below is inside synchronized (SERVERS).
     */
    private static final Map<MinecraftServer, Cache> SERVERS = new WeakHashMap<>();

    private PortalLinkObservations() {}

    public static void resolved(ServerLevel source, Portal portal, TeleportTransition destination) {
        // Calls made off the server's own thread are ignored, so only main-thread teleports are
        // recorded.
        if (source == null || portal == null || destination == null || !source.getServer().isSameThread()) {
            return;
        }
        // A runtime exception or linkage error while building or recording the observation is
        // swallowed, so the teleport itself goes on.
        try {
            // Block portals are named by their block registry id; any other Portal implementation
            // is named "class:" plus its class name.
            String portalId = portal instanceof Block block
                ? String.valueOf(BuiltInRegistries.BLOCK.getKey(block))
                : "class:" + portal.getClass().getName();
            Observation item = new Observation(
                source.dimension().identifier().toString(),
                destination.newLevel().dimension().identifier().toString(),
                portalId
            );
            boolean added;
            synchronized (SERVERS) {
                added = SERVERS
                    .computeIfAbsent(source.getServer(), ignored -> new Cache(256))
                    .record(item);
            }
            // record returns false for a repeat, so each route is logged only the first time it is
            // seen.
            if (added) {
                LOG.info(
                    "PORTAL OBSERVED from={} to={} portal={} ownership=NATIVE_OR_PROVIDER; no custom link created",
                    item.fromDimension(),
                    item.toDimension(),
                    item.portalId()
                );
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public static List<Observation> snapshot(MinecraftServer server) {
        synchronized (SERVERS) {
            Cache cache = SERVERS.get(server);
            return cache == null ? List.of() : cache.snapshot();
        }
    }

    public static void stopped(MinecraftServer server) {
        synchronized (SERVERS) {
            SERVERS.remove(server);
        }
    }

    static final class Cache {
        private final int limit;
        /**
         * Each observation is both key and value. Insertion order makes the first key the oldest,
         * and record evicts that key.
         */
        private final LinkedHashMap<Observation, Observation> values = new LinkedHashMap<>();

        Cache(int limit) {
            if (limit < 1) {
                throw new IllegalArgumentException("Invalid observation bound");
            }
            this.limit = limit;
        }

        boolean record(Observation item) {
            // Observations with a null field, or with any field longer than 256 characters, are
            // refused and not stored.
            if (item.fromDimension() == null
                || item.toDimension() == null
                || item.portalId() == null
                || item.fromDimension().length() > 256
                || item.toDimension().length() > 256
                || item.portalId().length() > 256) {
                return false;
            }
            if (values.containsKey(item)) {
                return false;
            }
            // With a limit of 256 and 256 entries stored, a new distinct item first removes the
            // earliest one, so the size never exceeds the limit.
            if (values.size() >= limit) {
                values.remove(values.keySet().iterator().next());
            }
            values.put(item, item);
            return true;
        }

        List<Observation> snapshot() {
            // Returns an immutable copy, so callers can iterate it after the lock is released.
            return List.copyOf(values.values());
        }
    }
}
