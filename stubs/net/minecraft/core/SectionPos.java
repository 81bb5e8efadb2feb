// Stand-in for Minecraft's net.minecraft.core.SectionPos (a 16x16x16 section position); not the game's code.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public final class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x(), sectionY, chunk.z());
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
