package pl.mc.hazam.multiworldmanager.api.worldrules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deep, immutable, order-keeping copies of setting values. Unlike Map.copyOf, null values are
 * kept; the copies still equal ordinary maps, lists and sets with the same content.
 */
public final class WorldFlagSnapshot {
    private WorldFlagSnapshot() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> copyOf(Map<String, Object> values) {
        return (Map<String, Object>) freeze(values);
    }

    /** Maps, lists and sets are copied and frozen at every depth; other values pass through. */
    public static Object freeze(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, freeze(item)));
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(item -> copy.add(freeze(item)));
            return Collections.unmodifiableList(copy);
        }
        if (value instanceof Set<?> set) {
            Set<Object> copy = new LinkedHashSet<>();
            set.forEach(item -> copy.add(freeze(item)));
            return Collections.unmodifiableSet(copy);
        }
        return value;
    }
}
