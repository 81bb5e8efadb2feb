// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner (mobs appearing in loaded chunks); not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * One spawn attempt per category and chunk: a group of one biome mob at a random surface spot. A
 * category stops spawning when the level holds as many of it as its cap allows for the chunks.
 */
public final class NaturalSpawner {
    /** The chunks around one player (17 x 17), which one cap is measured for. */
    private static final int MAGIC_NUMBER = 289;
    private static final Map<MobCategory, Integer> CAPS = Map.of(MobCategory.MONSTER, 70, MobCategory.CREATURE, 10,
            MobCategory.AMBIENT, 15, MobCategory.AXOLOTLS, 5, MobCategory.UNDERGROUND_WATER_CREATURE, 5,
            MobCategory.WATER_CREATURE, 5, MobCategory.WATER_AMBIENT, 20);

    private NaturalSpawner() {
    }

    public static SpawnState createState(ServerLevel level, int spawnableChunkCount) {
        Map<MobCategory, Integer> counts = new EnumMap<>(MobCategory.class);
        for (Entity entity : level.getAllEntities())
            if (entity instanceof Mob) counts.merge(entity.getType().getCategory(), 1, Integer::sum);
        return new SpawnState(spawnableChunkCount, counts);
    }

    /** Monsters when enemies are on and the level is not peaceful; the other categories every 400 ticks. */
    public static List<MobCategory> getFilteredSpawningCategories(ServerLevel level, boolean spawnEnemies) {
        boolean friendlies = level.getGameTime() % 400L == 0L;
        List<MobCategory> categories = new ArrayList<>();
        for (MobCategory category : MobCategory.values()) {
            if (category == MobCategory.MISC) continue;
            if (category == MobCategory.MONSTER ? spawnEnemies && level.isSpawningMonsters() : friendlies) categories.add(category);
        }
        return categories;
    }

    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        for (MobCategory category : categories) {
            if (state.canSpawnForCategory(category)) spawnCategoryForChunk(category, level, chunk, state);
        }
    }

    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk, SpawnState state) {
        RandomSource random = level.getRandom();
        int x = chunk.getPos().getMinBlockX() + random.nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + random.nextInt(16);
        BlockPos pos = new BlockPos(x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1, z);
        List<MobSpawnSettings.SpawnerData> mobs = level.getBiome(pos).value().getMobSettings().getMobs(category);
        if (mobs.isEmpty()) return;
        MobSpawnSettings.SpawnerData data = mobs.get(random.nextInt(mobs.size()));
        if (!isValidSpawnPostitionForType(level, category, data, pos)) return;
        int group = data.minCount() + random.nextInt(data.maxCount() - data.minCount() + 1);
        for (int i = 0; i < group; i++) {
            Entity entity = data.type().create(level, new EntitySpawnRequest(EntitySpawnReason.NATURAL, false));
            if (!(entity instanceof Mob mob)) return;
            mob.snapTo(x + 0.5, pos.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (level.addFreshEntity(mob)) state.counts.merge(category, 1, Integer::sum);
        }
    }

    /** The mob must be of the category, stand in air on a block with a collision box, below the top. */
    public static boolean isValidSpawnPostitionForType(ServerLevel level, MobCategory category, MobSpawnSettings.SpawnerData data,
            BlockPos pos) {
        return data.type().getCategory() == category && !level.isOutsideBuildHeight(pos.getY())
                && level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).blocksMotion();
    }

    public static final class SpawnState {
        private final int spawnableChunkCount;
        private final Map<MobCategory, Integer> counts;

        SpawnState(int spawnableChunkCount, Map<MobCategory, Integer> counts) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.counts = counts;
        }

        boolean canSpawnForCategory(MobCategory category) {
            return counts.getOrDefault(category, 0) < CAPS.getOrDefault(category, 0) * spawnableChunkCount / MAGIC_NUMBER;
        }
    }
}
