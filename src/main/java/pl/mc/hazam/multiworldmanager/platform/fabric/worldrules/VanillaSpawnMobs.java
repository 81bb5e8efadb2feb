/*
 * Builds, once, a sorted map from each vanilla mob id to its spawn category name, plus an index
 * from category to ids. It does this by reflecting over the public static EntityType fields of
 * EntityTypes. The remaining methods read these two maps and expose "spawn."-prefixed flag
 * parameters for the mob ids.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

/** Enumerates vanilla mob entity types and their spawn categories. */
public final class VanillaSpawnMobs {
    private VanillaSpawnMobs() {
    }

    /**
     * This holder builds both maps when they are first used rather than when VanillaSpawnMobs
     * itself loads.
     */
    private static final class Catalog {
        static final Map<String, String> TYPES = collect();
        /**
         * This must come after TYPES, because group() reads TYPES during static initialisation.
         */
        static final Map<String, List<String>> CATEGORIES = group();

        private static Map<String, String> collect() {
            TreeMap<String, String> result = new TreeMap<>();
            for (Field field : EntityTypes.class.getFields()) {
                // Keeps only static EntityType fields whose type argument is a Class that extends
                // Mob. Wildcard or type-variable arguments fail the Class test and are skipped.
                if (Modifier.isStatic(field.getModifiers())
                        && field.getType() == EntityType.class
                        && field.getGenericType() instanceof ParameterizedType generic
                        && generic.getActualTypeArguments()[0] instanceof Class<?> entityClass
                        && Mob.class.isAssignableFrom(entityClass)) {
                    try {
                        EntityType<?> type = (EntityType<?>) field.get(null);
                        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                        // Only ids in the minecraft namespace are kept.
                        if (id != null && id.getNamespace().equals("minecraft")) {
                            // The TreeMap keeps ids sorted, so iteration and parameters() follow
                            // id order.
                            result.put(id.toString(), NaturalSpawnRules.category(type.getCategory()));
                        }
                    } catch (IllegalAccessException failure) {
                        throw new IllegalStateException("Cannot read vanilla mob catalog", failure);
                    }
                }
            }
            return Collections.unmodifiableMap(result);
        }

        private static Map<String, List<String>> group() {
            HashMap<String, List<String>> result = new HashMap<>();
            // Ids are appended in TYPES' sorted order, so each category list is sorted too.
            TYPES.forEach((id, category) -> result.computeIfAbsent(category, ignored -> new ArrayList<>()).add(id));
            // Each list is replaced by an unmodifiable copy before the map itself is copied.
            result.replaceAll((category, ids) -> List.copyOf(ids));
            return Map.copyOf(result);
        }
    }

    public static Map<String, String> types() {
        return Catalog.TYPES;
    }

    public static List<String> category(String category) {
        // A category with no vanilla mobs, or an unknown name, gives an empty list.
        return Catalog.CATEGORIES.getOrDefault(category, List.of());
    }

    /** Returns the {@code spawn.} flag parameter for each vanilla mob id. */
    public static List<String> parameters() {
        // For example, "minecraft:zombie" becomes "spawn.minecraft:zombie".
        return types().keySet().stream().map(id -> "spawn." + id).toList();
    }

    public static boolean parameter(String parameter) {
        // Returns true only when the text after the "spawn." prefix is a known vanilla mob id.
        // Null and unprefixed strings give false.
        return parameter != null && parameter.startsWith("spawn.")
                && types().containsKey(parameter.substring("spawn.".length()));
    }
}
