// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager (biome lookup helpers); not the game's code.
package net.minecraft.world.level.biome;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BiomeManager {
    private BiomeManager() {
    }

    /** The first eight bytes of the SHA-256 hash of the seed, as a long. */
    public static long obfuscateSeed(long seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(seed).array());
            return ByteBuffer.wrap(hash, 0, 8).getLong();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
