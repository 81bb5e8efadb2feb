package pl.mc.hazam.multiworldmanager.modules.access;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.IntBinaryOperator;

import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;

/**
 * Finds a standing position near a point. Columns are tried ring by ring outwards from the
 * centre, so the nearest safe column wins; the platform decides what is safe.
 */
public final class SafePositionSearch {
    /** Feet position and facing. */
    public record Position(double x, double y, double z, float yaw, float pitch) {}

    @FunctionalInterface
    public interface Safety {
        boolean safe(double x, double y, double z);
    }

    /**
     * Tries the centre of every block column within radius of the centre column, standing at the
     * surface height the function gives for the column. Yaw and pitch of the result are 0.
     */
    public Optional<Position> destination(int centerX, int centerZ, int radius, IntBinaryOperator surfaceHeight,
            Safety safety) {
        return nearest(radius, (dx, dz) -> {
            double x = centerX + dx + 0.5;
            double z = centerZ + dz + 0.5;
            double y = surfaceHeight.applyAsInt(centerX + dx, centerZ + dz);
            return safety.safe(x, y, z) ? Optional.of(new Position(x, y, z, 0F, 0F)) : Optional.empty();
        });
    }

    /**
     * Tries the configured point itself, then points shifted by whole blocks within its search
     * radius (at most 32): nearest columns first and, within a column, nearest heights first.
     * Yaw and pitch come from the safe location.
     */
    public Optional<Position> fallback(SafeLocation safe, Safety safety) {
        int radius = Math.min(32, Math.max(0, safe.searchRadius()));
        return nearest(radius, (dx, dz) -> {
            for (int step = 0; step <= 2 * radius; step++) {
                int dy = step % 2 == 0 ? step / 2 : -(step + 1) / 2;
                double x = safe.x() + dx;
                double y = safe.y() + dy;
                double z = safe.z() + dz;
                if (safety.safe(x, y, z)) return Optional.of(new Position(x, y, z, safe.yaw(), safe.pitch()));
            }
            return Optional.empty();
        });
    }

    private static Optional<Position> nearest(int radius, BiFunction<Integer, Integer, Optional<Position>> column) {
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    Optional<Position> found = column.apply(dx, dz);
                    if (found.isPresent()) return found;
                }
            }
        }
        return Optional.empty();
    }
}
