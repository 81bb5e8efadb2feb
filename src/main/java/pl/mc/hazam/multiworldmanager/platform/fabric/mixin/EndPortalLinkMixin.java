/*
 * When the source level has a custom End link, touching the portal only registers the entity as
 * inside it, and the destination lookup goes to PortalLinkHooks.route. Levels without a custom
 * link, and levels that are not a ServerLevel, keep the vanilla path.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.modules.portals.PortalKind;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PortalLinkHooks;

/** Routes End portals through a custom world link when one is configured. */
@Mixin(EndPortalBlock.class)
public abstract class EndPortalLinkMixin {
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void hazam$customExit(BlockState state, Level level, BlockPos pos, Entity actor,
                                  InsideBlockEffectApplier effects, boolean moved, CallbackInfo result) {
        if (level instanceof ServerLevel source && PortalLinkHooks.hasCustomLink(source, PortalKind.END)) {
            // canUsePortal(false) is checked before marking, so entities that cannot use portals
            // are not registered. The vanilla body is cancelled either way.
            if (actor.canUsePortal(false)) actor.setAsInsidePortal((Portal) this, pos);
            result.cancel();
        }
    }

    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void hazam$link(ServerLevel source, Entity actor, BlockPos entrance,
                            CallbackInfoReturnable<TeleportTransition> result) {
        // When route reports true, a null transition is returned and vanilla's own destination is
        // not computed. Otherwise the vanilla method runs.
        if (PortalLinkHooks.route(source, actor, entrance, PortalKind.END, null)) {
            result.setReturnValue(null);
        }
    }
}
