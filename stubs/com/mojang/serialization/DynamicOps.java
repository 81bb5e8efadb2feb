// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps; not the library's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;

/**
 * How one data format (JSON trees, NBT tags, ...) builds and reads values: numbers, booleans,
 * strings, lists and maps with string keys. Codecs work through this only.
 */
public interface DynamicOps<T> {
    /** The value standing for "nothing". */
    T empty();

    /** A number value of the type of {@code value} (an Integer stays an int, a Float a float ...). */
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    /** A map from key/value pairs; the keys must be string values. */
    T createMap(Stream<Pair<T, T>> map);

    /** The entries of a map, keys as string values. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** The same data in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
