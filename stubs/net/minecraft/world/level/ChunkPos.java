// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (a chunk column position); not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * A chunk column spans 16 blocks, and pack puts x in the low 32 bits and z in the high 32 bits.
 */
public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long pack() {
        return pack(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    public int getMiddleBlockX() {
        return (x << 4) + 8;
    }

    public int getMiddleBlockZ() {
        return (z << 4) + 8;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
