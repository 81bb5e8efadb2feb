// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec; not the library's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Reads and writes a value as some fields of a map (a record's fields, one field, a dispatch type ...). */
public abstract class MapCodec<A> {
    /** Reads the value from the fields of {@code input}, keyed by name. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds the value's fields to {@code fields}; the result holds the same map. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> fields);

    /** This as one field of a record, read from a record value by {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A codec of whole maps holding these fields. */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return entries(ops, input).flatMap(map -> fields.decode(ops, map));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return fields.encode(input, ops, new LinkedHashMap<>()).map(map -> ops.createMap(
                        map.entrySet().stream().map(entry -> Pair.of(ops.createString(entry.getKey()), entry.getValue()))));
            }
        };
    }

    private static <T> DataResult<Map<String, T>> entries(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(stream -> {
            Map<String, T> map = new LinkedHashMap<>();
            for (Pair<T, T> entry : (Iterable<Pair<T, T>>) stream::iterator) {
                Optional<String> key = ops.getStringValue(entry.getFirst()).result();
                if (key.isEmpty()) return DataResult.error(() -> "Map key is not a string: " + entry.getFirst());
                map.put(key.get(), entry.getSecond());
            }
            return DataResult.success(map);
        });
    }

    private static <A, T> DataResult<A> parseField(String name, Codec<A> codec, DynamicOps<T> ops, T value) {
        return codec.parse(ops, value).mapError(message -> name + ": " + message);
    }

    private static <A, T> DataResult<Map<String, T>> putField(String name, Codec<A> codec, A value, DynamicOps<T> ops,
            Map<String, T> fields) {
        return codec.encodeStart(ops, value).mapError(message -> name + ": " + message).map(encoded -> {
            fields.put(name, encoded);
            return fields;
        });
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                // For an absent field the library's field decoder reports No key followed by the
                // name and the input, and it passes a failing value's error on without the field's
                // name; this stub says Missing field and puts the name in front, as parseField
                // does.
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "Missing field \"" + name + "\"") : parseField(name, codec, ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> fields) {
                return putField(name, codec, input, ops, fields);
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : parseField(name, codec, ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> fields) {
                return input.isEmpty() ? DataResult.success(fields) : putField(name, codec, input.get(), ops, fields);
            }
        };
    }

    static <A> MapCodec<A> defaultedField(String name, Codec<A> codec, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(defaultValue) : parseField(name, codec, ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> fields) {
                return Objects.equals(input, defaultValue) ? DataResult.success(fields) : putField(name, codec, input, ops, fields);
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <K, E> MapCodec<E> dispatch(String typeKey, Codec<K> typeCodec, Function<? super E, ? extends K> type,
            Function<? super K, ? extends MapCodec<? extends E>> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(typeKey);
                if (value == null) return DataResult.error(() -> "Missing field \"" + typeKey + "\"");
                return parseField(typeKey, typeCodec, ops, value)
                        .flatMap(kind -> ((MapCodec<E>) codec.apply(kind)).decode(ops, input));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> fields) {
                K kind = type.apply(input);
                return putField(typeKey, typeCodec, kind, ops, fields)
                        .flatMap(map -> ((MapCodec<E>) codec.apply(kind)).encode(input, ops, map));
            }
        };
    }
}
