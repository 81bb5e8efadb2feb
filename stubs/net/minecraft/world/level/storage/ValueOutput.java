// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput (a sink for saved values); not the game's code.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putIntArray(String key, int[] value);
}
