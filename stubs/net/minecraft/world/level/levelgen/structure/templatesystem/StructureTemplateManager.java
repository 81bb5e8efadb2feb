// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (structure templates, none are loaded); not the game's code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
