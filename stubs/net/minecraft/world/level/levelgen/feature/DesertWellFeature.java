// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.DesertWellFeature (a small well on sand); not the game's code.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A ring of sandstone around one water block, on the first sand found going down from above the origin. */
public class DesertWellFeature extends Feature<NoneFeatureConfiguration> {
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos pos = context.origin().above();
        while (level.isEmptyBlock(pos) && pos.getY() > level.getMinY() + 2) pos = pos.below();
        if (!level.getBlockState(pos).is(Blocks.SAND)) return false;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                level.setBlock(pos.offset(dx, 0, dz), (dx == 0 && dz == 0 ? Blocks.WATER : Blocks.SANDSTONE).defaultBlockState(), 2);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (dx != 0 || dz != 0) level.setBlock(pos.offset(dx, 1, dz), Blocks.SANDSTONE_SLAB.defaultBlockState(), 2);
        return true;
    }
}
