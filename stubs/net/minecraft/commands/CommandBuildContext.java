// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (registries seen while building the command tree); not the game's code.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The stand-in's command tree reads no registries while it is built. */
public interface CommandBuildContext extends HolderLookup.Provider {
}
