// Stand-in for Minecraft's net.minecraft.core.Registry; not the game's code.
package net.minecraft.core;

public interface Registry<T> {
}
