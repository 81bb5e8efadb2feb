/*
 * Holds the built-in per-world flag names with their default values, and checks, fills in and
 * converts those flags. Flag maps use bare names such as pvp, while id and key convert to and from
 * the hworld: prefixed form of the constants at the bottom. snapshot checks each built-in entry of
 * a change map by its own rule and, only if every check passes, hands the map to
 * WorldFlagSnapshot.copyOf; spawning values go to WorldSpawningRule.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.List;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagSnapshot;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldFlagValues {
    /**
     * Map.ofEntries gives an immutable map with no fixed iteration order, so the loop in snapshot
     * may reach the flags in any order and reports whichever invalid one it meets first.
     */
    public static final Map<String, Object> DEFAULTS = Map.ofEntries(
            Map.entry("pvp", "default"), Map.entry("allow-weather", "default"),
            Map.entry("hunger", "default"), Map.entry("auto-heal", "default"), Map.entry("bed-respawn", "default"),
            Map.entry("anchor-respawn", "default"), Map.entry("difficulty", "default"),
            Map.entry("player-limit", "default"), Map.entry("portal-from", "all"),
            Map.entry("portal-to", "all"), Map.entry("skipping-nametag-mobs", true),
            Map.entry("spawning", WorldSpawningRule.defaults())
    );

    private WorldFlagValues() {
    }

    public static boolean builtin(String flag) { return flag != null && DEFAULTS.containsKey(flag); }
    public static boolean internal(String flag) {
        return "portal-from".equals(flag) || "portal-to".equals(flag) || "skipping-nametag-mobs".equals(flag)
                || "spawning".equals(flag) || WorldSpawningRule.parameter(flag);
    }

    /**
     * Only missing keys are filled, so existing values stay; flags must be mutable, and
     * WorldSpawningRule.addDefaults then works on the same map.
     */
    public static void addDefaults(Map<String, Object> flags) {
        DEFAULTS.forEach(flags::putIfAbsent);
        WorldSpawningRule.addDefaults(flags);
    }

    public static boolean defaultsPresent(Map<?, ?> flags) {
        return flags.keySet().containsAll(DEFAULTS.keySet()) && WorldSpawningRule.defaultsPresent(flags.get("spawning"));
    }

    /**
     * Only built-in names get the prefix: id("pvp") gives "hworld:pvp", while unknown or already
     * prefixed names come back unchanged and null stays null.
     */
    public static String id(String flag) { return builtin(flag) ? "hworld:" + flag : flag; }
    /**
     * Both forms work: key("pvp") and key("hworld:pvp") give "pvp", while "hworld:foo" keeps its
     * prefix because foo is not built-in.
     */
    public static String key(String id) {
        String resolved = id(id);
        return resolved != null && resolved.startsWith("hworld:") && builtin(resolved.substring("hworld:".length()))
                ? resolved.substring("hworld:".length()) : resolved;
    }

    public static boolean inherited(Object value) { return value == null || "default".equals(value); }
    /**
     * Only an Integer or Long from -1 to Integer.MAX_VALUE passes: 5L and -1 are valid, but -2,
     * 3.0 and a Short are not; WorldPlayerLimitService reads a negative limit as no limit.
     */
    public static boolean validPlayerLimit(Object value) {
        return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= -1L
                && ((Number) value).longValue() <= Integer.MAX_VALUE;
    }

    public static Map<String, Object> snapshot(Map<String, Object> changes) {
        for (String key : DEFAULTS.keySet()) {
            Object value = changes.get(key);
            if (key.equals("spawning")) { WorldSpawningRule.validate(value); continue; }
            if (key.equals("skipping-nametag-mobs")) {
                if (value != null && !(value instanceof Boolean)) {
                    throw new IllegalArgumentException(Messages.english("worldrules.invalid_choice", key, value, "true, false"));
                }
                continue;
            }
            if (key.equals("portal-from") || key.equals("portal-to")) {
                if (!WorldPortalFromRule.valid(value)) {
                    throw new IllegalArgumentException(Messages.english(key.equals("portal-to")
                            ? "worldrules.portal_to_invalid" : "worldrules.portal_from_invalid"));
                }
                continue;
            }
            if (key.equals("player-limit")) {
                // Null or default is accepted here besides a valid number, so the range check runs
                // only for other values.
                if (!inherited(value) && !validPlayerLimit(value)) {
                    throw new IllegalArgumentException(Messages.english("worldrules.invalid_integer", key, value,
                            -1, Integer.MAX_VALUE));
                }
                continue;
            }
            // The flags left are pvp, allow-weather, hunger, auto-heal, both respawn flags and
            // difficulty, and for these an inherited value needs no further check.
            if (inherited(value)) {
                continue;
            }
            // Difficulty must be one of the four names, matched case-sensitively; every other flag
            // left must be a Boolean, so the string "true" fails unless parse has turned it into a
            // Boolean.
            if (key.equals("difficulty") ? !DIFFICULTIES.contains(value) : !(value instanceof Boolean)) {
                throw new IllegalArgumentException(key.equals("difficulty")
                        ? Messages.english("worldrules.invalid_choice", key, value, "peaceful, easy, normal, hard, default")
                        : Messages.english("worldrules.invalid_value", value));
            }
        }
        // Keys outside DEFAULTS are not checked and pass to copyOf as given.
        return WorldFlagSnapshot.copyOf(changes);
    }

    public static final List<String> DIFFICULTIES = List.of("peaceful", "easy", "normal", "hard");

    /**
     * Matching is exact and case-sensitive, so "TRUE" is rejected just like null.
     */
    public static Object parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException(Messages.english("worldrules.invalid_value", raw));
        }
        return switch (raw) {
            case "true" -> true;
            case "false" -> false;
            case "default" -> "default";
            default -> throw new IllegalArgumentException(Messages.english("worldrules.invalid_value", raw));
        };
    }

    public static final String PVP = "hworld:pvp";
    public static final String ALLOW_WEATHER = "hworld:allow-weather";
    public static final String HUNGER = "hworld:hunger";
    public static final String AUTO_HEAL = "hworld:auto-heal";
    public static final String BED_RESPAWN = "hworld:bed-respawn";
    public static final String ANCHOR_RESPAWN = "hworld:anchor-respawn";
    public static final String DIFFICULTY = "hworld:difficulty";
    public static final String PLAYER_LIMIT = "hworld:player-limit";
    public static final String SKIPPING_NAMETAG_MOBS = "skipping-nametag-mobs";
}
