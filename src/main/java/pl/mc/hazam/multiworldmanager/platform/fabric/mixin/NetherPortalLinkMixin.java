/*
 * Gives PortalLinkHooks the first chance at every nether portal destination lookup. It passes the
 * source level, the entity, the entrance position, the NETHER kind and this portal block.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.modules.portals.PortalKind;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PortalLinkHooks;

@Mixin(NetherPortalBlock.class)
public abstract class NetherPortalLinkMixin {
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void hazam$link(ServerLevel source, Entity actor, BlockPos entrance,
            CallbackInfoReturnable<TeleportTransition> result) {
        if (PortalLinkHooks.route(source, actor, entrance, PortalKind.NETHER,
                (NetherPortalBlock) (Object) this)) {
            // When the hook reports that it routed the entity, vanilla's lookup is skipped and the
            // destination is null. Otherwise the vanilla destination logic runs unchanged.
            result.setReturnValue(null);
        }
    }
}
