/*
 * Turns a parameter's text value into a Gson element of the type its descriptor names, and reads
 * or writes such elements at dotted paths inside a JSON object. decode relies on identifier and
 * items for id and list parsing. at and put walk the same dotted path form that descriptors use.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.parameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;

import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class GeneratorParameterValues {
    private GeneratorParameterValues() {
    }

    /**
     * Any RuntimeException from a case, including a NumberFormatException from parseInt or
     * parseDouble, is rethrown as one IllegalArgumentException naming the descriptor key.
     */
    public static JsonElement decode(GeneratorParameterDescriptor descriptor, String value) {
        try {
            return switch (descriptor.valueType()) {
                case BOOLEAN -> {
                    // Case-insensitive, so "TRUE" is accepted; anything else, such as "yes", is
                    // rejected, since parseBoolean alone would map it to false.
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.b5817bcf64"));
                    }
                    yield new JsonPrimitive(Boolean.parseBoolean(value));
                }
                case INTEGER -> new JsonPrimitive(Integer.parseInt(value));
                case DECIMAL -> {
                    double number = Double.parseDouble(value);
                    // parseDouble accepts "NaN" and "Infinity", which are refused here.
                    if (!Double.isFinite(number)) {
                        throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.1ce50c559a"));
                    }
                    yield new JsonPrimitive(number);
                }
                case STRING -> new JsonPrimitive(value);
                case IDENTIFIER -> new JsonPrimitive(identifier(value));
                case IDENTIFIERS -> {
                    var list = new JsonArray();
                    // The literal "none" gives an empty array; an empty string instead fails in
                    // items.
                    if (!value.equals("none")) {
                        for (String item : items(value)) {
                            list.add(identifier(item));
                        }
                    }
                    yield list;
                }
                case LAYERS -> {
                    var list = new JsonArray();
                    for (String item : items(value)) {
                        // The last '*' splits block from height, so "stone*3" becomes {block:
                        // "minecraft:stone", height: 3}. A missing '*' gives -1 and a leading one
                        // gives 0, both refused, and a missing or non-numeric height fails in
                        // parseInt.
                        int split = item.lastIndexOf('*');
                        if (split < 1) {
                            throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.7184c8a08b"));
                        }
                        int height = Integer.parseInt(item.substring(split + 1));
                        if (height < 1) {
                            throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.b2ff33e12f"));
                        }
                        var layer = new JsonObject();
                        layer.addProperty("block", identifier(item.substring(0, split)));
                        layer.addProperty("height", height);
                        list.add(layer);
                    }
                    yield list;
                }
            };
        } catch (RuntimeException invalid) {
            String reason = invalid instanceof NumberFormatException
                    ? Messages.english("messages.generator_parameter_values.670fe42863") : invalid.getMessage();
            throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.2eaea47fd2", descriptor.key(), reason), invalid);
        }
    }

    /**
     * Returns null when any segment is missing or a step lands on a non-object, e.g.
     * "settings.sea_level" where settings is a number.
     */
    public static JsonElement at(JsonObject object, String path) {
        JsonElement value = object;
        for (String part : path.split("\\.")) {
            if (!value.isJsonObject() || !value.getAsJsonObject().has(part)) {
                return null;
            }
            value = value.getAsJsonObject().get(part);
        }
        return value;
    }

    /**
     * Creates missing intermediate objects inside the given object, throws if one exists but is
     * not an object, and replaces any value already at the last segment.
     */
    public static void put(JsonObject object, String path, JsonElement value) {
        String[] parts = path.split("\\.");
        for (int index = 0; index < parts.length - 1; index++) {
            if (!object.has(parts[index])) {
                object.add(parts[index], new JsonObject());
            }
            if (!object.get(parts[index]).isJsonObject()) {
                throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.c65de98554", path, parts[index]));
            }
            object = object.getAsJsonObject(parts[index]);
        }
        object.add(parts[parts.length - 1], value);
    }

    private static String identifier(String value) {
        // The namespace is optional and becomes "minecraft:" when absent; uppercase letters and
        // spaces do not match.
        if (!value.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.7da1324db0"));
        }
        return value.contains(":") ? value : "minecraft:" + value;
    }

    private static List<String> items(String value) {
        // The -1 limit keeps trailing empty pieces, so "a," or "a,,b" fails the blank check
        // instead of being silently shortened; more than 256 items also fail.
        List<String> items = Arrays.stream(value.split(",", -1)).map(String::trim).toList();
        if (items.size() > 256 || items.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException(Messages.english("messages.generator_parameter_values.acb941022b"));
        }
        return items;
    }
}
