// Stand-in for Minecraft's net.minecraft.world.level.CustomSpawner (a special per-level spawner); not the game's code.
package net.minecraft.world.level;

public interface CustomSpawner {
}
