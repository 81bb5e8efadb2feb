// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (a level's square border); not the game's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square of side {@code size} around the centre; a static border, without growing or shrinking. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7F;
    private int absoluteMaxSize = 29_999_984;

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, absoluteMaxSize);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, absoluteMaxSize);
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX()
                && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public BlockPos clampToBounds(double x, double y, double z) {
        return BlockPos.containing(Math.max(getMinX(), Math.min(x, getMaxX() - 1.0)), y,
                Math.max(getMinZ(), Math.min(z, getMaxZ() - 1.0)));
    }

    public void setCenter(double x, double z) {
        // Only stores the centre, unlike Minecraft, which also tells its border listeners of the
        // change.
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        // Only stores the size, unlike Minecraft, which also notifies its border listeners.
        this.size = size;
    }

    public void setAbsoluteMaxSize(int absoluteMaxSize) {
        this.absoluteMaxSize = absoluteMaxSize;
    }
}
