/*
 * Declares hworld$ hooks that capture a player's statistics as JSON, decode JSON into a
 * stat-to-count map, and replace a player's statistics.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

public interface StatisticsProfileAccess {
    JsonElement hworld$captureStatistics();
    Map<Stat<?>, Integer> hworld$decodeStatistics(JsonElement data);
    void hworld$replaceStatistics(Map<Stat<?>, Integer> values, ServerPlayer player);
}
