/*
 * Captures one world's lifecycle state, its player, pending-teleport and active-reference counts,
 * whether a runtime is present, and the last error.
 */
package pl.mc.hazam.multiworldmanager.api.lifecycle;

public record WorldLifecycleSnapshot(
        int worldId,
        WorldLifecycleState state,
        int players,
        int pendingTeleports,
        int activeReferences,
        boolean runtimePresent,
        String lastError) {}
