// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (a chunk's blocks, heights, biomes and structures); not the game's code.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The block store is one array of 4096 states per 16-block-high section (null while all air);
 * biomes are kept per 4x4 column, the same at every height.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final BlockState[][] sections;
    private final Map<BlockPos, BlockEntity> blockEntities;
    private final Map<Heightmap.Types, Heightmap> heightmaps;
    private final Holder<Biome>[] biomes;
    private final Map<Structure, StructureStart> structureStarts;

    @SuppressWarnings("unchecked")
    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new BlockState[(levelHeightAccessor.getHeight() + 15) >> 4][];
        this.blockEntities = new HashMap<>();
        this.heightmaps = new EnumMap<>(Heightmap.Types.class);
        this.biomes = new Holder[16];
        this.structureStarts = new LinkedHashMap<>();
    }

    /** A chunk sharing every store of {@code source}, as when a generated chunk becomes a full one. */
    protected ChunkAccess(ChunkAccess source) {
        this.chunkPos = source.chunkPos;
        this.levelHeightAccessor = source.levelHeightAccessor;
        this.sections = source.sections;
        this.blockEntities = source.blockEntities;
        this.heightmaps = source.heightmaps;
        this.biomes = source.biomes;
        this.structureStarts = source.structureStarts;
    }

    public abstract ChunkStatus getPersistedStatus();

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState[] section = sections[(pos.getY() - getMinY()) >> 4];
        BlockState state = section == null ? null : section[index(pos)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state, its block entity and the new column heights; returns the previous state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        int sectionIndex = (pos.getY() - getMinY()) >> 4;
        if (sections[sectionIndex] == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            sections[sectionIndex] = new BlockState[4096];
        }
        BlockState previous = getBlockState(pos);
        sections[sectionIndex][index(pos)] = state;
        if (previous.hasBlockEntity() && previous.getBlock() != state.getBlock()) blockEntities.remove(pos.immutable());
        if (state.getBlock() instanceof EntityBlock block && !(getBlockEntity(pos) != null && previous.getBlock() == state.getBlock()))
            setBlockEntity(block.newBlockEntity(pos.immutable(), state));
        heightmaps.values().forEach(map -> map.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state));
        return previous;
    }

    private static int index(BlockPos pos) {
        return (pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** The heightmap of the type, computed from the chunk's blocks when first asked for. */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, key -> {
            Heightmap map = new Heightmap(this, key);
            // Primes the new map at once, unlike Minecraft, whose unprimed getter returns an empty
            // map for a later priming pass to fill.
            map.prime();
            return map;
        });
    }

    /** The highest block Y the type counts at chunk-local x, z; min Y - 1 for an empty column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++)
            biomes[z * 4 + x] = source.getNoiseBiome(chunkPos.x() * 4 + x, 0, chunkPos.z() * 4 + z, sampler);
    }

    /** The biome at quart coordinates; null before the biomes step. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[(z & 3) * 4 + (x & 3)];
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }
}
