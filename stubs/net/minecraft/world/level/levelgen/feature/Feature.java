// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature (a kind of decoration, a subset); not the game's code.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    public static final Feature<NoneFeatureConfiguration> MONSTER_ROOM = new MonsterRoomFeature();
    public static final Feature<NoneFeatureConfiguration> DESERT_WELL = new DesertWellFeature();
    public static final Feature<NoneFeatureConfiguration> GEODE = new GeodeFeature();
    public static final Feature<NoneFeatureConfiguration> FOSSIL_COAL = new FossilFeature(Blocks.COAL_ORE);
    public static final Feature<NoneFeatureConfiguration> FOSSIL_DIAMONDS = new FossilFeature(Blocks.DIAMOND_ORE);

    /** Places the feature at the context's origin; false when nothing was placed. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
