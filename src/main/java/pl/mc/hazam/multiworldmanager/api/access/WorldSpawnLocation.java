package pl.mc.hazam.multiworldmanager.api.access;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default spawn point of a world. Coordinates must be finite with x and z within ±30,000,000, and
 * pitch within -90..90; height is checked per world at run time.
 */
public record WorldSpawnLocation(double x, double y, double z, float yaw, float pitch) {
    public WorldSpawnLocation {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw)
                || Math.abs(x) > 30_000_000D || Math.abs(z) > 30_000_000D || !(pitch >= -90F && pitch <= 90F)) {
            throw new IllegalArgumentException("default spawn location must be finite, with x and z within"
                    + " 30000000 and pitch from -90 to 90");
        }
    }

    /** Null gives null; a map needs numeric x, y and z, while yaw and pitch default to 0. */
    public static WorldSpawnLocation from(Object value) {
        if (value == null) return null;
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("default_spawn_location must be a map with x, y and z");
        }
        return new WorldSpawnLocation(number(map, "x", null), number(map, "y", null), number(map, "z", null),
                (float) number(map, "yaw", 0D), (float) number(map, "pitch", 0D));
    }

    /** Command form: "x y z" or "x y z yaw pitch", separated by spaces or commas. */
    public static WorldSpawnLocation parse(String text) {
        String[] parts = text.trim().split("[\\s,]+");
        if (parts.length != 3 && parts.length != 5) {
            throw new IllegalArgumentException("default_spawn_location must be x,y,z or x,y,z,yaw,pitch: " + text);
        }
        try {
            return new WorldSpawnLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), parts.length == 5 ? Float.parseFloat(parts[3]) : 0F,
                    parts.length == 5 ? Float.parseFloat(parts[4]) : 0F);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("default_spawn_location must be numbers: " + text, invalid);
        }
    }

    /** The stored form; from(document()) gives back an equal location. */
    public Map<String, Object> document() {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("x", x);
        document.put("y", y);
        document.put("z", z);
        document.put("yaw", (double) yaw);
        document.put("pitch", (double) pitch);
        return document;
    }

    private static double number(Map<?, ?> map, String key, Double fallback) {
        Object value = map.get(key);
        if (value == null && fallback != null) return fallback;
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("default_spawn_location." + key + " must be a number");
        }
        return number.doubleValue();
    }
}
