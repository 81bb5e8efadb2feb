/*
 * Hands PlayerList's save, remove and respawn to the MinecraftPlayerDataLifecycle bound to the
 * player's server. Each hook asks the lifecycle first and falls back to vanilla when no lifecycle
 * is bound or the lifecycle declines. Through PlayerListProfileAccess, profile code can also ask
 * whether a UUID is still held anywhere in the list's per-player structures. It can evict the
 * stats and advancement caches of a player who is not placed.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.MinecraftRespawnScope;
import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.PlayerListProfileAccess;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftPlayerDataLifecycle;

@Mixin(PlayerList.class)
abstract class ProfilePlayerListMixin implements PlayerListProfileAccess {

    @Shadow @Final private List<ServerPlayer> players;

    @Shadow @Final private Map<UUID, ServerPlayer> playersByUUID;

    @Shadow @Final private Map<UUID, ServerStatsCounter> stats;

    @Shadow @Final private Map<UUID, PlayerAdvancements> advancements;

    @Override
    public boolean hworld$hasProfileOwner(UUID playerId) {
        // A UUID counts as owned if any of the four structures holds it. For example, a player who
        // has left but whose advancements are still cached yields true.
        return this.playersByUUID.containsKey(playerId)
                || this.stats.containsKey(playerId)
                || this.advancements.containsKey(playerId)
                || this.players.stream().anyMatch(player -> player.getUUID().equals(playerId));
    }

    @Override
    public void hworld$forgetUnplaced(ServerPlayer actor) {
        UUID playerId = actor.getUUID();
        // A player counts as placed when it appears in either the UUID map or the player list.
        if (this.playersByUUID.containsKey(playerId)
                || this.players.stream().anyMatch(player -> player.getUUID().equals(playerId))) {
            // Only an unplaced player's caches may be evicted. A placed player throws instead, so
            // its live stats and advancements are left untouched.
            throw new IllegalStateException("Cannot evict profile caches of a placed player");
        }
        this.stats.remove(playerId);
        this.advancements.remove(playerId);
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void hworld$saveProfile(ServerPlayer actor, CallbackInfo callback) {
        MinecraftPlayerDataLifecycle lifecycle = MinecraftPlayerDataLifecycle.bound(
                actor.level().getServer());
        // True means the lifecycle has handled the save itself, so vanilla's save is skipped.
        // False, or no bound lifecycle, lets vanilla write.
        if (lifecycle != null && lifecycle.save(actor)) {
            callback.cancel();
        }
    }

    @WrapMethod(method = "remove")
    private void hworld$finalSave(ServerPlayer actor, Operation<Void> original) {
        MinecraftPlayerDataLifecycle lifecycle = MinecraftPlayerDataLifecycle.bound(
                actor.level().getServer());
        // The lifecycle receives the vanilla removal as a callback, so it decides whether and when
        // that removal runs. When it returns false, or no lifecycle is bound, vanilla removal runs
        // directly here.
        if (lifecycle == null || !lifecycle.remove(actor, () -> original.call(actor))) {
            original.call(actor);
        }
    }

    @WrapMethod(method = "respawn")
    private ServerPlayer hworld$profileRespawn(
            ServerPlayer actor,
            boolean keepInventory,
            Entity.RemovalReason removalReason,
            Operation<ServerPlayer> original
    ) {
        MinecraftPlayerDataLifecycle lifecycle = MinecraftPlayerDataLifecycle.bound(
                actor.level().getServer());
        // Deferred inventory respawn is tried first. On success the existing actor instance is
        // returned instead of the new player that vanilla respawn creates.
        if (lifecycle != null && lifecycle.deferInventoryRespawn(
                actor, keepInventory, removalReason)) {
            return actor;
        }
        // While MinecraftRespawnScope is active, the lifecycle's respawn is bypassed and only the
        // vanilla path below can run.
        if (!MinecraftRespawnScope.active()
                && lifecycle != null
                && lifecycle.respawn(actor, keepInventory)) {
            return actor;
        }
        // The vanilla path returns the freshly created ServerPlayer.
        return original.call(actor, keepInventory, removalReason);
    }
}
