// Stand-in for Minecraft's net.minecraft.advancements.Criterion (one condition of an advancement); not the game's code.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** A condition, named by the trigger that would grant it. */
public record Criterion(Identifier trigger) {
}
