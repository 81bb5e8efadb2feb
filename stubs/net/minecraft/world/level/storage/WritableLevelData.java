// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData (level data with a settable spawn); not the game's code.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
    void setSpawn(LevelData.RespawnData spawn);
}
