// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity (a mob spawner's data); not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner() {
    };

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }

    public void setEntityId(EntityType<?> type, RandomSource random) {
        // Minecraft also marks the block entity changed here; this stub does not.
        spawner.setEntityId(type, level, random, worldPosition);
    }
}
