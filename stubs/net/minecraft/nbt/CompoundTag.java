// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag; not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Named NBT entries. Keys are kept sorted, so equal compounds always encode to the same bytes and a
 * decoded compound re-encodes byte for byte. Typed getters return empty for a missing key or a tag
 * of another kind; number getters convert between the number types.
 */
public final class CompoundTag implements Tag {
    /**
     * Kept in a sorted map here, unlike the game's compound, which keeps a hash map, so the game
     * does not write entries in key order.
     */
    private final TreeMap<String, Tag> entries = new TreeMap<>();

    public CompoundTag() {
    }

    public Tag put(String key, Tag value) {
        return entries.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
    }

    /** Stored as a byte 1 or 0, as NBT has no boolean type. */
    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public Tag get(String key) {
        return entries.get(key);
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    public Tag remove(String key) {
        return entries.remove(key);
    }

    public int size() {
        return entries.size();
    }

    /** Live, sorted view of the keys. */
    public Set<String> keySet() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return Collections.unmodifiableMap(entries).entrySet();
    }

    private Optional<Number> number(String key) {
        return entries.get(key) instanceof NumericTag tag ? Optional.of(tag.box()) : Optional.empty();
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(value -> value.byteValue() != 0);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<String> getString(String key) {
        Tag tag = entries.get(key);
        return tag == null ? Optional.empty() : tag.asString();
    }

    public Optional<byte[]> getByteArray(String key) {
        return entries.get(key) instanceof ByteArrayTag tag ? Optional.of(tag.getAsArray()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return entries.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return entries.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return entries.get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : entries.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public int sizeInBytes() {
        int size = 48;
        for (Map.Entry<String, Tag> entry : entries.entrySet()) {
            size += 32 + 2 * entry.getKey().length() + entry.getValue().sizeInBytes();
        }
        return size;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        entries.forEach((key, value) -> copy.entries.put(key, value.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && entries.equals(tag.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map's own text, unlike the game, which prints the compound as SNBT.
        return entries.toString();
    }
}
