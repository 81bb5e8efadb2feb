// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings (which mobs a biome spawns); not the game's code.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public record MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
    public List<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, List.of());
    }

    /** A mob kind and how many of it spawn in one group. */
    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }
}
