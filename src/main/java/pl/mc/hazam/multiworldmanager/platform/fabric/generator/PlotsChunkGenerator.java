/*
 * Generates plot worlds on top of a flat world. The parent builds the flat layers, then each
 * non-plot column either has its top layer replaced by a path or light block or gets a bottom slab
 * curb one block above it. The constructor resolves and checks every configured block once and
 * caches them in arrays indexed by path line. Chunk filling and base-column queries then pick from
 * these arrays using the grid's classification of each global x/z. Structure placement gets no
 * structure sets.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.generator;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import pl.mc.hazam.multiworldmanager.modules.generator.layout.PlotGrid;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLayoutSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotPathLine;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class PlotsChunkGenerator extends FlatLevelSource {
    /**
     * Decoding calls the constructor, so its block checks run for every decoded generator.
     */
    public static final MapCodec<PlotsChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").forGetter(FlatLevelSource::settings),
            PlotLayoutCodec.CODEC.fieldOf("plots").forGetter(PlotsChunkGenerator::plots)
    ).apply(i, PlotsChunkGenerator::new));
    private final PlotLayoutSettings plots;
    private final PlotGrid grid;
    private final BlockState curb;
    /**
     * Both arrays are indexed by path line and sized by pathWidth, so pathLines must hold at least
     * pathWidth entries or get throws.
     */
    private final BlockState[] paths;
    /**
     * A light slot stays null when lighting is off, either globally or for that line.
     */
    private final BlockState[] lights;

    public PlotsChunkGenerator(FlatLevelGeneratorSettings settings, PlotLayoutSettings plots) {
        super(settings);
        this.plots = plots;
        this.grid = new PlotGrid(plots);
        this.paths = new BlockState[plots.pathWidth()];
        this.lights = new BlockState[plots.pathWidth()];
        for (int i = 0; i < paths.length; i++) {
            PlotPathLine line = plots.pathLines().get(i);
            paths[i] = fullBlock(line.block(), "plots.path_lines[" + i + "].block");
            if (plots.lightingEnabled() && line.lighting().enabled()) {
                lights[i] = fullBlock(line.lighting().block(), "plots.path_lines[" + i + "].lighting.block");
                // A light block must emit some light; a full cube with emission 0 is refused.
                if (lights[i].getLightEmission() == 0)
                    throw new IllegalArgumentException(Messages.english("messages.plots_chunk_generator.7b09597594"));
            }
        }
        var curbBlock = block(plots.curbBlock(), "plots.curb_block");
        if (!(curbBlock instanceof SlabBlock))
            throw new IllegalArgumentException(Messages.english("messages.plots_chunk_generator.6cf465149f"));
        // The curb is forced to a bottom slab, so it sits as a half block on top of the flat
        // surface.
        this.curb = curbBlock.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        // The top flat layer must be a non-null full cube, because path and light blocks replace
        // it and curbs rest on it.
        if (settings.getLayers().isEmpty() || settings.getLayers().getLast() == null
                || !fullCube(settings.getLayers().getLast()))
            throw new IllegalArgumentException(Messages.english("messages.plots_chunk_generator.4c42463d1b"));
    }

    public PlotLayoutSettings plots() { return plots; }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> sets, RandomState random, long seed) {
        // Always uses an empty stream of structure sets, so the sets passed in are ignored.
        return ChunkGeneratorStructureState.createForFlat(random, seed, getBiomeSource(), Stream.empty());
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        return super.fillFromNoise(blender, random, structures, chunk).thenApply(generated -> {
            // This is the Y of the top flat layer. With minimum Y -64 and four layers, floor is
            // -61, paths replace -61 and curbs go at -60.
            int floor = chunk.getMinY() + settings().getLayers().size() - 1;
            // If the layers reach past the chunk's top, no overlay is placed.
            if (floor > chunk.getMaxY()) return generated;
            // These worldgen heightmaps are updated for each placed block so surface queries see
            // the overlay.
            Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // x and z are chunk-local, 0 to 15, while the grid is queried with global coordinates.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int globalX = chunk.getPos().getMinBlockX() + x;
                int globalZ = chunk.getPos().getMinBlockZ() + z;
                PlotGrid.Cell cell = grid.cell(globalX, globalZ);
                PlotGrid.Surface kind = cell.surface();
                if (kind == PlotGrid.Surface.PLOT) continue;
                int y = kind == PlotGrid.Surface.CURB ? floor + 1 : floor;
                // A curb is skipped when the floor is already the chunk's top block.
                if (y > chunk.getMaxY()) continue;
                BlockState state = kind == PlotGrid.Surface.CURB ? curb
                        : kind == PlotGrid.Surface.LIGHT ? lights[cell.lineIndex()] : paths[cell.lineIndex()];
                chunk.setBlockState(pos.set(globalX, y, globalZ), state);
                ocean.update(x, y, z, state);
                surface.update(x, y, z, state);
            }
            return generated;
        });
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        List<BlockState> layers = settings().getLayers();
        // Holds the flat layers plus one slot for a curb, capped at the world height. With four
        // layers in a 384-high world, it has five entries and index 4 is the curb slot.
        BlockState[] column = new BlockState[Math.min(height.getHeight(), layers.size() + 1)];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        // Null layers stay air.
        for (int i = 0; i < Math.min(layers.size(), column.length); i++)
            if (layers.get(i) != null) column[i] = layers.get(i);
        var cell = grid.cell(x, z);
        var kind = cell.surface();
        // Curbs go into the extra slot only if it fits. Paths and lights overwrite the top layer
        // at index layers.size() - 1, which exists because the constructor rejects empty layers.
        if (kind == PlotGrid.Surface.CURB && layers.size() < column.length) column[layers.size()] = curb;
        else if ((kind == PlotGrid.Surface.PATH || kind == PlotGrid.Surface.LIGHT) && layers.size() <= column.length)
            column[layers.size() - 1] = kind == PlotGrid.Surface.LIGHT ? lights[cell.lineIndex()] : paths[cell.lineIndex()];
        return new NoiseColumn(height.getMinY(), column);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        NoiseColumn column = getBaseColumn(x, z, height, random);
        // Scans down from the column's top slot and returns one above the first block that matches
        // the heightmap's opacity test. With four layers at minimum -64, a curb column starts at
        // -60 and returns -59 if the slab matches.
        for (int y = height.getMinY() + Math.min(height.getHeight(), settings().getLayers().size() + 1) - 1; y >= height.getMinY(); y--)
            if (type.isOpaque().test(column.getBlock(y))) return y + 1;
        // If no block in the column matches, the result is the world's minimum Y.
        return height.getMinY();
    }

    private static Block block(String id, String field) {
        Identifier key = Identifier.parse(id);
        // Accepts only registered ids in the "minecraft" namespace and names the settings field in
        // the error.
        if (!key.getNamespace().equals("minecraft") || !BuiltInRegistries.BLOCK.containsKey(key))
            throw new IllegalArgumentException(Messages.english("messages.plots_chunk_generator.deec511f5a", field, id));
        return BuiltInRegistries.BLOCK.getValue(key);
    }

    private static BlockState fullBlock(String id, String field) {
        BlockState state = block(id, field).defaultBlockState();
        if (!fullCube(state)) throw new IllegalArgumentException(Messages.english("messages.plots_chunk_generator.5bb28f4ef6", field));
        return state;
    }

    /**
     * Counts as a full cube only with no fluid, no block entity and a full collision shape,
     * measured at the origin in an empty world.
     */
    private static boolean fullCube(BlockState state) {
        return state.getFluidState().isEmpty() && !state.hasBlockEntity()
                && Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
    }
}
