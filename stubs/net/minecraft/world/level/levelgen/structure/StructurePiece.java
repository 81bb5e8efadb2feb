// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece (one part of a structure); not the game's code.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.TagValueInput;

/** A hollow box of one block, with a spawner (mob or trial) in the middle of its floor when it has one. */
public class StructurePiece {
    private static final List<String> SPAWNER_MOBS = List.of("minecraft:zombie", "minecraft:skeleton", "minecraft:spider");

    private final BoundingBox boundingBox;
    private final Block material;
    private final Block spawner;

    public StructurePiece(BoundingBox boundingBox, Block material, Block spawner) {
        this.boundingBox = boundingBox;
        this.material = material;
        this.spawner = spawner;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void move(int x, int y, int z) {
        boundingBox.move(x, y, z);
    }

    /** Places the part of the piece inside {@code chunkBox}. */
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Minecraft's StructurePiece is abstract and each subclass places its own blocks; this
        // stub's one concrete postProcess builds the box as a shell of material with air inside.
        BoundingBox box = boundingBox;
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            if (!chunkBox.isInside(pos)) continue;
            boolean shell = pos.getX() == box.minX() || pos.getX() == box.maxX() || pos.getY() == box.minY() || pos.getY() == box.maxY()
                    || pos.getZ() == box.minZ() || pos.getZ() == box.maxZ();
            level.setBlock(pos, (shell ? material : Blocks.AIR).defaultBlockState(), 2);
        }
        BlockPos center = new BlockPos((box.minX() + box.maxX()) / 2, box.minY() + 1, (box.minZ() + box.maxZ()) / 2);
        if (spawner == null || !chunkBox.isInside(center)) return;
        level.setBlock(center, spawner.defaultBlockState(), 2);
        if (level.getBlockEntity(center) instanceof SpawnerBlockEntity mobSpawner) {
            List<String> known = SPAWNER_MOBS.stream().filter(id -> BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(id))).toList();
            if (known.isEmpty()) return;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(known.get(random.nextInt(known.size()))));
            mobSpawner.setEntityId(type, random);
        } else if (level.getBlockEntity(center) instanceof TrialSpawnerBlockEntity trialSpawner) {
            trialSpawner.loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), new CompoundTag()));
        }
    }
}
