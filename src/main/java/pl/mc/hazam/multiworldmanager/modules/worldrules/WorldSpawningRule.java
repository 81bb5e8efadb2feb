/*
 * Reads and edits the "spawning" branch of a world's flag map. That branch holds one map per
 * category with a Boolean "spawn" switch, plus an optional "mobs" map of per-mob settings keyed by
 * mob id. Text parameters of the form spawn.<category> or spawn.minecraft:<id> are checked by
 * parameter and applied by edit, which first validates the branch and fills in defaults. On reads,
 * anything absent or not a map counts as enabled, and a per-mob Boolean override takes precedence
 * over its category switch.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * The spawning flag branch: a switch per fixed category plus optional per-mob overrides under "mobs".
 */
public final class WorldSpawningRule {
    public static final String KEY = "spawning";
    /**
     * Fixed order; defaults, addDefaults and parameters all follow it.
     */
    public static final List<String> CATEGORIES = List.of(
            "monster", "animal", "water_animal", "water_ambient",
            "water_underground_creature", "ambient", "axolotl", "misc");

    private WorldSpawningRule() {
    }

    /**
     * Lists only the category parameters; per-mob parameters are open-ended and are matched by
     * mobParameter instead.
     */
    public static List<String> parameters() {
        return CATEGORIES.stream().map(category -> "spawn." + category).toList();
    }

    public static boolean parameter(String value) {
        // For example, "spawn.monster" passes through CATEGORIES, "spawn.minecraft:zombie" passes
        // through mobParameter, and "spawn.foo" fails.
        return value != null && value.startsWith("spawn.")
                && (CATEGORIES.contains(value.substring("spawn.".length())) || mobParameter(value));
    }

    public static boolean mobParameter(String value) {
        // Matches the whole string: only the minecraft namespace, followed by lowercase letters,
        // digits and _ . / - characters.
        return value != null && value.matches("spawn\\.minecraft:[a-z0-9_./-]+");
    }

    public static Map<String, Object> defaults() {
        LinkedHashMap<String, Object> branches = new LinkedHashMap<>();
        // Each branch is an immutable one-entry map. This is acceptable in flags because
        // addDefaults copies branches before changing them.
        CATEGORIES.forEach(category -> branches.put(category, Map.of("spawn", true)));
        return Collections.unmodifiableMap(branches);
    }

    public static void addDefaults(Map<String, Object> flags) {
        // Validating first means a malformed branch throws before the unchecked casts below are
        // reached.
        validate(flags.get(KEY));
        // Both the outer map and each branch are copied, so existing maps, including the immutable
        // ones from defaults, are never mutated. Keys other than the categories, such as mobs,
        // carry over.
        LinkedHashMap<String, Object> branches = flags.get(KEY) instanceof Map<?, ?> existing
                ? new LinkedHashMap<>((Map<String, Object>) existing) : new LinkedHashMap<>();
        for (String category : CATEGORIES) {
            LinkedHashMap<String, Object> branch = branches.get(category) instanceof Map<?, ?> existingBranch
                    ? new LinkedHashMap<>((Map<String, Object>) existingBranch) : new LinkedHashMap<>();
            // Existing spawn values are kept; only missing switches become true.
            branch.putIfAbsent("spawn", true);
            branches.put(category, branch);
        }
        // flags must be mutable, since the copied branch map replaces its entry here.
        flags.put(KEY, branches);
    }

    public static boolean defaultsPresent(Object value) {
        // True only if every category branch is a map with a spawn key, whatever that key's value
        // is.
        return value instanceof Map<?, ?> branches && CATEGORIES.stream().allMatch(category -> {
            Object branchValue = branches.get(category);
            return branchValue instanceof Map<?, ?> branch && branch.containsKey("spawn");
        });
    }

    public static void validate(Object value) {
        // Having no spawning branch at all is valid.
        if (value == null) return;
        if (!(value instanceof Map<?, ?> branches)) throw invalid("flags.spawning", "category map");
        for (String category : CATEGORIES) {
            // Missing categories are allowed. Keys other than the categories and mobs are not
            // checked, and neither are mob ids.
            if (!branches.containsKey(category)) continue;
            if (!(branches.get(category) instanceof Map<?, ?> branch)) {
                throw invalid("flags.spawning." + category, "settings map");
            }
            if (branch.containsKey("spawn") && !(branch.get("spawn") instanceof Boolean)) {
                throw invalid("flags.spawning." + category + ".spawn", "true, false");
            }
        }
        if (branches.containsKey("mobs")) {
            if (!(branches.get("mobs") instanceof Map<?, ?> mobs)) {
                throw invalid("flags.spawning.mobs", "settings map");
            }
            for (Map.Entry<?, ?> entry : mobs.entrySet()) {
                if (!(entry.getValue() instanceof Map<?, ?> mob)) {
                    throw invalid("flags.spawning.mobs." + entry.getKey(), "settings map");
                }
                if (mob.containsKey("spawn") && !(mob.get("spawn") instanceof Boolean)) {
                    throw invalid("flags.spawning.mobs." + entry.getKey() + ".spawn", "true, false");
                }
            }
        }
    }

    private static IllegalArgumentException invalid(String field, String choices) {
        return new IllegalArgumentException(Messages.english("worldrules.spawning_invalid", field, choices));
    }

    public static void edit(Map<String, Object> flags, String parameter, String text) {
        if (!parameter(parameter)) {
            throw invalid(parameter, String.join(", ", parameters()));
        }
        boolean mob = mobParameter(parameter);
        // Category parameters accept only true or false. Mob parameters also accept default, which
        // removes that mob's override.
        if (!"true".equals(text) && !"false".equals(text) && (!mob || !"default".equals(text))) {
            throw invalid(parameter, mob ? "true, false, default" : "true, false");
        }
        // After addDefaults, every category branch exists as a fresh mutable map, so the writes
        // below do not touch the caller's earlier maps.
        addDefaults(flags);
        Map<String, Object> branches = (Map<String, Object>) flags.get(KEY);
        if (mob) {
            LinkedHashMap<String, Object> mobs = branches.get("mobs") instanceof Map<?, ?> existingMobs
                    ? new LinkedHashMap<>((Map<String, Object>) existingMobs) : new LinkedHashMap<>();
            // The id keeps its namespace, so "spawn.minecraft:zombie" is stored under
            // "minecraft:zombie".
            String id = parameter.substring("spawn.".length());
            LinkedHashMap<String, Object> settings = mobs.get(id) instanceof Map<?, ?> existingSettings
                    ? new LinkedHashMap<>((Map<String, Object>) existingSettings) : new LinkedHashMap<>();
            if ("default".equals(text)) settings.remove("spawn");
            else settings.put("spawn", Boolean.parseBoolean(text));
            // For example, "default" on a mob whose only setting is spawn leaves settings empty,
            // so the mob entry is dropped. The mobs map itself stays, even when it is empty.
            if (settings.isEmpty()) mobs.remove(id);
            else mobs.put(id, settings);
            branches.put("mobs", mobs);
            return;
        }
        // This branch is the mutable copy made by addDefaults, so the put cannot fail on an
        // immutable map.
        Map<String, Object> branch = (Map<String, Object>) branches.get(parameter.substring("spawn.".length()));
        branch.put("spawn", Boolean.parseBoolean(text));
    }

    public static boolean enabled(Map<String, Object> flags, String category) {
        // Only an explicit Boolean.FALSE disables a category; a missing branch, a non-map or a
        // missing spawn all count as enabled.
        return !(flags.get(KEY) instanceof Map<?, ?> branches
                && branches.get(category) instanceof Map<?, ?> branch
                && Boolean.FALSE.equals(branch.get("spawn")));
    }

    public static Boolean override(Map<String, Object> flags, String id) {
        // Returns null unless mobs holds a map for this id with a Boolean spawn, which lets
        // callers fall back to the category switch.
        if (flags.get(KEY) instanceof Map<?, ?> branches
                && branches.get("mobs") instanceof Map<?, ?> mobs
                && mobs.get(id) instanceof Map<?, ?> settings
                && settings.get("spawn") instanceof Boolean value) return value;
        return null;
    }

    public static boolean enabled(Map<String, Object> flags, String category, String mobId) {
        Boolean value = override(flags, mobId);
        // For example, with monster disabled but minecraft:zombie set to true, zombies get true
        // and other monsters get false.
        return value == null ? enabled(flags, category) : value;
    }

    /** A disabled category can contain an enabled per-mob exception; runtime filtering must preserve it. */
    public static boolean categoryEnabled(Map<String, Object> flags, String category, Collection<String> mobs) {
        // Otherwise, the result is true as soon as any of the given mob ids has an explicit true
        // override; an empty collection gives false.
        if (enabled(flags, category)) return true;
        return mobs.stream().anyMatch(id -> Boolean.TRUE.equals(override(flags, id)));
    }

    public static boolean allowed(WorldCatalog catalog, String dimension, String category) {
        // Unknown inputs allow spawning: a null catalog or dimension, a category outside
        // CATEGORIES, or a dimension with no world all return true. Per-mob overrides are not
        // consulted here.
        if (catalog == null || dimension == null || !CATEGORIES.contains(category)) return true;
        WorldCatalogEntry world = catalog.findDimension(dimension).orElse(null);
        return world == null || enabled(world.flags(), category);
    }
}
