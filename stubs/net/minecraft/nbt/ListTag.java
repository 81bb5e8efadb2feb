// Stand-in for Minecraft's net.minecraft.nbt.ListTag; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Objects;

/** Ordered NBT list. On the wire every element shares one type id, so elements must be of one type. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final ArrayList<Tag> values = new ArrayList<>();

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public void add(int index, Tag value) {
        values.add(index, Objects.requireNonNull(value));
    }

    @Override
    public Tag set(int index, Tag value) {
        return values.set(index, Objects.requireNonNull(value));
    }

    @Override
    public Tag remove(int index) {
        return values.remove(index);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // An empty list is written with element type END.
        byte type = values.isEmpty() ? TAG_END : values.get(0).getId();
        for (Tag value : values) {
            if (value.getId() != type) throw new IOException("NBT list mixes element types " + type + " and " + value.getId());
        }
        output.writeByte(type);
        output.writeInt(values.size());
        for (Tag value : values) value.write(output);
    }

    @Override
    public int sizeInBytes() {
        int size = 36 + 4 * values.size();
        for (Tag value : values) size += value.sizeInBytes();
        return size;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag value : values) copy.values.add(value.copy());
        return copy;
    }
}
