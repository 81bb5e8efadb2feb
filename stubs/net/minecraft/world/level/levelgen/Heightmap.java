// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap (top block per column); not the game's code.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk, one above the highest block the type counts ("first available"). */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    /**
     * Heights are kept as absolute Y in a plain array, where the game packs them into bit storage
     * relative to the chunk's minimum Y.
     */
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        Arrays.fill(firstAvailable, chunk.getMinY());
    }

    /** Sets every column from the chunk's current blocks. */
    public void prime() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int height = chunk.getMinY();
            for (int y = chunk.getMaxY(); y >= chunk.getMinY(); y--) {
                if (isOpaque.test(chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z)))) {
                    height = y + 1;
                    break;
                }
            }
            firstAvailable[x + z * 16] = height;
        }
    }

    /** Records a block set at chunk-local x, z and world y; true when the column's height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int current = getFirstAvailable(x, z);
        if (y <= current - 2) return false;
        if (isOpaque.test(state)) {
            if (y >= current) {
                firstAvailable[x + z * 16] = y + 1;
                return true;
            }
        } else if (current - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.getMinY(); below--) {
                if (isOpaque.test(chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + x, below, chunk.getPos().getMinBlockZ() + z)))) {
                    firstAvailable[x + z * 16] = below + 1;
                    return true;
                }
            }
            firstAvailable[x + z * 16] = chunk.getMinY();
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return firstAvailable[x + z * 16];
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Leaves count here, unlike the game, whose leaf-free type excludes leaf blocks.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
