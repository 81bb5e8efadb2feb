// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules (the game rule values of a save); not the game's code.
package net.minecraft.world.level.gamerules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final GameRule<Boolean> PVP = new GameRule<>("pvp", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>("natural_health_regeneration", true);
    private static final List<GameRule<?>> RULES = List.of(PVP, ADVANCE_WEATHER, KEEP_INVENTORY, NATURAL_HEALTH_REGENERATION);

    private final Map<GameRule<?>, Object> values = new LinkedHashMap<>();

    public GameRules() {
        RULES.forEach(rule -> values.put(rule, rule.defaultValue()));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.get(rule);
    }

    /**
     * The server argument is ignored in this stub, while the game uses it to act on the changed
     * rule.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        values.forEach((rule, value) -> tag.putBoolean(rule.id(), (Boolean) value));
        return tag;
    }

    public void load(CompoundTag tag) {
        RULES.forEach(rule -> values.put(rule, tag.getBooleanOr(rule.id(), (Boolean) rule.defaultValue())));
    }
}
