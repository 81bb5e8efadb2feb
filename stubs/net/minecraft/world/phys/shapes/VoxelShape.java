// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (a block's shape, here one box); not the game's code.
// owner: mc-server
package net.minecraft.world.phys.shapes;

import java.util.Objects;

/** One axis-aligned box in block-local coordinates, or no box at all. */
public final class VoxelShape {
    private final double[] bounds;

    VoxelShape(double[] bounds) {
        this.bounds = bounds;
    }

    public boolean isEmpty() {
        return bounds == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VoxelShape shape && java.util.Arrays.equals(bounds, shape.bounds);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(java.util.Arrays.hashCode(bounds));
    }
}
