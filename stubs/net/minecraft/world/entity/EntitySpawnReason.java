// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason (why an entity is created); not the game's code.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    DIMENSION_TRAVEL,
    LOAD,
    NATURAL,
    SPAWNER
}
