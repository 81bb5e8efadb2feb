// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (a path inside a save); not the game's code.
package net.minecraft.world.level.storage;

/**
 * Holds fewer paths than Minecraft's LevelResource, which also names the datapacks folder.
 */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("players/data");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("players/stats");
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("players/advancements");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
