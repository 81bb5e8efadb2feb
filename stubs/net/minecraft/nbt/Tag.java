// Stand-in for Minecraft's net.minecraft.nbt.Tag; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** One NBT value. Ids and payloads follow the NBT binary format (big-endian, modified UTF-8). */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    /** Writes the payload only: no type id and no name. */
    void write(DataOutput output) throws IOException;

    /** Estimated memory cost, also charged against an {@link NbtAccounter} while reading. */
    int sizeInBytes();

    Tag copy();

    default Optional<String> asString() {
        return Optional.empty();
    }
}
