// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.MonsterRoomFeature (a dungeon with a spawner); not the game's code.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A 5 x 4 x 5 cobblestone room, placed only into solid ground, with a mob spawner in the middle. */
public class MonsterRoomFeature extends Feature<NoneFeatureConfiguration> {
    private static final List<String> MOBS = List.of("minecraft:skeleton", "minecraft:zombie", "minecraft:zombie", "minecraft:spider");

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();
        // This stub checks only the blocks below and three above the origin; Minecraft's room has
        // a random width, needs one to five wall openings and gets loot chests.
        if (!level.getBlockState(origin.below()).blocksMotion() || !level.getBlockState(origin.offset(0, 3, 0)).blocksMotion())
            return false;
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -1; dy <= 3; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    boolean wall = dx == -2 || dx == 2 || dz == -2 || dz == 2 || dy == -1 || dy == 3;
                    level.setBlock(origin.offset(dx, dy, dz), (wall ? random.nextInt(4) == 0 ? Blocks.MOSSY_COBBLESTONE
                            : Blocks.COBBLESTONE : Blocks.AIR).defaultBlockState(), 2);
                }
        level.setBlock(origin, Blocks.SPAWNER.defaultBlockState(), 2);
        List<String> known = MOBS.stream().filter(id -> BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(id))).toList();
        if (!known.isEmpty() && level.getBlockEntity(origin) instanceof SpawnerBlockEntity spawner)
            spawner.setEntityId(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(known.get(random.nextInt(known.size())))), random);
        return true;
    }
}
