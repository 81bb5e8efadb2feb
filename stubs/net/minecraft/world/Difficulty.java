// Stand-in for Minecraft's net.minecraft.world.Difficulty (game difficulty); not the game's code.
package net.minecraft.world;

import java.util.Locale;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
