// Stand-in for Minecraft's net.minecraft.core.Direction (the six block faces); not the game's code.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
