// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.GeodeFeature (an amethyst geode); not the game's code.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A ball of radius 4: calcite outside, amethyst inside it, hollow in the middle. */
public class GeodeFeature extends Feature<NoneFeatureConfiguration> {
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        for (int dx = -4; dx <= 4; dx++)
            for (int dy = -4; dy <= 4; dy++)
                for (int dz = -4; dz <= 4; dz++) {
                    int distance = dx * dx + dy * dy + dz * dz;
                    if (distance > 16) continue;
                    level.setBlock(origin.offset(dx, dy, dz), (distance > 9 ? Blocks.CALCITE : distance > 4 ? Blocks.AMETHYST_BLOCK
                            : Blocks.AIR).defaultBlockState(), 2);
                }
        return true;
    }
}
