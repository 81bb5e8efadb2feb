// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor (vertical bounds); not the game's code.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    /** The highest block Y inside the bounds, e.g. 319 for min Y -64 and height 384. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
