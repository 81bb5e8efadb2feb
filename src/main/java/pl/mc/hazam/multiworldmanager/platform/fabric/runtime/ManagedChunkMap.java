package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import net.minecraft.server.level.ServerLevel;

/** Runtime bridge exposing a chunk map's level and pending generation cancellation. */
public interface ManagedChunkMap {
    /**
     * Returns the level that owns this chunk map.
     */
    ServerLevel hazam$level();

    /**
     * Cancels generation work still pending for this map.
     */
    void hazam$cancelPendingGeneration();
}
