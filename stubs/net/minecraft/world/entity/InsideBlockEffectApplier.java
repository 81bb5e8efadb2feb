// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier (effects of blocks an entity is inside); not the game's code.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
