// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter; not the game's code.
package net.minecraft.nbt;

/** Read budget for one NBT document: a byte quota and a nesting depth limit. */
public final class NbtAccounter {
    private static final int DEFAULT_DEPTH = 512;
    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, DEFAULT_DEPTH);
    }

    void accountBytes(long bytes) {
        if (bytes < 0 || bytes > quota - used) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (used + bytes) + " bytes where max allowed: " + quota);
        }
        used += bytes;
    }

    void pushDepth() {
        if (depth >= maxDepth) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    void popDepth() {
        depth--;
    }
}
