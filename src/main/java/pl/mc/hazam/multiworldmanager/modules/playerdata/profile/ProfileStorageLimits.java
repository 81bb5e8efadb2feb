/*
 * Bounds for profile storage covering byte sizes, nesting depth, element count and concurrent
 * store operations, all checked on construction. The defaults are 8 MiB compressed, 32 MiB
 * uncompressed, depth 64, 250,000 elements and two concurrent operations.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

public record ProfileStorageLimits(int compressedBytes, int uncompressedBytes,
                                   int depth, int elements, int concurrentOperations) {
    public ProfileStorageLimits {
        if (compressedBytes < 128 || uncompressedBytes < compressedBytes
                || uncompressedBytes > 128 * 1024 * 1024
                || depth < 4 || depth > 128 || elements < 16
                || concurrentOperations < 1 || concurrentOperations > 8) {
            throw new IllegalArgumentException("Invalid profile storage limits");
        }
    }
    public static ProfileStorageLimits defaults() {
        return new ProfileStorageLimits(8 * 1024 * 1024, 32 * 1024 * 1024, 64, 250_000, 2);
    }
}
