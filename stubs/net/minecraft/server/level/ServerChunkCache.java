// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (a level's chunk source); not the game's code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** Chunks stay loaded until the level closes; tickets are recorded but do not unload anything. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final TicketStorage ticketStorage = new TicketStorage();
    public final ChunkMap chunkMap;
    private boolean spawnEnemies = true;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, generator, seed);
    }

    public ChunkGenerator getGenerator() {
        return chunkMap.generator();
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return chunkMap.generatorState();
    }

    public RandomState randomState() {
        return chunkMap.randomState();
    }

    /** The chunk at the status, generated when {@code load}; null when absent and not loaded. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        ChunkHolder holder = load ? chunkMap.getOrCreateHolder(pos) : chunkMap.getUpdatingChunkIfPresent(pos.pack());
        if (holder == null) return null;
        if (!load) return holder.getChunkIfPresent(status);
        ChunkResult<ChunkAccess> result = holder.scheduleChunkGenerationTask(status, chunkMap).join();
        if (!result.isSuccess()) throw new IllegalStateException("Chunk not there when requested: " + result.getError());
        return result.orElse(null);
    }

    public int getLoadedChunksCount() {
        return (int) chunkMap.getChunks().stream().filter(holder -> holder.getFullChunk() != null).count();
    }

    /**
     * Adds the ticket and loads the square of chunks around {@code pos}; the future holds the
     * first failed {@link ChunkResult}, or the centre chunk's.
     */
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage.addTicketWithRadius(type, pos, radius);
        ChunkResult<ChunkAccess> center = null;
        for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
            for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
                ChunkResult<ChunkAccess> result = chunkMap.getOrCreateHolder(new ChunkPos(x, z))
                        .scheduleChunkGenerationTask(ChunkStatus.FULL, chunkMap).join();
                if (!result.isSuccess()) return CompletableFuture.completedFuture(result);
                if (x == pos.x() && z == pos.z()) center = result;
            }
        }
        return CompletableFuture.completedFuture(center);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage.removeTicketWithRadius(type, pos, radius);
    }

    public void setSpawnSettings(boolean spawnEnemies) {
        this.spawnEnemies = spawnEnemies;
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (tickChunks) tickChunks();
    }

    /** Natural spawning in the full chunks that have a player within 8 chunks. */
    private void tickChunks() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (ChunkHolder holder : chunkMap.getChunks()) {
            LevelChunk chunk = holder.getFullChunk();
            if (chunk != null && level.players().stream().anyMatch(player -> Math.abs(player.chunkPosition().x() - chunk.getPos().x()) <= 8
                    && Math.abs(player.chunkPosition().z() - chunk.getPos().z()) <= 8))
                chunks.add(chunk);
        }
        NaturalSpawner.SpawnState state = NaturalSpawner.createState(level, chunks.size());
        for (LevelChunk chunk : chunks) NaturalSpawner.spawnForChunk(level, chunk, state, NaturalSpawner.getFilteredSpawningCategories(level, spawnEnemies));
    }

    /** Chunks are kept in memory only, so there is nothing to write. */
    public void save(boolean flush) {
    }

    public void close() {
        chunkMap.close();
    }
}
