/*
 * Routes both ServerPlayer teleport entry points through PlayerTransferHooks.transfer, so moves to
 * a level pass through the world manager before vanilla teleport code runs. Each wrapper passes
 * the player, the requested level, a callback that performs the original teleport against a level
 * chosen by the hook, and a value of the wrapped method's return type. It also passes a cause for
 * the full-world policy, the destination as a TransferPosition, and the relative-movement flags.
 * The coordinate teleport reports TELEPORT and passes false. The transition teleport reports ENTER
 * and passes null.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PlayerTransferHooks;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTransferMixin {

    @WrapMethod(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z")
    private boolean hazam$teleportTo(
            ServerLevel level,
            double x,
            double y,
            double z,
            Set<Relative> relatives,
            float yRot,
            float xRot,
            boolean dismountVehicle,
            Operation<Boolean> original
    ) {
        // The callback receives the level the hook settled on, which may differ from the requested
        // one, and reuses every other original argument unchanged.
        return PlayerTransferHooks.transfer(
                (ServerPlayer) (Object) this,
                level,
                loaded -> original.call(loaded, x, y, z, relatives, yRot, xRot, dismountVehicle),
                Boolean.FALSE,
                FullWorldPolicyConfiguration.Cause.TELEPORT,
                position(level, x, y, z, yRot, xRot),
                relatives
        );
    }

    @WrapMethod(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;")
    private ServerPlayer hazam$transition(
            TeleportTransition transition,
            Operation<ServerPlayer> original
    ) {
        // The transition is rebuilt with the hook's level in place of newLevel, copying every
        // other component, so only the destination level changes.
        return PlayerTransferHooks.transfer(
                (ServerPlayer) (Object) this,
                transition.newLevel(),
                loaded -> original.call(new TeleportTransition(
                        loaded,
                        transition.position(),
                        transition.deltaMovement(),
                        transition.yRot(),
                        transition.xRot(),
                        transition.missingRespawnBlock(),
                        transition.asPassenger(),
                        transition.relatives(),
                        transition.postTeleportTransition()
                )),
                null,
                FullWorldPolicyConfiguration.Cause.ENTER,
                position(
                        transition.newLevel(),
                        transition.position().x,
                        transition.position().y,
                        transition.position().z,
                        transition.yRot(),
                        transition.xRot()
                ),
                transition.relatives()
        );
    }

    /**
     * Builds the destination record for the transfer hook from the level's catalog entry and the
     * raw coordinates and angles.
     */
    private static TransferPosition position(
            ServerLevel level,
            double x,
            double y,
            double z,
            float yRot,
            float xRot
    ) {
        // When no world manager is registered, the result is null, and the transfer receives no
        // position.
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        // The catalog is searched by the level's dimension identifier in string form.
        WorldCatalogEntry world = manager == null ? null : PlayerTransferHooks.find(
                manager,
                level.dimension().identifier().toString()
        );
        // A dimension with no catalog entry also yields null. Otherwise the entry's id and
        // dimension key are combined with the coordinates, for example x 10.5, y 64, z -3 with yaw
        // 90 and pitch 0.
        return world == null ? null : new TransferPosition(
                world.id(),
                world.dimensionKey(),
                x,
                y,
                z,
                yRot,
                xRot
        );
    }
}
