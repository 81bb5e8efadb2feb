// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkPyramid (the step for each status); not the game's code.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public record ChunkPyramid(List<ChunkStep> steps) {
    /**
     * Covers only these six statuses, where Minecraft's pyramid has a step for every status.
     */
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid(List.of(
            new ChunkStep(ChunkStatus.EMPTY, ChunkStatusTasks::passThrough),
            new ChunkStep(ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::generateStructureStarts),
            new ChunkStep(ChunkStatus.BIOMES, ChunkStatusTasks::generateBiomes),
            new ChunkStep(ChunkStatus.NOISE, ChunkStatusTasks::generateNoise),
            new ChunkStep(ChunkStatus.FEATURES, ChunkStatusTasks::generateFeatures),
            new ChunkStep(ChunkStatus.FULL, ChunkStatusTasks::full)));

    public ChunkStep getStepTo(ChunkStatus status) {
        return steps.get(status.getIndex());
    }
}
