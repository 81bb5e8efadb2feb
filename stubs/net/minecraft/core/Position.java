// Stand-in for Minecraft's net.minecraft.core.Position (a point in space); not the game's code.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
