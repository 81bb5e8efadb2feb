// Stand-in for Minecraft's net.minecraft.nbt.EndTag; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;

/** Closes a compound on the wire; as a root it stands for "no tag". */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public void write(DataOutput output) {
    }

    @Override
    public int sizeInBytes() {
        return 8;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
