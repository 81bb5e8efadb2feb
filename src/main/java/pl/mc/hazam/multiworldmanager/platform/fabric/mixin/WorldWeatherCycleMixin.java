/*
 * Lets a level whose dimension WorldWeatherRule does not allow automatic weather keep its own
 * weather instead of the server-wide WeatherData. For such a level, getWeatherData returns a
 * per-level FrozenWeatherData loaded from the level's data storage. The weather cycle sees
 * ADVANCE_WEATHER as false, the reset after sleeping is skipped, and weather commands are stored
 * in the frozen data. When the level becomes automatic again, the frozen data is released. Weather
 * packets from the cycle go only to players in this level's dimension, and with no manager present
 * every level counts as automatic.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldWeatherRule;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.FrozenWeatherData;
import pl.mc.hazam.multiworldmanager.platform.fabric.worldrules.WorldWeatherAccess;

@Mixin(ServerLevel.class)
public abstract class WorldWeatherCycleMixin implements WorldWeatherAccess {

    /**
     * Loaded lazily on the first non-automatic access and kept for the level's lifetime; it stays
     * null while the level has only ever been automatic.
     */
    @Unique
    private FrozenWeatherData hazam$frozenWeather;

    /**
     * Set when getWeatherData ran in automatic mode with a catalog loaded but the frozen data was
     * not yet loaded. The next load then releases the data first, so weather frozen in an earlier
     * period is not reused.
     */
    @Unique
    private boolean hazam$automaticWeatherSeen;

    @Unique
    private boolean hazam$automaticWeather() {
        ServerLevel level = (ServerLevel) (Object) this;
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        // With no manager, the answer is true, which leaves vanilla weather untouched; otherwise
        // the rule is looked up by the dimension's identifier string.
        return manager == null || WorldWeatherRule.allowed(
            manager.snapshot().catalog(),
            level.dimension().identifier().toString()
        );
    }

    @Unique
    private WeatherData hazam$localWeather() {
        ServerLevel level = (ServerLevel) (Object) this;
        // The first call loads or creates the stored data, applies a pending release, and syncs
        // the level's rain and thunder levels.
        if (hazam$frozenWeather == null) {
            hazam$frozenWeather = level.getDataStorage().computeIfAbsent(FrozenWeatherData.TYPE);
            if (hazam$automaticWeatherSeen) {
                hazam$frozenWeather.release();
            }
            // If the data is still frozen, the level's rain and thunder levels are set straight to
            // 1.0 or 0.0 from the returned weather. This makes the level show the restored state
            // at once instead of fading toward it.
            if (hazam$frozenWeather.frozen()) {
                WeatherData restored = hazam$frozenWeather.freeze(level.getServer().getWeatherData());
                level.setRainLevel(restored.isRaining() ? 1.0F : 0.0F);
                level.setThunderLevel(restored.isThundering() ? 1.0F : 0.0F);
            }
        }
        // The flag only matters for the first load, so it is cleared on every call.
        hazam$automaticWeatherSeen = false;
        return hazam$frozenWeather.freeze(level.getServer().getWeatherData());
    }

    /**
     * Runs at HEAD. For a non-automatic level it cancels the original method and returns the
     * per-level data; otherwise the original method runs after the bookkeeping below.
     */
    @Inject(method = "getWeatherData", at = @At("HEAD"), cancellable = true)
    private void hazam$weatherData(CallbackInfoReturnable<WeatherData> result) {
        if (!hazam$automaticWeather()) {
            result.setReturnValue(hazam$localWeather());
            return;
        }
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        // The flag is set only when a manager with a loaded catalog exists.
        if (manager != null && manager.snapshot().catalog() != null) {
            hazam$automaticWeatherSeen = true;
        }
        // Data that is already loaded is released at once, because the flag is only read while
        // loading.
        if (hazam$frozenWeather != null) {
            hazam$frozenWeather.release();
        }
    }

    @Redirect(
        method = "advanceWeatherCycle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/gamerules/GameRules;get("
                + "Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"
        )
    )
    private Object hazam$weatherCycleRule(GameRules rules, GameRule<?> rule) {
        // Only ADVANCE_WEATHER reads inside advanceWeatherCycle are replaced; any other rule read
        // there goes to the real GameRules.
        return rule == GameRules.ADVANCE_WEATHER && !hazam$automaticWeather()
            ? Boolean.FALSE
            : rules.get(rule);
    }

    @Inject(method = "resetWeatherCycle", at = @At("HEAD"), cancellable = true)
    private void hazam$keepWeatherAfterSleep(CallbackInfo callback) {
        // Cancelling stops sleeping from clearing frozen weather. hazam$localWeather still runs so
        // the frozen data is loaded.
        if (!hazam$automaticWeather()) {
            hazam$localWeather();
            callback.cancel();
        }
    }

    @Override
    public void hazam$commandWeather(
        int clearTime,
        int rainTime,
        boolean raining,
        boolean thundering
    ) {
        if (!hazam$automaticWeather()) {
            // hazam$localWeather must run first, because it is what fills hazam$frozenWeather;
            // without it command would be called on null for a level that was not yet loaded.
            hazam$localWeather();
            hazam$frozenWeather.command(clearTime, rainTime, raining, thundering);
        }
    }

    @Redirect(
        method = "advanceWeatherCycle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastAll("
                + "Lnet/minecraft/network/protocol/Packet;)V"
        )
    )
    private void hazam$dimensionWeatherPackets(PlayerList players, Packet<?> packet) {
        // Passing the dimension key keeps one level's rain or thunder change from being shown to
        // players in other levels.
        players.broadcastAll(packet, ((ServerLevel) (Object) this).dimension());
    }
}
