// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (a dimension on the server: players, entities, weather, saved data); not the game's code.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private final boolean tickTime;
    private final long seed;
    private final boolean flat;

    public ServerLevel(MinecraftServer server, Executor workerExecutor,
            LevelStorageSource.LevelStorageAccess levelStorageAccess, ServerLevelData levelData,
            ResourceKey<Level> dimension, LevelStem levelStem, boolean isDebug, long biomeZoomSeed,
            List<CustomSpawner> customSpawners, boolean tickTime) {
        super(levelData, dimension, server.registryAccess(), levelStem.type());
        this.server = server;
        this.serverLevelData = levelData;
        this.tickTime = tickTime;
        // Read once the dimension is known: the generation settings decide this level's seed.
        WorldOptions options = server.getWorldGenSettings().options();
        this.seed = options.seed();
        this.flat = levelStem.generator() instanceof FlatLevelSource;
        // The game leaves the dimension's folder on disk once the level is built.
        Path folder = levelStorageAccess.getDimensionPath(dimension);
        try {
            Files.createDirectories(folder);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.chunkSource = new ServerChunkCache(this, levelStem.generator(), seed);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return server.getWorldData().getGameRules();
    }

    public LevelData.RespawnData getRespawnData() {
        return getLevelData().getRespawnData();
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isPvpAllowed() {
        return getGameRules().get(GameRules.PVP);
    }

    /** Worked out from the difficulty: monsters spawn unless the level is peaceful. */
    public boolean isSpawningMonsters() {
        return getDifficulty() != net.minecraft.world.Difficulty.PEACEFUL;
    }

    /** Sets whether the natural spawner spawns monsters in this level. */
    public void setSpawnSettings(boolean spawnMonsters) {
        chunkSource.setSpawnSettings(spawnMonsters);
    }

    public RandomSource getRandom() {
        return random;
    }

    // --- chunks and blocks, read through the chunk source

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(x, z, status, load);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        // The flags are ignored and the state goes straight into the chunk, so no neighbour
        // updates, client packets or light changes follow. The result is true even when the state
        // is unchanged, where the game's setBlock returns false.
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    /** True when no block with a collision shape overlaps the box; entities do not collide here. */
    public boolean noCollision(Entity entity, AABB box) {
        // Each block cell the box touches counts as a whole cube when blocksMotion holds. The game
        // tests the block's actual collision shape, so here a slab or fence also blocks its whole
        // cell.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!isOutsideBuildHeight(y) && getBlockState(pos).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Entities live in memory with their level, so there is nothing to wait for. */
    public void waitForEntities(ChunkPos center, int radius) {
    }

    // --- players and entities

    public List<ServerPlayer> players() {
        return players;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.values();
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
    }

    public void addRespawnedPlayer(ServerPlayer player) {
        addEntity(player);
    }

    /** Adds an entity arriving from another level. */
    public void addDuringTeleport(Entity entity) {
        addEntity(entity);
    }

    private boolean addEntity(Entity entity) {
        if (entities.putIfAbsent(entity.getUUID(), entity) != null) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
        return true;
    }

    /** Takes the player out of this level at once and marks it removed with the reason. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        detach(player);
        player.remove(reason);
    }

    private void detach(Entity entity) {
        entities.remove(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
    }

    // --- ticking

    public void tick(BooleanSupplier hasTimeLeft) {
        advanceWeatherCycle();
        if (tickTime) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
        }
        chunkSource.tick(hasTimeLeft, true);
        for (Entity entity : List.copyOf(entities.values())) {
            if (!(entity instanceof ServerPlayer)) {
                entity.checkDespawn();
            }
            if (!entity.isRemoved()) {
                entity.tickCount++;
                entity.tick();
            }
            if (entity.isRemoved()) {
                detach(entity);
            }
        }
    }

    // --- weather

    /** The server's weather, shared by every level that has weather. */
    public WeatherData getWeatherData() {
        return server.getWeatherData();
    }

    /**
     * Counts the weather timers down and moves rain and thunder levels towards the weather. The
     * shared weather is counted down by the overworld only, so it advances once per tick.
     */
    private void advanceWeatherCycle() {
        if (!dimensionType().hasSkyLight() || dimensionType().hasCeiling()) {
            return;
        }
        WeatherData weather = getWeatherData();
        boolean wasRaining = isRaining();
        if (getGameRules().get(GameRules.ADVANCE_WEATHER)
                && (weather != server.getWeatherData() || dimension() == Level.OVERWORLD)) {
            if (weather.getClearWeatherTime() > 0) {
                weather.setClearWeatherTime(weather.getClearWeatherTime() - 1);
                weather.setThunderTime(weather.isThundering() ? 0 : 1);
                weather.setRainTime(weather.isRaining() ? 0 : 1);
                weather.setThundering(false);
                weather.setRaining(false);
            } else {
                int thunder = weather.getThunderTime();
                if (thunder > 0) {
                    if (--thunder == 0) {
                        weather.setThundering(!weather.isThundering());
                    }
                } else {
                    thunder = weather.isThundering() ? 3_600 + random.nextInt(12_000) : 12_000 + random.nextInt(168_000);
                }
                weather.setThunderTime(thunder);
                int rain = weather.getRainTime();
                if (rain > 0) {
                    if (--rain == 0) {
                        weather.setRaining(!weather.isRaining());
                    }
                } else {
                    rain = weather.isRaining() ? 12_000 + random.nextInt(12_000) : 12_000 + random.nextInt(168_000);
                }
                weather.setRainTime(rain);
            }
        }
        float oldRain = rainLevel;
        float oldThunder = thunderLevel;
        setRainLevel(rainLevel + (weather.isRaining() ? 0.01F : -0.01F));
        setThunderLevel(thunderLevel + (weather.isThundering() ? 0.01F : -0.01F));
        if (wasRaining != isRaining()) {
            server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(isRaining()
                    ? ClientboundGameEventPacket.Type.START_RAINING : ClientboundGameEventPacket.Type.STOP_RAINING, 0.0F));
        }
        if (oldRain != rainLevel) {
            server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.Type.RAIN_LEVEL_CHANGE, rainLevel));
        }
        if (oldThunder != thunderLevel) {
            server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.Type.THUNDER_LEVEL_CHANGE, thunderLevel));
        }
    }

    /** Clears the weather, as when the players have slept through the night. */
    public void resetWeatherCycle() {
        WeatherData weather = getWeatherData();
        weather.setRainTime(0);
        weather.setRaining(false);
        weather.setThunderTime(0);
        weather.setThundering(false);
    }

    // --- saving

    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (!skipSave) {
            // Entities live only in this level's map and are not written out, unlike the game,
            // whose save also stores the level's entities.
            dataStorage.saveAndJoin();
            chunkSource.save(flush);
        }
    }

    @Override
    public void close() {
        chunkSource.close();
    }

    @Override
    public String toString() {
        // The game prints the world's level name here, not the dimension identifier.
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
