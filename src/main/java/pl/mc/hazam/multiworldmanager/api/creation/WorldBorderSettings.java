/*
 * Holds a square world border given as a centre and a side length, and checks that it stays within
 * MAX_COORDINATE. document writes it as a map with center_x, center_z and size, and from reads
 * such a map back through the same constructor checks.
 */
package pl.mc.hazam.multiworldmanager.api.creation;

import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public record WorldBorderSettings(double centerX, double centerZ, double size) {
    public static final int MAX_COORDINATE = 29_999_984;

    public WorldBorderSettings {
        // The constructor rejects non-finite values, sizes below 1, and borders whose far edge
        // passes the limit. For example, a centre x of 29_999_000 with size 2000 reaches
        // 30_000_000 and throws.
        if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || !Double.isFinite(size) || size < 1
                || Math.abs(centerX) + size / 2 > MAX_COORDINATE
                || Math.abs(centerZ) + size / 2 > MAX_COORDINATE)
            throw new IllegalArgumentException(Messages.english("messages.world_border_settings.ab867974b0"));
    }

    // The 0.3 margin keeps the whole spawn point strictly inside the border.
    public boolean contains(WorldSpawnLocation spawn) {
        // For size 10 the half side is 5. A spawn 4.6 from the centre gives 4.9 < 5 and counts as
        // inside, while 4.8 gives 5.1 and counts as outside.
        return Math.abs(spawn.x() - centerX) + 0.3 < size / 2
                && Math.abs(spawn.z() - centerZ) + 0.3 < size / 2;
    }

    public void validateLimit(int absoluteMaxSize) {
        // The caller's cap can only tighten the check and never loosens it beyond MAX_COORDINATE.
        int limit = Math.min(absoluteMaxSize, MAX_COORDINATE);
        if (Math.abs(centerX) + size / 2 > limit || Math.abs(centerZ) + size / 2 > limit)
            throw new IllegalArgumentException(Messages.english("messages.world_border_settings.6e8d6fda7d", limit));
    }

    public Map<String, Object> document() {
        return Map.of("center_x", centerX, "center_z", centerZ, "size", size);
    }

    public static WorldBorderSettings from(Object value) {
        // A null value means there is no border, and any value that is not a map throws.
        if (value == null) return null;
        if (!(value instanceof Map<?, ?> map)) throw new IllegalArgumentException(Messages.english("messages.world_border_settings.083d1d15ac"));
        return new WorldBorderSettings(number(map, "center_x"), number(map, "center_z"), number(map, "size"));
    }

    private static double number(Map<?, ?> map, String key) {
        // Any Number, such as Integer, Long or Double, is accepted and widened to double. A
        // missing key or a non-numeric value throws.
        if (!(map.get(key) instanceof Number number)) throw new IllegalArgumentException(Messages.english("messages.world_border_settings.6594773c3f", key));
        return number.doubleValue();
    }
}
