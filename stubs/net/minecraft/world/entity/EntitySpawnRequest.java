// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnRequest (how an entity is being created); not the game's code.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean ignoreChecks) {
}
