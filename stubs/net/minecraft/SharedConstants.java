// Stand-in for Minecraft's net.minecraft.SharedConstants (game version constants); not the game's code.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("26.2", new WorldVersion.DataVersion(4600, "main"));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    /** The game's version; {@code dataVersion} stamps every saved file. */
    public record WorldVersion(String name, DataVersion dataVersion) {
        public record DataVersion(int version, String series) {
        }
    }
}
