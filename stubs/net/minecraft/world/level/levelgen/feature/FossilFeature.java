// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FossilFeature (buried bones); not the game's code.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** A 5-long line of bone blocks with ribs, one of them replaced by the ore. */
public class FossilFeature extends Feature<NoneFeatureConfiguration> {
    private final Block ore;

    public FossilFeature(Block ore) {
        this.ore = ore;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        for (int dx = -2; dx <= 2; dx++) {
            level.setBlock(origin.offset(dx, 0, 0), Blocks.BONE_BLOCK.defaultBlockState(), 2);
            if (dx % 2 == 0) {
                level.setBlock(origin.offset(dx, 0, -1), Blocks.BONE_BLOCK.defaultBlockState(), 2);
                level.setBlock(origin.offset(dx, 0, 1), (dx == 0 ? ore : Blocks.BONE_BLOCK).defaultBlockState(), 2);
            }
        }
        return true;
    }
}
