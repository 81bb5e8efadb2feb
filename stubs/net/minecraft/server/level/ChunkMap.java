// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (a level's chunk holders and generation); not the game's code.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generation runs on the calling thread: a request walks the chunk through every status up to the
 * wanted one. Chunks are not written to disk; a chunk loaded again is generated again.
 */
public class ChunkMap implements GeneratingChunkMap {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkMap.class);

    private final ServerLevel level;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final RandomState randomState;
    private final ChunkGeneratorStructureState chunkGeneratorState;
    private final WorldGenContext worldGenContext;

    public ChunkMap(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        this.randomState = RandomState.create(settings, level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
        this.chunkGeneratorState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                randomState, seed);
        this.worldGenContext = new WorldGenContext(level, generator, new StructureTemplateManager());
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState generatorState() {
        return chunkGeneratorState;
    }

    public ChunkGenerator generator() {
        return worldGenContext.generator();
    }

    public ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return updatingChunkMap.get(pos);
    }

    ChunkHolder getOrCreateHolder(ChunkPos pos) {
        return updatingChunkMap.computeIfAbsent(pos.pack(), ignored -> new ChunkHolder(pos));
    }

    List<ChunkHolder> getChunks() {
        return List.copyOf(updatingChunkMap.values());
    }

    /** Applies every step up to {@code target}; stops at the first step that does not succeed. */
    void generate(GenerationChunkHolder holder, ChunkStatus target) {
        ChunkPos center = holder.getPos();
        StaticCache2D<GenerationChunkHolder> cache = StaticCache2D.create(center.x(), center.z(), 1,
                (x, z) -> getUpdatingChunkIfPresent(ChunkPos.pack(x, z)));
        for (ChunkStatus status : ChunkStatus.getStatusList(target)) {
            CompletableFuture<ChunkResult<ChunkAccess>> step = holder.applyStep(
                    ChunkPyramid.GENERATION_PYRAMID.getStepTo(status), this, cache);
            if (!step.isDone() || !step.join().isSuccess()) return;
        }
    }

    @Override
    public CompletableFuture<ChunkAccess> applyStep(GenerationChunkHolder chunk, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache) {
        ChunkAccess latest = chunk.getLatestChunk();
        CompletableFuture<ChunkAccess> start = latest != null ? CompletableFuture.completedFuture(latest) : scheduleChunkLoad(chunk.getPos());
        return start.thenCompose(loaded -> step.apply(worldGenContext, cache, loaded));
    }

    /** A chunk read from storage; as nothing is stored, a fresh chunk. A failed read goes to the failure handler. */
    private CompletableFuture<ChunkAccess> scheduleChunkLoad(ChunkPos pos) {
        // The game reads stored chunk data off the server thread. Here, Runnable::run completes
        // the future before it is returned.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new ProtoChunk(pos, level);
            } catch (Throwable failure) {
                return handleChunkLoadFailure(failure, pos);
            }
        }, Runnable::run);
    }

    /**
     * The game rethrows Errors as a crash and reports other failures as corrupt data. This stub
     * logs every failure, Errors included, and hands back an empty chunk.
     */
    private ChunkAccess handleChunkLoadFailure(Throwable failure, ChunkPos pos) {
        LOGGER.error("Couldn't load chunk {}", pos, failure);
        return new ProtoChunk(pos, level);
    }

    /** Stops generation in every holder and forgets them. */
    void close() {
        updatingChunkMap.values().forEach(GenerationChunkHolder::unload);
        updatingChunkMap.clear();
    }
}
