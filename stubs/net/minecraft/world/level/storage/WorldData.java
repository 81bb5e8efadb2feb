// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData (the settings of a save); not the game's code.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;

public interface WorldData {
    String getLevelName();

    boolean isHardcore();

    GameType getGameType();

    boolean isAllowCommands();

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    boolean isDifficultyLocked();

    GameRules getGameRules();

    /** The data of the main level (the overworld). */
    ServerLevelData overworldData();
}
