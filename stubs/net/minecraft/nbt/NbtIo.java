// Stand-in for Minecraft's net.minecraft.nbt.NbtIo; not the game's code.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the NBT binary format: a root is a type id, a name (modified UTF-8) and the
 * payload. Compressed files are gzip streams of that.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Opens the file with the default options, unlike the game, which also asks for SYNC
        // writes.
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)))) {
            writeUnnamedTag(tag, data);
        }
    }

    /** Writes the type id, then for anything but END an empty name and the payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** Reads one named root, which must be a compound; its name is dropped. */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(input, accounter) instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        input.readUTF();
        // Payload read errors pass straight out here, unlike the game, which wraps them in a
        // ReportedNbtException that carries a crash report.
        return readPayload(type, input, accounter);
    }

    private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = switch (type) {
            case Tag.TAG_BYTE -> ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(input.readUTF());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] data = new byte[length(input, accounter, 1)];
                input.readFully(data);
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[length(input, accounter, 4)];
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] data = new long[length(input, accounter, 8)];
                for (int i = 0; i < data.length; i++) data[i] = input.readLong();
                yield new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> readList(input, accounter);
            case Tag.TAG_COMPOUND -> readCompound(input, accounter);
            default -> throw new IOException("Invalid NBT tag type " + type);
        };
        // Containers are charged entry by entry while they are read.
        if (!(tag instanceof ListTag) && !(tag instanceof CompoundTag)) accounter.accountBytes(tag.sizeInBytes());
        return tag;
    }

    private static int length(DataInput input, NbtAccounter accounter, int width) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative NBT array length " + length);
        // Charged before allocation, so a forged length cannot allocate past the quota.
        accounter.accountBytes((long) width * length);
        return length;
    }

    private static ListTag readList(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            byte type = input.readByte();
            int size = input.readInt();
            if (size < 0 || type == Tag.TAG_END && size > 0) throw new IOException("Invalid NBT list header");
            accounter.accountBytes(36 + 4L * size);
            ListTag list = new ListTag();
            for (int i = 0; i < size; i++) list.add(readPayload(type, input, accounter));
            return list;
        } finally {
            accounter.popDepth();
        }
    }

    private static CompoundTag readCompound(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            accounter.accountBytes(48);
            CompoundTag compound = new CompoundTag();
            for (byte type = input.readByte(); type != Tag.TAG_END; type = input.readByte()) {
                String key = input.readUTF();
                accounter.accountBytes(32 + 2L * key.length());
                compound.put(key, readPayload(type, input, accounter));
            }
            return compound;
        } finally {
            accounter.popDepth();
        }
    }
}
