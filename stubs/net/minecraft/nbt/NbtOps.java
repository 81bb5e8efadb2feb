// Stand-in for Minecraft's net.minecraft.nbt.NbtOps (NBT tags as a codec data format); not the game's code.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** NBT tags as a data format: booleans are bytes 0/1, maps are compounds, lists are list tags. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /** Byte, short, int, long, float and double keep their tag type; other numbers become int, long or double. */
    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte number -> ByteTag.valueOf(number);
            case Short number -> ShortTag.valueOf(number);
            case Integer number -> IntTag.valueOf(number);
            case Long number -> LongTag.valueOf(number);
            case Float number -> FloatTag.valueOf(number);
            case Double number -> DoubleTag.valueOf(number);
            default -> value.doubleValue() != value.longValue() ? DoubleTag.valueOf(value.doubleValue())
                    : value.longValue() == value.intValue() ? IntTag.valueOf(value.intValue()) : LongTag.valueOf(value.longValue());
        };
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    /** Any number; non-zero is true. */
    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.doubleValue() != 0).mapError(message -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    /** List tags, and the number arrays as lists of their numbers. */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case ByteArrayTag array -> DataResult.success(IntStream.range(0, array.getAsArray().length)
                    .mapToObj(index -> ByteTag.valueOf(array.getAsArray()[index])));
            case IntArrayTag array -> DataResult.success(Arrays.stream(array.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag array -> DataResult.success(Arrays.stream(array.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    /** A compound; entries whose value is the empty tag are left out. */
    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag compound = new CompoundTag();
        map.filter(entry -> entry.getSecond() != EndTag.INSTANCE).forEach(entry -> compound.put(
                getStringValue(entry.getFirst()).getOrThrow(IllegalArgumentException::new), entry.getSecond()));
        return compound;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
        return DataResult.success(compound.entrySet().stream().map(entry -> Pair.of(createString(entry.getKey()), entry.getValue())));
    }

    /** Numbers keep their Java type, so bytes (NBT booleans) arrive as the numbers 0 and 1. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        return switch (input) {
            case CompoundTag compound -> outOps.createMap(compound.entrySet().stream()
                    .map(entry -> Pair.of(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue()))));
            case NumericTag number -> outOps.createNumeric(number.box());
            case StringTag string -> outOps.createString(string.value());
            case EndTag end -> outOps.empty();
            default -> outOps.createList(getStream(input).getOrThrow().map(item -> convertTo(outOps, item)));
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
