/*
 * Keeps a per-thread frame while PlayerList.respawn runs for a profile respawn, so hooks called
 * from inside that native code can steer it. destination supplies the requested transition,
 * consume conditionally applies the respawn config, copy hands the replacement to the caller, and
 * sourceKeepInventory reports the rule captured at the start. Outside a scope, every hook returns
 * null, does nothing extra, or runs the original code.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileRespawnBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

public final class MinecraftRespawnScope {
    private record Frame(ServerPlayer old, boolean keepAll, boolean keepInventory, TeleportTransition target,
                         Consumer<ServerPlayer> handoff) {}

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    /**
     * Set only while the copy for a replacement runs, so sourceKeepInventory answers for that
     * replacement alone.
     */
    private static final ThreadLocal<ServerPlayer> COPYING = new ThreadLocal<>();

    private MinecraftRespawnScope() {
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    static ServerPlayer replace(MinecraftServer server,
                                ServerPlayer old,
                                ProfileRespawnBridge.Request request,
                                ServerLevel level,
                                Consumer<ServerPlayer> handoff) {
        // Scopes cannot nest, and they must run on the server thread, since hooks read
        // thread-local state.
        if (!server.isSameThread() || CURRENT.get() != null)
            throw new IllegalStateException("Invalid or nested native respawn scope");
        TransferPosition p = request.destination();
        TeleportTransition target = new TeleportTransition(level, new Vec3(p.x(), p.y(), p.z()),
                Vec3.ZERO, p.yaw(), p.pitch(), TeleportTransition.DO_NOTHING);
        // The old level's KEEP_INVENTORY value is read once, before the native respawn starts, and
        // kept in the frame.
        CURRENT.set(new Frame(old, request.keepAll(), old.level().getGameRules()
                .get(GameRules.KEEP_INVENTORY), target, handoff));
        try {
            // keepAll selects the removal reason: CHANGED_DIMENSION when true, KILLED otherwise.
            return server.getPlayerList().respawn(old, request.keepAll(),
                    request.keepAll() ? Entity.RemovalReason.CHANGED_DIMENSION : Entity.RemovalReason.KILLED);
        } finally {
            // Clearing in finally ensures a failed respawn leaves no frame behind to steer a later
            // respawn.
            CURRENT.remove();
        }
    }

    public static TeleportTransition destination(ServerPlayer old) {
        Frame frame = CURRENT.get();
        if (frame == null) return null;
        if (frame.old() != old) throw new IllegalStateException("Foreign source in native respawn scope");
        return frame.target();
    }

    public static void consume(ServerPlayer old, boolean requested,
                               Function<Boolean, TeleportTransition> original) {
        Frame frame = CURRENT.get();
        // Acts only for the scoped player, when requested is true and a respawn config exists. The
        // original runs with false as a probe, and runs again with true only if its level and
        // position equal the scope's target.
        if (frame == null || frame.old() != old || !requested || old.getRespawnConfig() == null) return;
        TeleportTransition probe = original.apply(false);
        TeleportTransition target = frame.target();
        if (probe.newLevel() == target.newLevel() && probe.position().equals(target.position()))
            original.apply(true);
    }

    public static void copy(ServerPlayer replacement, ServerPlayer old,
                            boolean keepAll, Runnable original) {
        Frame frame = CURRENT.get();
        if (frame == null) {
            original.run();
            return;
        }
        if (frame.old() != old || frame.keepAll() != keepAll)
            throw new IllegalStateException("Foreign native respawn copy");
        if (COPYING.get() != null) throw new IllegalStateException("Nested native profile copy");
        // The handoff runs before the original copy, so the caller owns the replacement before any
        // data reaches it.
        frame.handoff().accept(replacement);
        COPYING.set(replacement);
        try {
            original.run();
        } finally {
            COPYING.remove();
        }
    }

    public static Boolean sourceKeepInventory(ServerPlayer replacement) {
        Frame frame = CURRENT.get();
        // The tri-state Boolean returns null outside a scope or outside the copy of this
        // replacement.
        return frame != null && COPYING.get() == replacement ? frame.keepInventory() : null;
    }
}
