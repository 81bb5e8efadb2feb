// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder (a loaded chunk slot of a chunk map); not the game's code.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
    public ChunkHolder(ChunkPos pos) {
        super(pos);
    }

    /** The full chunk, when generation got that far. */
    public LevelChunk getFullChunk() {
        return getChunkIfPresent(ChunkStatus.FULL) instanceof LevelChunk chunk ? chunk : null;
    }
}
