// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData (a level's server-side data); not the game's code.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameType;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();

    void setGameTime(long time);

    GameType getGameType();

    void setGameType(GameType gameType);

    boolean isInitialized();

    void setInitialized(boolean initialized);

    boolean isAllowCommands();

    void setAllowCommands(boolean allowCommands);
}
