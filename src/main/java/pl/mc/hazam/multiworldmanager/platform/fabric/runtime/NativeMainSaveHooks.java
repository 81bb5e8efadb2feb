/*
 * Keeps one NativeMainSaveGuard per server in a weak map and routes native main player-data saves
 * through it. Lease-changing calls must run on the server thread and are synchronized on the
 * class. A guard is created lazily on the first hold and dropped once nothing remains protected.
 * Save-path hooks consult the guard and the profile mutation fence to rewrite or block native
 * writes, and stopped discards both for a server.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSaveGuard;
import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSnapshot;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;

/** Per-server guards that protect native MAIN player saves. */
public final class NativeMainSaveHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Weak keys let a discarded server's guard be collected; every access goes through
     * synchronized methods because WeakHashMap itself is not thread-safe.
     */
    private static final Map<MinecraftServer, NativeMainSaveGuard> GUARDS = new WeakHashMap<>();
    /**
     * Budget handed to each new guard: 64 × 1024 × 1024 = 67,108,864.
     */
    private static final long SERVER_BUDGET = 64L * 1024 * 1024;

    private NativeMainSaveHooks() {
    }

    /** Holds a snapshot under this server's guard, creating the guard when needed. */
    public static synchronized NativeMainSaveGuard.Lease holdMain(
            MinecraftServer server, NativeMainSnapshot snapshot) {
        requireThread(server);
        // Snapshots from any other data version are rejected before a guard is created.
        if (snapshot.dataVersion() != SharedConstants.getCurrentVersion().dataVersion().version()) {
            throw new IllegalArgumentException("Native main protection requires the current Minecraft data version");
        }
        return GUARDS.computeIfAbsent(server, ignored -> new NativeMainSaveGuard(SERVER_BUDGET))
                .hold(snapshot);
    }

    /** Replaces a previous lease with a new snapshot, or holds a fresh one when there is none. */
    public static synchronized NativeMainSaveGuard.Lease adoptMain(
            MinecraftServer server, NativeMainSaveGuard.Lease previous, NativeMainSnapshot snapshot) {
        requireThread(server);
        // With no previous lease, adopting is the same as a first hold, including guard creation.
        if (previous == null) {
            return holdMain(server, snapshot);
        }
        if (snapshot.dataVersion() != SharedConstants.getCurrentVersion().dataVersion().version()) {
            throw new IllegalArgumentException("Native main protection requires the current Minecraft data version");
        }
        // Replacement needs an existing guard; unlike holdMain, this never creates one.
        NativeMainSaveGuard guard = GUARDS.get(server);
        if (guard == null) {
            throw new IllegalStateException("Missing incident MAIN protection");
        }
        return guard.replace(previous, snapshot);
    }

    /** Releases a lease once MAIN is restored; drops the guard when nothing remains protected. */
    public static synchronized void mainRestored(MinecraftServer server, NativeMainSaveGuard.Lease lease) {
        requireThread(server);
        NativeMainSaveGuard guard = GUARDS.get(server);
        if (guard == null) {
            throw new IllegalStateException("No native main protection on this server");
        }
        guard.mainRestored(lease);
        // Dropping an empty guard lets later save hooks find no guard and pass writes through
        // unchanged.
        if (!guard.hasProtection()) {
            GUARDS.remove(server);
        }
    }

    /** Verifies that the lease is still held by this server's guard. */
    public static synchronized void verifyMainLease(MinecraftServer server, NativeMainSaveGuard.Lease lease) {
        requireThread(server);
        NativeMainSaveGuard guard = GUARDS.get(server);
        if (guard == null) {
            throw new IllegalStateException("Missing runtime MAIN protection");
        }
        guard.verifyLease(lease);
    }

    /** Returns the document to save under the lease's protection. */
    public static synchronized CompoundTag protectedDocument(MinecraftServer server,
            NativeMainSaveGuard.Lease lease, CompoundTag fresh, ProfileStorageLimits limits) {
        requireThread(server);
        NativeMainSaveGuard guard = GUARDS.get(server);
        if (guard == null) {
            throw new IllegalStateException("Missing native MAIN protection");
        }
        return guard.protectedDocument(lease, fresh, limits);
    }

    /**
     * Non-server players, and servers without a guard, keep the output unchanged. A guard failure
     * is logged and rethrown rather than falling back to the unfiltered document.
     */
    public static CompoundTag filter(Player player, CompoundTag output) {
        if (player instanceof ServerPlayer serverPlayer) {
            NativeMainSaveGuard guard = guard(serverPlayer.level().getServer());
            if (guard == null) {
                return output;
            }
            try {
                return guard.filter(player.getUUID(), output);
            } catch (RuntimeException failure) {
                LOGGER.error("MAIN SAVE blocked for player {}: protection failed; refusing unprotected write",
                        player.getUUID(), failure);
                throw failure;
            }
        }
        return output;
    }

    public static boolean suppressAdvancements(ServerPlayer player) {
        // A held mutation fence suppresses advancement writes even when no guard exists.
        if (ProfileMutationFence.held(player.level().getServer(), player.getUUID())) {
            return true;
        }
        NativeMainSaveGuard guard = guard(player.level().getServer());
        return guard != null && guard.suppressNativeJson(player.getUUID());
    }

    public static boolean suppressStatistics(MinecraftServer server, Path nativeFile) {
        NativeMainSaveGuard guard = guard(server);
        boolean fenced = ProfileMutationFence.anyHeld(server);
        // With no fence held on the server and no active protection, statistics are written
        // normally without inspecting the filename.
        if (!fenced && (guard == null || !guard.hasProtection())) {
            return false;
        }
        // Fail closed when the filename cannot be tied to a canonical player UUID.
        String name = nativeFile.getFileName().toString();
        try {
            if (!name.endsWith(".json")) {
                throw new IllegalArgumentException("Unexpected statistics filename");
            }
            // Strips the five-character suffix, leaving the text that must parse as a UUID.
            String id = name.substring(0, name.length() - ".json".length());
            UUID player = UUID.fromString(id);
            // UUID.fromString also accepts non-canonical text such as uppercase hex, so the round
            // trip rejects any name that differs from the lowercase canonical form.
            if (!player.toString().equals(id)) {
                throw new IllegalArgumentException("Noncanonical statistics identity");
            }
            return ProfileMutationFence.held(server, player) || guard != null && guard.suppressNativeJson(player);
        } catch (IllegalArgumentException invalid) {
            // The protection check is repeated; if it no longer holds, an unparseable name is
            // written normally, otherwise the write is blocked.
            if (!fenced && (guard == null || !guard.hasProtection())) {
                return false;
            }
            LOGGER.error("MAIN SAVE blocked: cannot establish statistics owner for {} while native protection is active",
                    nativeFile);
            return true;
        }
    }

    /** Drops all guard and fence state for a stopped server. */
    public static synchronized void stopped(MinecraftServer server) {
        // Removes the guard even if leases are still held on it.
        GUARDS.remove(server);
        ProfileMutationFence.stopped(server);
    }

    private static synchronized NativeMainSaveGuard guard(MinecraftServer server) {
        return GUARDS.get(server);
    }

    /**
     * Only lease changes call this; the save-path hooks run without the thread check.
     */
    private static void requireThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Native main lease changes require the server thread");
        }
    }
}
