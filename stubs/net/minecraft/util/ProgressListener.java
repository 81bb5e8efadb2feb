// Stand-in for Minecraft's net.minecraft.util.ProgressListener (reports the progress of a save); not the game's code.
package net.minecraft.util;

/** The stand-in reports no progress; the type is kept for the save signature. */
public interface ProgressListener {
}
