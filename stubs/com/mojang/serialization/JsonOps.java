// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps; not the library's code.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.stream.Stream;

/** Gson JSON trees as a data format. A member holding JSON null counts as absent. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    /** Numbers, and booleans as 1 or 0. */
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + input);
    }

    /** Booleans, and numbers (non-zero is true). */
    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
        // The library compares the number's byteValue with zero, so 0.5 or 256 read as false
        // there; this stub compares doubleValue and reads both as true.
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) return DataResult.success(primitive.getAsNumber().doubleValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(array.asList().stream());
        return DataResult.error(() -> "Not a JSON array: " + input);
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject object = new JsonObject();
        map.forEach(entry -> object.add(getStringValue(entry.getFirst()).getOrThrow(IllegalArgumentException::new),
                entry.getSecond()));
        return object;
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a JSON object: " + input);
        return DataResult.success(object.entrySet().stream().filter(entry -> !entry.getValue().isJsonNull())
                .map(entry -> Pair.of(createString(entry.getKey()), entry.getValue())));
    }

    /** JSON numbers become the narrowest of int, long and double that holds them. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) return (U) input;
        if (input instanceof JsonObject object) return outOps.createMap(object.entrySet().stream()
                .filter(entry -> !entry.getValue().isJsonNull())
                .map(entry -> Pair.of(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue()))));
        if (input instanceof JsonArray array) return outOps.createList(array.asList().stream().map(item -> convertTo(outOps, item)));
        if (!(input instanceof JsonPrimitive primitive)) return outOps.empty();
        if (primitive.isString()) return outOps.createString(primitive.getAsString());
        if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
        // The library narrows further, to byte, short or float where the value fits, so 5 becomes
        // a byte and 1.5 a float there; this stub picks only int, long or double, so 5 goes out as
        // an int and 1.5 as a double.
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            return outOps.createNumeric(number.intValueExact());
        } catch (ArithmeticException notInt) {
            try {
                return outOps.createNumeric(number.longValueExact());
            } catch (ArithmeticException notLong) {
                return outOps.createNumeric(number.doubleValue());
            }
        }
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
