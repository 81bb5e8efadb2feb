// Stand-in for DataFixerUpper's com.mojang.serialization.Codec; not the library's code.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns values of {@code A} into data of any format ({@link DynamicOps}) and back. Errors name
 * the field, index or key that failed.
 */
public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };
    Codec<Byte> BYTE = numeric(Number::byteValue);
    Codec<Integer> INT = numeric(Number::intValue);
    Codec<Long> LONG = numeric(Number::longValue);
    Codec<Float> FLOAT = numeric(Number::floatValue);
    Codec<Double> DOUBLE = numeric(Number::doubleValue);

    private static <N extends Number> Codec<N> numeric(Function<Number, N> narrow) {
        return new Codec<>() {
            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(narrow);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) {
                return DataResult.success(ops.createNumeric(value));
            }
        };
    }

    /** {@link #INT} limited to {@code min..max}, both included. */
    static Codec<Integer> intRange(int min, int max) {
        java.util.function.Function<Integer, DataResult<Integer>> check = value -> value >= min && value <= max
                ? DataResult.success(value) : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    /** {@link #FLOAT} limited to {@code min..max}, both included. */
    static Codec<Float> floatRange(float min, float max) {
        java.util.function.Function<Float, DataResult<Float>> check = value -> value >= min && value <= max
                ? DataResult.success(value) : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return FLOAT.flatXmap(check, check);
    }

    /** A codec made on first use, for codecs that refer to values not yet built. */
    static <A> Codec<A> lazyInitialized(java.util.function.Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private volatile Codec<A> codec;

            private Codec<A> codec() {
                Codec<A> current = codec;
                if (current == null) codec = current = delegate.get();
                return current;
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return codec().parse(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return codec().encodeStart(ops, input);
            }
        };
    }

    /** Reads a value from {@code input}. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Writes {@code input} as a value of the format of {@code ops}. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** This codec as the value of the field {@code name} of a map; the field must be present. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    /** The field {@code name}, empty when absent; a present value must parse. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    /** The field {@code name}, {@code defaultValue} when absent; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.defaultedField(name, this, defaultValue);
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    int index = 0;
                    for (T value : (Iterable<T>) stream::iterator) {
                        DataResult<A> item = element.parse(ops, value);
                        String at = "[" + index++ + "]: ";
                        item.result().ifPresentOrElse(values::add, () -> errors.add(at + item.error().orElseThrow().message()));
                    }
                    return errors.isEmpty() ? DataResult.success(List.copyOf(values)) : DataResult.error(() -> String.join("; ", errors));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (int index = 0; index < input.size(); index++) {
                    DataResult<T> item = element.encodeStart(ops, input.get(index));
                    String at = "[" + index + "]: ";
                    item.result().ifPresentOrElse(encoded::add, () -> errors.add(at + item.error().orElseThrow().message()));
                }
                return errors.isEmpty() ? DataResult.success(ops.createList(encoded.stream())) : DataResult.error(() -> String.join("; ", errors));
            }
        };
    }

    /** A map with keys of {@code keyCodec} (written as strings) and values of {@code elementCodec}, in input order. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> values = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                        String name = ops.getStringValue(entry.getFirst()).result().orElse(String.valueOf(entry.getFirst()));
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        key.error().ifPresent(failure -> errors.add("key " + name + ": " + failure.message()));
                        value.error().ifPresent(failure -> errors.add(name + ": " + failure.message()));
                        if (errors.isEmpty()) values.put(key.result().orElseThrow(), value.result().orElseThrow());
                    }
                    return errors.isEmpty() ? DataResult.success(Collections.unmodifiableMap(values))
                            : DataResult.error(() -> String.join("; ", errors));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                List<Pair<T, T>> entries = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                input.forEach((key, value) -> {
                    DataResult<T> encodedKey = keyCodec.encodeStart(ops, key);
                    DataResult<T> encodedValue = elementCodec.encodeStart(ops, value);
                    encodedKey.error().ifPresent(failure -> errors.add("key " + key + ": " + failure.message()));
                    encodedValue.error().ifPresent(failure -> errors.add(key + ": " + failure.message()));
                    if (errors.isEmpty()) entries.add(Pair.of(encodedKey.result().orElseThrow(), encodedValue.result().orElseThrow()));
                });
                return errors.isEmpty() ? DataResult.success(ops.createMap(entries.stream()))
                        : DataResult.error(() -> String.join("; ", errors));
            }
        };
    }

    /** Converts both ways, either of which may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(value -> to.apply(value).map(Function.<S>identity()));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(value -> base.encodeStart(ops, value));
            }
        };
    }

    /** Converts both ways; only reading may fail. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    /** Values that {@code checker} refuses fail both ways with its error. */
    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    /**
     * A map holding this codec's value under {@code typeKey}, which picks the map codec for the
     * other fields: {@code type} gives a value's type, {@code codec} the map codec of a type.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(typeKey, this, type, codec).codec();
    }
}
