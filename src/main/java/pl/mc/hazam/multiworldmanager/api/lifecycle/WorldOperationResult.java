/*
 * Pairs an outcome code with a world ID and a message; success is worked out from the code, not
 * stored.
 */
package pl.mc.hazam.multiworldmanager.api.lifecycle;

public record WorldOperationResult(WorldOperationCode code, int worldId, String message) {
    public boolean successful() { return code == WorldOperationCode.SUCCESS; }
    public static WorldOperationResult success(int worldId, String message) {
        return new WorldOperationResult(WorldOperationCode.SUCCESS, worldId, message);
    }
    /**
     * Passing SUCCESS here still gives a successful result, because successful() checks only the
     * code.
     */
    public static WorldOperationResult rejected(WorldOperationCode code, int worldId, String message) {
        return new WorldOperationResult(code, worldId, message);
    }
}
