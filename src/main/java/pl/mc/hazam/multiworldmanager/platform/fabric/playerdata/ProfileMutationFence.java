/*
 * Holds, per server, at most one lease for each player UUID, with at most 256 leases per server.
 * Each lease is bound to one ServerPlayer instance and to that player's ender chest inventory and
 * food data objects. While a lease is held, the blocks queries report that player and its
 * containers as blocked, except on a thread running mutate with the matching lease; restore also
 * keeps progress blocked during the mutation. Changes to a lease, and mutate, must run on the
 * server thread, and the shared maps are guarded by the class monitor. A lease starts with hold.
 * It can move to a replacement instance with handoff, or be rebound with refreshContainers. It
 * ends with release, or when stopped forgets the server.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player-scoped critical section for transaction-critical mutations.
 *
 * <p>A held lease can be handed to a replacement ServerPlayer instance of the
 * same player instead of being released.
 */
public final class ProfileMutationFence {
	/**
	 * The generation is random for each hold, so a lease from an earlier hold of the same player
	 * does not match the current one.
	 */
	public record Lease(UUID playerId, UUID generation) { }
	private record Held(Lease lease, ServerPlayer player, List<Object> containers) { }
	/**
	 * Identity-keyed, so servers are told apart by instance rather than by equals.
	 */
	private static final Map<MinecraftServer, Map<UUID, Held>> HELD =
			new IdentityHashMap<>();
	/**
	 * Reverse index, by container identity, to the player it was bound for, so blocksContainer can
	 * work from a container alone.
	 */
	private static final Map<Object, ServerPlayer> CONTAINERS =
			new IdentityHashMap<>();
	/**
	 * Lease of the mutate call running on this thread, if any.
	 */
	private static final ThreadLocal<Lease> MUTATING = new ThreadLocal<>();
	/**
	 * Lease of the restore call running on this thread, if any.
	 */
	private static final ThreadLocal<Lease> RESTORING = new ThreadLocal<>();

	private ProfileMutationFence() { }

	public static synchronized Lease hold(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		thread(server);
		Map<UUID, Held> held = HELD.computeIfAbsent(server, ignored -> new HashMap<>());
		// Refuses a second hold for the same UUID, and refuses a hold when 256 are already held on
		// this server.
		if (held.size() >= 256 || held.containsKey(player.getUUID())) {
			throw new IllegalStateException("Player profile fence already held or budget exhausted");
		}
		Lease lease = new Lease(player.getUUID(), UUID.randomUUID());
		held.put(player.getUUID(), binding(lease, player));
		return lease;
	}

	public static synchronized void release(MinecraftServer server, Lease lease) {
		Held held = require(server, lease);
		Map<UUID, Held> map = HELD.get(server);
		map.remove(lease.playerId());
		unindex(held);
		if (map.isEmpty()) {
			HELD.remove(server);
		}
	}

	/** Same-thread ServerPlayer replacement; the lease stays held throughout. */
	public static synchronized void handoff(MinecraftServer server, Lease lease,
			ServerPlayer previous, ServerPlayer replacement) {
		Held held = require(server, lease);
		// Accepted only when previous is the bound instance and is already removed. The
		// replacement must be a different, live instance with the lease's UUID on the same server.
		if (held.player() != previous || previous == replacement || !previous.isRemoved()
				|| replacement.isRemoved() || replacement.level().getServer() != server
				|| !replacement.getUUID().equals(lease.playerId())) {
			throw new IllegalStateException("Invalid native respawn fence handoff");
		}
		// The old containers are unindexed before the new binding indexes the replacement's
		// containers.
		unindex(held);
		HELD.get(server).put(lease.playerId(), binding(lease, replacement));
	}

	/** Rebinds the held player's current containers to the lease. */
	public static synchronized void refreshContainers(MinecraftServer server, Lease lease) {
		Held held = require(server, lease);
		unindex(held);
		HELD.get(server).put(lease.playerId(), binding(lease, held.player()));
	}

	private static Held binding(Lease lease, ServerPlayer player) {
		// The ender chest inventory and food data objects are the containers that blocksContainer
		// can resolve to this player.
		List<Object> containers = List.of(player.getEnderChestInventory(), player.getFoodData());
		for (Object container : containers) {
			CONTAINERS.put(container, player);
		}
		return new Held(lease, player, containers);
	}

	private static void unindex(Held held) {
		for (Object container : held.containers()) {
			// The two-argument remove drops an entry only while it still maps to this player, so a
			// container already rebound to another player keeps its entry.
			CONTAINERS.remove(container, held.player());
		}
	}

	public static <T> T mutate(MinecraftServer server, Lease lease, Supplier<T> action) {
		// Only the lease check holds the class monitor; the action itself runs without it.
		synchronized (ProfileMutationFence.class) {
			require(server, lease);
		}
		// Saving the previous value lets calls nest. For example, mutate with lease A inside
		// mutate with lease B restores B when the inner call exits.
		Lease previous = MUTATING.get();
		MUTATING.set(lease);
		try {
			return action.get();
		} finally {
			if (previous == null) {
				MUTATING.remove();
			} else {
				MUTATING.set(previous);
			}
		}
	}

	/** Runs a permitted mutation while progress stays blocked. */
	public static <T> T restore(MinecraftServer server, Lease lease, Supplier<T> action) {
		// Nesting is handled as in mutate. The lease stays in RESTORING for the whole mutation,
		// which keeps blocksProgress true.
		Lease previous = RESTORING.get();
		RESTORING.set(lease);
		try {
			return mutate(server, lease, action);
		} finally {
			if (previous == null) {
				RESTORING.remove();
			} else {
				RESTORING.set(previous);
			}
		}
	}

	public static synchronized boolean held(MinecraftServer server, UUID player) {
		Map<UUID, Held> map = HELD.get(server);
		return map != null && map.containsKey(player);
	}

	/** Returns the lease retained for this exact player instance. */
	static synchronized Lease currentLease(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		thread(server);
		Map<UUID, Held> map = HELD.get(server);
		Held held = map == null ? null : map.get(player.getUUID());
		// Another ServerPlayer instance with the same UUID does not count; the bound instance
		// itself must be passed.
		if (held == null || held.player() != player) {
			throw new IllegalStateException("Recovery validation requires this player's retained fence");
		}
		return held.lease();
	}

	public static synchronized boolean anyHeld(MinecraftServer server) {
		Map<UUID, Held> map = HELD.get(server);
		return map != null && !map.isEmpty();
	}

	public static synchronized boolean blocksMutations(ServerPlayer player) {
		Map<UUID, Held> map = HELD.get(player.level().getServer());
		Held held = map == null ? null : map.get(player.getUUID());
		// Blocked unless this thread is inside mutate with this exact lease and the player is the
		// bound instance. A stale instance with the same UUID stays blocked even inside mutate.
		return held != null && (!held.lease().equals(MUTATING.get()) || held.player() != player);
	}

	public static synchronized boolean blocksProgress(ServerPlayer player) {
		Map<UUID, Held> map = HELD.get(player.level().getServer());
		Held held = map == null ? null : map.get(player.getUUID());
		// Progress is blocked whenever mutations are, and also inside restore for this lease,
		// where mutations are allowed.
		return held != null && (blocksMutations(player) || held.lease().equals(RESTORING.get()));
	}

	public static synchronized boolean blocksContainer(Object container) {
		ServerPlayer player = CONTAINERS.get(container);
		// A container that was never bound, or whose player holds no lease, is not blocked.
		return player != null && blocksMutations(player);
	}

	/**
	 * Forgets every lease on the server and their container entries, with no thread or lease
	 * checks.
	 */
	public static synchronized void stopped(MinecraftServer server) {
		Map<UUID, Held> map = HELD.remove(server);
		if (map == null) {
			return;
		}
		for (Held held : map.values()) {
			unindex(held);
		}
	}

	private static Held require(MinecraftServer server, Lease lease) {
		thread(server);
		Map<UUID, Held> map = HELD.get(server);
		Held held = map == null ? null : map.get(lease.playerId());
		// The generation must match as well, so a lease from an earlier hold is rejected as stale.
		if (held == null || !held.lease().equals(lease)) {
			throw new IllegalStateException("Stale player profile fence");
		}
		return held;
	}

	private static void thread(MinecraftServer server) {
		if (!server.isSameThread()) {
			throw new IllegalStateException("Profile fence changes require the server thread");
		}
	}
}
