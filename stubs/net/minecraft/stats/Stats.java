// Stand-in for Minecraft's net.minecraft.stats.Stats (the game's statistics); not the game's code.
package net.minecraft.stats;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>(id -> id);
    /**
     * Only the custom type exists here; the game also registers others, such as mined and crafted.
     */
    private static final Map<Identifier, StatType<?>> TYPES = Map.of(Identifier.withDefaultNamespace("custom"), CUSTOM);

    public static final Identifier DEATHS = makeCustomStat("deaths");
    public static final Identifier JUMP = makeCustomStat("jump");
    public static final Identifier PLAY_TIME = makeCustomStat("play_time");

    private Stats() {
    }

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        CUSTOM.get(id);
        return id;
    }

    static StatType<?> type(Identifier id) {
        return TYPES.get(id);
    }

    static Identifier typeId(StatType<?> type) {
        return TYPES.entrySet().stream().filter(entry -> entry.getValue() == type).map(Map.Entry::getKey).findFirst()
                .orElseThrow();
    }
}
