// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType (slab halves); not the game's code.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP,
    BOTTOM,
    DOUBLE
}
