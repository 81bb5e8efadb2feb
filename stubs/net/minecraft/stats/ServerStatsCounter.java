// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter (one player's statistics file); not the game's code.
package net.minecraft.stats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.SharedConstants;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The statistics file holds {"stats": {type: {stat: value}}, "DataVersion": N}. */
public class ServerStatsCounter extends StatsCounter {
    private static final Codec<Map<Stat<?>, Integer>> STATS_CODEC = Codec.unboundedMap(Identifier.CODEC,
            Codec.unboundedMap(Identifier.CODEC, Codec.INT)).flatXmap(ServerStatsCounter::decode,
            values -> DataResult.success(encode(values)));

    private final Path file;
    private final Set<Stat<?>> dirty = new HashSet<>();

    /** Reads the file when it exists; an unreadable file is an error, not an empty record. */
    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                stats.putAll(STATS_CODEC.parse(JsonOps.INSTANCE, json.get("stats")).getOrThrow());
            } catch (IOException failure) {
                // The game logs a statistics file it cannot read or parse and goes on with no
                // statistics; this stub throws instead.
                throw new UncheckedIOException("Couldn't read statistics file " + file, failure);
            }
        }
    }

    private static DataResult<Map<Stat<?>, Integer>> decode(Map<Identifier, Map<Identifier, Integer>> byType) {
        Map<Stat<?>, Integer> values = new LinkedHashMap<>();
        for (var type : byType.entrySet()) {
            StatType<?> statType = Stats.type(type.getKey());
            if (statType == null) return DataResult.error(() -> "Unknown stat type: " + type.getKey());
            for (var value : type.getValue().entrySet()) {
                Stat<?> stat = statType.byId(value.getKey());
                if (stat == null) return DataResult.error(() -> "Unknown stat: " + type.getKey() + " " + value.getKey());
                values.put(stat, value.getValue());
            }
        }
        return DataResult.success(values);
    }

    private static Map<Identifier, Map<Identifier, Integer>> encode(Map<Stat<?>, Integer> values) {
        Map<Identifier, Map<Identifier, Integer>> byType = new LinkedHashMap<>();
        values.forEach((stat, value) -> byType.computeIfAbsent(Stats.typeId(stat.getType()), ignored -> new LinkedHashMap<>())
                .put(key(stat), value));
        return byType;
    }

    private static <T> Identifier key(Stat<T> stat) {
        return stat.getType().key(stat.getValue());
    }

    @Override
    public void setValue(Player player, Stat<?> stat, int value) {
        super.setValue(player, stat, value);
        dirty.add(stat);
    }

    protected JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.add("stats", STATS_CODEC.encodeStart(JsonOps.INSTANCE, Map.copyOf(stats)).getOrThrow());
        json.addProperty("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        return json;
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, toJson().toString(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // The game logs a failed save and carries on; this stub throws.
            throw new UncheckedIOException("Couldn't save statistics file " + file, failure);
        }
    }

    /** Sends the changed statistics to the player; the stand-in has no client, so they count as sent. */
    public void sendStats(ServerPlayer player) {
        dirty.clear();
    }
}
