/*
 * Wraps one level's ServerLevelData and swaps in a per-world difficulty resolved from the world
 * catalog. Every other getter and setter passes straight through to the wrapped data, so writes
 * still reach the shared original. wraps compares by identity, letting callers tell whether a
 * given data object is already wrapped by this instance.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldDifficultyRule;

/** Serves each world's resolved difficulty to Minecraft without changing the shared original data. */
public final class WorldDifficultyLevelData implements ServerLevelData {
    private final ServerLevel level;
    /**
     * The original may be shared by several wrappers; setters here change it for all of them.
     */
    private final ServerLevelData original;

    public WorldDifficultyLevelData(ServerLevel level, ServerLevelData original) {
        this.level = level;
        this.original = original;
    }

    public boolean wraps(ServerLevelData data) {
        // Uses reference identity, not equals.
        return original == data;
    }

    @Override
    public Difficulty getDifficulty() {
        WorldManagerApi api = WorldManagers.current().orElse(null);
        // The native difficulty is read first. It is the result when no API is present and the
        // default passed to the rule otherwise.
        Difficulty nativeDifficulty = original.getDifficulty();
        if (api == null) {
            return nativeDifficulty;
        }
        String value = WorldDifficultyRule.resolve(api.snapshot().catalog(),
                level.dimension().identifier().toString(), nativeDifficulty.getSerializedName());
        // The resolved name must be a difficulty name. It is upper-cased and matched to the enum,
        // so "hard" becomes HARD.
        return Difficulty.valueOf(value.toUpperCase(Locale.ROOT));
    }

    @Override
    public LevelData.RespawnData getRespawnData() {
        return original.getRespawnData();
    }

    @Override
    public void setSpawn(LevelData.RespawnData spawn) {
        // Spawn and the other setters write to the original, not to this wrapper.
        original.setSpawn(spawn);
    }

    @Override
    public long getGameTime() {
        return original.getGameTime();
    }

    @Override
    public void setGameTime(long time) {
        original.setGameTime(time);
    }

    @Override
    public boolean isHardcore() {
        return original.isHardcore();
    }

    @Override
    public boolean isDifficultyLocked() {
        // The lock flag comes from the original, not from a per-world value.
        return original.isDifficultyLocked();
    }

    @Override
    public String getLevelName() {
        return original.getLevelName();
    }

    @Override
    public GameType getGameType() {
        return original.getGameType();
    }

    @Override
    public void setGameType(GameType gameType) {
        original.setGameType(gameType);
    }

    @Override
    public boolean isInitialized() {
        return original.isInitialized();
    }

    @Override
    public void setInitialized(boolean initialized) {
        original.setInitialized(initialized);
    }

    @Override
    public boolean isAllowCommands() {
        return original.isAllowCommands();
    }

    @Override
    public void setAllowCommands(boolean allowCommands) {
        original.setAllowCommands(allowCommands);
    }
}
