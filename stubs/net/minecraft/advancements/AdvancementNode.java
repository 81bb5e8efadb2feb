// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode (an advancement in the tree); not the game's code.
package net.minecraft.advancements;

/** The stand-in's advancements have no parents, so each node is its own root. */
public record AdvancementNode(AdvancementHolder holder) {
}
