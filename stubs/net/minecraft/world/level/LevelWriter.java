// Stand-in for Minecraft's net.minecraft.world.level.LevelWriter (write access to blocks); not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /** Flags are passed through; the stand-in keeps no neighbour updates or client sync apart. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }
}
