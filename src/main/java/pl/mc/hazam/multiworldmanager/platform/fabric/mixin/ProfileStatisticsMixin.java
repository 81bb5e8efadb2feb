/*
 * Lets profile code capture, decode and swap a ServerStatsCounter's statistics through
 * StatisticsProfileAccess. Capture uses the counter's own toJson, and decoding uses its
 * STATS_CODEC. A captured value can therefore be decoded and then passed to the replace step.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.StatisticsProfileAccess;

@Mixin(ServerStatsCounter.class)
abstract class ProfileStatisticsMixin extends StatsCounter implements StatisticsProfileAccess {

    @Shadow @Final private static Codec<Map<Stat<?>, Integer>> STATS_CODEC;

    @Shadow @Final private Set<Stat<?>> dirty;

    @Shadow protected abstract JsonElement toJson();

    @Override
    public JsonElement hworld$captureStatistics() {
        return this.toJson();
    }

    @Override
    public Map<Stat<?>, Integer> hworld$decodeStatistics(JsonElement value) {
        // getOrThrow throws on input the codec cannot parse. Any negative total is also rejected,
        // so a single bad entry fails the whole decode.
        Map<Stat<?>, Integer> decoded = STATS_CODEC.parse(JsonOps.INSTANCE, value).getOrThrow();
        if (decoded.values().stream().anyMatch(total -> total < 0)) {
            throw new IllegalArgumentException("Negative profile statistic");
        }
        // The caller receives an immutable copy of the decoded map.
        return Map.copyOf(decoded);
    }

    @Override
    public void hworld$replaceStatistics(Map<Stat<?>, Integer> replacement, ServerPlayer actor) {
        // Pending dirty marks are cleared first, because every key is re-marked below.
        this.dirty.clear();
        // Old keys are marked dirty before the map is cleared, and new keys after it is refilled.
        // The update sent to the actor therefore covers statistics dropped by the replacement as
        // well as added ones.
        this.dirty.addAll(this.stats.keySet());
        this.stats.clear();
        this.stats.putAll(replacement);
        this.dirty.addAll(this.stats.keySet());
        ((ServerStatsCounter) (Object) this).sendStats(actor);
    }
}
