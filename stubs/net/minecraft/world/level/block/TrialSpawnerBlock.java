// Stand-in for Minecraft's net.minecraft.world.level.block.TrialSpawnerBlock (the trial spawner); not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lacks the state and ominous properties and ticker Minecraft's has.
 */
public class TrialSpawnerBlock extends Block implements EntityBlock {
    public TrialSpawnerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrialSpawnerBlockEntity(pos, state);
    }
}
