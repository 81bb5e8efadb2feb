// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils; not the game's code.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The document's "DataVersion" number, or {@code fallback} when it has none. */
    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getInt("DataVersion").orElse(fallback);
    }
}
