/*
 * Reports the source level, the portal in use and the resulting transition to
 * PortalLinkObservations after each portal processor computes its destination. The result is left
 * unchanged.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PortalLinkObservations;

/**
 * Passive observer only: records each resolved portal transition.
 */
@Mixin(PortalProcessor.class)
public abstract class PortalObservationMixin {
    @Shadow @Final private Portal portal;

    @Inject(method = "getPortalDestination", at = @At("RETURN"))
    private void hworld$observedDestination(ServerLevel source, Entity entity,
            CallbackInfoReturnable<TeleportTransition> result) {
        // Runs on each return of the method, so a null transition is reported too.
        PortalLinkObservations.resolved(source, portal, result.getReturnValue());
    }
}
