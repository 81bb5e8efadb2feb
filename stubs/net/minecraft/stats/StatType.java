// Stand-in for Minecraft's net.minecraft.stats.StatType (a kind of statistic); not the game's code.
package net.minecraft.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** A kind of statistic; each counted value has one statistic, named by the value's id. */
public class StatType<T> {
    private final Function<T, Identifier> key;
    private final Map<Identifier, Stat<T>> stats = new LinkedHashMap<>();

    public StatType(Function<T, Identifier> key) {
        this.key = key;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(key.apply(value), id -> new Stat<>(this, value));
    }

    Identifier key(T value) {
        return key.apply(value);
    }

    /** The statistic known for the id, or null when this kind has none. */
    Stat<T> byId(Identifier id) {
        return stats.get(id);
    }
}
