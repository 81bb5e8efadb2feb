// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType (a kind of structure placement); not the game's code.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

public interface StructurePlacementType<SP extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = () -> RandomSpreadStructurePlacement.CODEC;
    StructurePlacementType<ConcentricRingsStructurePlacement> CONCENTRIC_RINGS = () -> ConcentricRingsStructurePlacement.CODEC;

    MapCodec<SP> codec();
}
