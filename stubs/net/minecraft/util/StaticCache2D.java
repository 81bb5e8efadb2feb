// Stand-in for Minecraft's net.minecraft.util.StaticCache2D (a fixed square of values around a centre); not the game's code.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] cache;

    private StaticCache2D(int centerX, int centerZ, int range, Initializer<T> initializer) {
        this.minX = centerX - range;
        this.minZ = centerZ - range;
        this.size = 2 * range + 1;
        this.cache = new Object[size * size];
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                cache[x + z * size] = initializer.get(minX + x, minZ + z);
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX, centerZ, range, initializer);
    }

    /** The value at the coordinates; null outside the square. */
    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        return dx < 0 || dz < 0 || dx >= size || dz >= size ? null : (T) cache[dx + dz * size];
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}
