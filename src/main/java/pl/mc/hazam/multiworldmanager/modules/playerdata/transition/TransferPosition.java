package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.util.Objects;

/**
 * Exact player position in a catalogued world. Equality is exact, so any drift in coordinates or
 * rotation makes two positions differ.
 */
public record TransferPosition(int worldId, String dimension, double x, double y, double z,
                               float yaw, float pitch) {
    public TransferPosition {
        Objects.requireNonNull(dimension);
        // Catalog world ids start at 1.
        if (worldId < 1 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("Invalid transfer position");
        }
    }
}
