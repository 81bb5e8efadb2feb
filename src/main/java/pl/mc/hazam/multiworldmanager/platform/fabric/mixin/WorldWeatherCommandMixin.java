/*
 * Runs after the server's weather command handler finishes and passes the same clear time, rain
 * time, rain and thunder values on to every level, so levels that keep their own weather can
 * record the command too.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.WorldWeatherAccess;

@Mixin(MinecraftServer.class)
public abstract class WorldWeatherCommandMixin {

    @Inject(method = "setWeatherParameters", at = @At("TAIL"))
    private void hazam$explicitWeather(
        int clearTime,
        int rainTime,
        boolean raining,
        boolean thundering,
        CallbackInfo callback
    ) {
        // The cast through Object is needed because the mixin class is not a MinecraftServer at
        // compile time. The cast to WorldWeatherAccess holds because WorldWeatherCycleMixin adds
        // that interface to ServerLevel.
        for (ServerLevel level : ((MinecraftServer) (Object) this).getAllLevels()) {
            ((WorldWeatherAccess) level).hazam$commandWeather(clearTime, rainTime, raining, thundering);
        }
    }
}
