/*
 * Lets the world manager decide whether PvP is allowed in each server level, starting from the
 * value the vanilla check returned. That value, the catalog from the manager's current snapshot
 * and the level's dimension id are passed to WorldPvpRule.allowed.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPvpRule;

@Mixin(ServerLevel.class)
public abstract class WorldPvpMixin {
    @Inject(
            method = "isPvpAllowed",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hazam$worldPvp(
            CallbackInfoReturnable<Boolean> result
    ) {
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        // With no active manager, the vanilla result stands.
        if (manager == null) {
            return;
        }
        ServerLevel level = (ServerLevel) (Object) this;
        // The dimension is identified by its full namespaced id string.
        result.setReturnValue(WorldPvpRule.allowed(
                manager.snapshot().catalog(),
                level.dimension().identifier().toString(),
                result.getReturnValue()
        ));
    }
}
