// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus (generation stages, a subset); not the game's code.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

public final class ChunkStatus {
    private static final List<ChunkStatus> STATUSES = new ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", null);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", EMPTY);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", STRUCTURE_STARTS);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", BIOMES);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", NOISE);
    public static final ChunkStatus FULL = new ChunkStatus("full", FEATURES);

    private final String name;
    private final ChunkStatus parent;
    private final int index;

    private ChunkStatus(String name, ChunkStatus parent) {
        this.name = name;
        this.parent = parent;
        // Indexes here run 0 to 5, with FULL at 5, because only six statuses exist; the game has
        // more stages in between, so its indexes, including FULL's, are higher.
        this.index = STATUSES.size();
        STATUSES.add(this);
    }

    /** Every status from EMPTY up to and including {@code status}. */
    public static List<ChunkStatus> getStatusList(ChunkStatus status) {
        return List.copyOf(STATUSES.subList(0, status.index + 1));
    }

    public static int maxIndex() {
        return STATUSES.size() - 1;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public ChunkStatus getParent() {
        return parent;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isAfter(ChunkStatus other) {
        return index > other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
