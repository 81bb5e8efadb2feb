// Stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData (the level data of a non-main dimension, read through to the save's); not the game's code.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;

/** Reads through to the save's data; writes are ignored, as the main level owns them. */
public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override
    public RespawnData getRespawnData() {
        return wrapped.getRespawnData();
    }

    @Override
    public void setSpawn(RespawnData spawn) {
    }

    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public void setGameTime(long time) {
    }

    @Override
    public boolean isHardcore() {
        return worldData.isHardcore();
    }

    @Override
    public Difficulty getDifficulty() {
        return worldData.getDifficulty();
    }

    @Override
    public boolean isDifficultyLocked() {
        return worldData.isDifficultyLocked();
    }

    @Override
    public String getLevelName() {
        return worldData.getLevelName();
    }

    @Override
    public GameType getGameType() {
        return worldData.getGameType();
    }

    @Override
    public void setGameType(GameType gameType) {
    }

    @Override
    public boolean isInitialized() {
        return wrapped.isInitialized();
    }

    @Override
    public void setInitialized(boolean initialized) {
    }

    @Override
    public boolean isAllowCommands() {
        return worldData.isAllowCommands();
    }

    @Override
    public void setAllowCommands(boolean allowCommands) {
    }
}
