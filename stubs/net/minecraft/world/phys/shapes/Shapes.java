// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (shape factories); not the game's code.
// owner: mc-server
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new double[] {0, 0, 0, 1, 1, 1});
    private static final VoxelShape EMPTY = new VoxelShape(null);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /**
     * Minecraft throws when any minimum exceeds its maximum; no check here.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new double[] {minX, minY, minZ, maxX, maxY, maxZ});
    }
}
