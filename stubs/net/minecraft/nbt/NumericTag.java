// Stand-in for Minecraft's net.minecraft.nbt.NumericTag; not the game's code.
package net.minecraft.nbt;

/** A number tag; the typed getters of {@link CompoundTag} convert between the number types. */
public interface NumericTag extends Tag {
    Number box();
}
