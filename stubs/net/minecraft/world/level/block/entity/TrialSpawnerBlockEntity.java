// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity (a trial spawner's data); not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class TrialSpawnerBlockEntity extends BlockEntity {
    private final TrialSpawner trialSpawner = new TrialSpawner();

    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public TrialSpawner getTrialSpawner() {
        return trialSpawner;
    }

    /** Reads the saved spawner data, as when a structure template places the block. */
    public void loadAdditional(ValueInput input) {
        trialSpawner.load(input);
    }
}
