// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (a source of saved values); not the game's code.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    /** Empty when the key is absent or its value does not decode (the problem is reported). */
    <T> Optional<T> read(String key, Codec<T> codec);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    Optional<int[]> getIntArray(String key);
}
