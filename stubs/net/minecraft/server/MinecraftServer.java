// Stand-in for Minecraft's dedicated server (net.minecraft.server.MinecraftServer): levels, server thread, ticks, players, commands; not the game's code.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.CrashReport;
import net.minecraft.SharedConstants;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.Criterion;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * One save, run by whoever drives it: {@link #start()} makes the calling thread the server thread,
 * fires SERVER_STARTING, creates the levels of the LEVEL_STEM registry (each firing a level LOAD)
 * and fires SERVER_STARTED; {@link #tickServer} runs one tick; {@link #stopServer()} saves and shuts
 * down. Other threads hand work to the server thread with {@link #execute}; the server thread runs
 * it at the next tick, or while it waits in {@link #managedBlock}. Console commands run through
 * {@code getCommands().performPrefixedCommand(createCommandSourceStack(), line)}; their replies go
 * to the log. A player joins with {@link #connect}.
 */
public class MinecraftServer extends BlockableEventLoop<TickTask> implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private static final int ABSOLUTE_MAX_WORLD_SIZE = 29_999_984;
    private static final int AUTOSAVE_INTERVAL = 6000;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final Executor executor;
    private final LayeredRegistryAccess<RegistryLayer> registries;
    private final PrimaryLevelData worldData;
    private final WorldGenSettings worldGenSettings;
    private final DataFixer fixerUpper = new DataFixer() {
    };
    private final ServerAdvancementManager advancements;
    private final PlayerList playerList;
    private final Commands commands;
    private final List<Connection> connections = new java.util.ArrayList<>();
    private Thread serverThread;
    private int tickCount;

    /** Opens (or creates) the save in {@code saveDirectory}; nothing runs until {@link #start()}. */
    public MinecraftServer(Path saveDirectory) throws IOException {
        storageSource = new LevelStorageSource.LevelStorageAccess(saveDirectory);
        AtomicInteger workers = new AtomicInteger();
        executor = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task, "Worker-Main-" + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        Path levelDat = storageSource.getLevelPath(LevelResource.LEVEL_DATA_FILE);
        worldData = Files.isRegularFile(levelDat)
                ? PrimaryLevelData.load(storageSource.getLevelId(),
                        NbtIo.readCompressed(levelDat, NbtAccounter.create(104_857_600L)).getCompoundOrEmpty("Data"))
                : new PrimaryLevelData(storageSource.getLevelId());
        registries = VanillaRegistries.createLayered();
        worldGenSettings = loadWorldGenSettings(VanillaRegistries.worldGenSettings(registries.compositeAccess()));
        advancements = new ServerAdvancementManager(List.of(
                advancement("story/root", "crafting_table"), advancement("story/mine_stone", "get_stone")));
        playerList = new PlayerList(this, new PlayerDataStorage(storageSource.getLevelPath(LevelResource.PLAYER_DATA_DIR)));
        commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {
            @Override
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(
                    ResourceKey<? extends Registry<? extends T>> key) {
                return registryAccess().lookup(key);
            }
        });
    }

    private Path worldGenSettingsFile() {
        return storageSource.getLevelPath(LevelResource.ROOT).resolve("data/minecraft/world_gen_settings.dat");
    }

    /** The saved options (seed and structure settings) of this save, or those of a new world; the dimensions are the registries'. */
    private WorldGenSettings loadWorldGenSettings(WorldGenSettings fresh) throws IOException {
        if (!Files.isRegularFile(worldGenSettingsFile())) {
            return fresh;
        }
        CompoundTag data = NbtIo.readCompressed(worldGenSettingsFile(), NbtAccounter.create(104_857_600L))
                .getCompoundOrEmpty("data");
        return new WorldGenSettings(WorldOptions.CODEC.codec().parse(NbtOps.INSTANCE, data)
                .getOrThrow(message -> new IOException("Bad world generation settings: " + message)), fresh.dimensions());
    }

    /** The game's advancements as far as the stand-in has them: one criterion each. */
    private static AdvancementHolder advancement(String path, String criterion) {
        return new AdvancementHolder(Identifier.withDefaultNamespace(path), new Advancement(
                Map.of(criterion, new Criterion(Identifier.withDefaultNamespace("inventory_changed"))),
                AdvancementRequirements.allOf(List.of(criterion))));
    }

    // --- the server thread

    @Override
    protected TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    @Override
    protected Thread getRunningThread() {
        return serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    // --- start, tick, stop

    /** Makes the calling thread the server thread and starts the server on it. */
    public void start() {
        serverThread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        createLevels();
        if (!worldData.isInitialized()) {
            worldData.setSpawn(new LevelData.RespawnData(Level.OVERWORLD, initialSpawn(overworld()), 0.0F, 0.0F));
            worldData.setInitialized(true);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** The first column on dry land, in rings of 16 blocks out from 0, 0 (up to 1024 blocks); else 0, 0. */
    private static BlockPos initialSpawn(ServerLevel level) {
        for (int ring = 0; ring <= 1024; ring += 16) {
            for (int x = -ring; x <= ring; x += 16) {
                for (int z = -ring; z <= ring; z += Math.abs(x) == ring ? 16 : 2 * ring) {
                    BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                    if (level.getBlockState(top.below()).getFluidState().isEmpty()) return top;
                }
            }
        }
        return new BlockPos(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    /** Creates the main level from the overworld stem, then one level for each other stem. */
    protected void createLevels() {
        Registry<LevelStem> stems = registries.compositeAccess().lookupOrThrow(Registries.LEVEL_STEM);
        long seed = BiomeManager.obfuscateSeed(worldGenSettings.options().seed());
        LevelStem main = stems.getValue(LevelStem.OVERWORLD);
        addLevel(new ServerLevel(this, executor, storageSource, worldData, Level.OVERWORLD, main, false, seed,
                List.of(), true));
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : stems.entrySet()) {
            if (entry.getKey() == LevelStem.OVERWORLD) {
                continue;
            }
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, entry.getKey().identifier());
            addLevel(new ServerLevel(this, executor, storageSource, new DerivedLevelData(worldData, worldData), key,
                    entry.getValue(), false, seed, List.of(), false));
        }
    }

    private void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        ServerLevelEvents.LOAD.invoker().onLevelLoad(this, level);
    }

    /**
     * One tick: queued tasks, then each level, each connection (logins advance, disconnects are
     * handled), an autosave every 6000 ticks, and END_SERVER_TICK. A crash relayed from any thread
     * is thrown here.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        CrashReport crash = takeDelayedCrash();
        if (crash != null) {
            throw new IllegalStateException(crash.getTitle(), crash.getException());
        }
        tickCount++;
        runAllTasks();
        for (ServerLevel level : List.copyOf(levels.values())) {
            if (levels.get(level.dimension()) == level) {
                level.tick(hasTimeLeft);
            }
        }
        for (Connection connection : List.copyOf(connections)) {
            connection.tick();
            if (!connection.isConnected()) {
                connections.remove(connection);
            }
        }
        if (tickCount % AUTOSAVE_INTERVAL == 0) {
            saveEverything(true, false, false);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires SERVER_STOPPING, saves and removes the players, saves and closes the levels, fires SERVER_STOPPED. */
    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.saveAll();
        playerList.removeAll();
        for (Connection connection : List.copyOf(connections)) {
            connection.handleDisconnection();
        }
        connections.clear();
        runAllTasks();
        saveAllChunks(false, true, false);
        for (ServerLevel level : List.copyOf(levels.values())) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this, level);
            level.close();
        }
        levels.clear();
        ((ExecutorService) executor).shutdown();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public void saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        playerList.saveAll();
        saveAllChunks(suppressLogs, flush, force);
    }

    /** Saves every level and the save's level.dat. */
    public void saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) {
            if (!suppressLogs) {
                LOGGER.info("Saving chunks for level '{}'", level.dimension().identifier());
            }
            level.save(null, flush, false);
        }
        CompoundTag level = new CompoundTag();
        level.put("Data", worldData.save());
        CompoundTag settings = new CompoundTag();
        settings.put("data", WorldOptions.CODEC.codec().encodeStart(NbtOps.INSTANCE, worldGenSettings.options()).getOrThrow());
        settings.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        try {
            write(level, storageSource.getLevelPath(LevelResource.LEVEL_DATA_FILE));
            write(settings, worldGenSettingsFile());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static void write(CompoundTag tag, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Path part = target.resolveSibling(target.getFileName() + ".part");
        NbtIo.writeCompressed(tag, part);
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // --- players joining

    /**
     * Lets a player with this profile join, as a client connecting would: the returned connection
     * collects what the server sends; the login goes on in the following ticks until the player is
     * placed. {@code connection.disconnect(...)} makes the player leave at the next tick.
     */
    public Connection connect(GameProfile profile) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        ServerConfigurationPacketListenerImpl listener = new ServerConfigurationPacketListenerImpl(this, connection,
                new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false));
        connection.setListener(listener);
        connections.add(connection);
        listener.startConfiguration();
        return connection;
    }

    // --- levels

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    /** The level holding the server's spawn, or the main level when that is not loaded. */
    public ServerLevel findRespawnDimension() {
        ServerLevel level = getLevel(worldData.overworldData().getRespawnData().dimension());
        return level != null ? level : overworld();
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public int getAbsoluteMaxWorldSize() {
        return ABSOLUTE_MAX_WORLD_SIZE;
    }

    // --- registries and settings

    public LayeredRegistryAccess<RegistryLayer> registries() {
        return registries;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries.compositeAccess();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    // --- weather and difficulty

    /** The server-wide weather, kept with the main level's saved data. */
    public WeatherData getWeatherData() {
        return overworld().getDataStorage().computeIfAbsent(WeatherData.TYPE);
    }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        WeatherData weather = getWeatherData();
        weather.setClearWeatherTime(clearTime);
        weather.setRainTime(rainTime);
        weather.setThunderTime(rainTime);
        weather.setRaining(raining);
        weather.setThundering(thundering);
    }

    /** Changes the save's difficulty unless it is locked, then tells every player its level's difficulty. */
    public void setDifficulty(Difficulty difficulty, boolean ignoreLock) {
        if (ignoreLock || !worldData.isDifficultyLocked()) {
            worldData.setDifficulty(worldData.isHardcore() ? Difficulty.HARD : difficulty);
            for (ServerPlayer player : playerList.getPlayers()) {
                player.connection.send(new ClientboundChangeDifficultyPacket(player.level().getDifficulty(),
                        player.level().getLevelData().isDifficultyLocked()));
            }
        }
    }

    // --- the console

    /** The console: all permissions, at the server's spawn in the main level. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = worldData.getRespawnData().pos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), new Vec2(0.0F, 0.0F),
                overworld(), Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), this, null);
    }

    /** Console output goes to the log. */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }
}
