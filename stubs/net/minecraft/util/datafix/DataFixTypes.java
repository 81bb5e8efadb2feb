// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes (kinds of saved data the game can upgrade); not the game's code.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    SAVED_DATA_WEATHER, SAVED_DATA_WORLD_GEN_SETTINGS;

    /**
     * The stand-in knows no format older than its own data version, so data of any version it
     * accepts is already current and is returned as it is.
     */
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return tag;
    }
}
