// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData (the save's level.dat); not the game's code.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final GameRules gameRules = new GameRules();
    private RespawnData spawn = new RespawnData(Level.OVERWORLD, new BlockPos(0, 64, 0), 0.0F, 0.0F);
    private long gameTime;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;
    private GameType gameType = GameType.SURVIVAL;
    private boolean initialized;
    private boolean allowCommands;

    public PrimaryLevelData(String levelName) {
        this.levelName = levelName;
    }

    /** Reads the fields a level.dat written by {@link #save} holds; absent ones keep their defaults. */
    public static PrimaryLevelData load(String levelName, CompoundTag data) {
        PrimaryLevelData result = new PrimaryLevelData(levelName);
        data.getCompound("spawn").ifPresent(spawn -> result.spawn = new RespawnData(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(spawn.getStringOr("dimension", "minecraft:overworld"))),
                new BlockPos(spawn.getIntOr("x", 0), spawn.getIntOr("y", 64), spawn.getIntOr("z", 0)),
                spawn.getFloatOr("yaw", 0.0F), spawn.getFloatOr("pitch", 0.0F)));
        result.gameTime = data.getLongOr("Time", 0L);
        result.difficulty = Difficulty.values()[Math.floorMod(data.getIntOr("Difficulty", 2), 4)];
        result.difficultyLocked = data.getBooleanOr("DifficultyLocked", false);
        // An id outside 0 to 3 wraps here (5 gives values()[1]), where Minecraft's GameType.byId
        // falls back to survival.
        result.gameType = GameType.values()[Math.floorMod(data.getIntOr("GameType", 0), 4)];
        result.initialized = data.getBooleanOr("initialized", false);
        result.allowCommands = data.getBooleanOr("allowCommands", false);
        result.gameRules.load(data.getCompoundOrEmpty("game_rules"));
        return result;
    }

    public CompoundTag save() {
        // Unlike Minecraft's level.dat, no DataVersion is written, and load applies no data fixer
        // to older saves.
        CompoundTag data = new CompoundTag();
        CompoundTag spawnTag = new CompoundTag();
        spawnTag.putString("dimension", spawn.dimension().identifier().toString());
        spawnTag.putInt("x", spawn.pos().getX());
        spawnTag.putInt("y", spawn.pos().getY());
        spawnTag.putInt("z", spawn.pos().getZ());
        spawnTag.putFloat("yaw", spawn.yaw());
        spawnTag.putFloat("pitch", spawn.pitch());
        data.put("spawn", spawnTag);
        data.putLong("Time", gameTime);
        data.putInt("Difficulty", difficulty.ordinal());
        data.putBoolean("DifficultyLocked", difficultyLocked);
        data.putInt("GameType", gameType.ordinal());
        data.putBoolean("initialized", initialized);
        data.putBoolean("allowCommands", allowCommands);
        data.put("game_rules", gameRules.save());
        return data;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public RespawnData getRespawnData() {
        return spawn;
    }

    @Override
    public void setSpawn(RespawnData spawn) {
        this.spawn = spawn;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long time) {
        gameTime = time;
    }

    @Override
    public boolean isHardcore() {
        // Always false here, where Minecraft returns the hardcore flag the world was created with.
        return false;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isDifficultyLocked() {
        return difficultyLocked;
    }

    @Override
    public GameType getGameType() {
        return gameType;
    }

    @Override
    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean isAllowCommands() {
        return allowCommands;
    }

    @Override
    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }
}
