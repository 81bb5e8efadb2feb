// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender (blending old and new terrain, not modelled); not the game's code.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
