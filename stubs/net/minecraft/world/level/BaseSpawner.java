// Stand-in for Minecraft's net.minecraft.world.level.BaseSpawner (the mob choice of a spawner); not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/** Keeps which mob the spawner makes; the spawning itself is not modelled. */
public abstract class BaseSpawner {
    private EntityType<?> spawnType;

    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        this.spawnType = type;
    }

    public EntityType<?> getSpawnType() {
        return spawnType;
    }
}
