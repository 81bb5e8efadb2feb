// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (a fully generated chunk in a level); not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;

    /** Takes over the generated chunk's stores; its block entities now belong to the level. */
    public LevelChunk(ServerLevel level, ProtoChunk proto) {
        super(proto);
        this.level = level;
        getBlockEntities().values().forEach(blockEntity -> blockEntity.setLevel(level));
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        super.setBlockEntity(blockEntity);
    }
}
