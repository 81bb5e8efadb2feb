/*
 * Reads typed values out of the plain maps and lists a YAML parser produces, and turns every type
 * mismatch into a ConfigException that names the offending key. Each getter treats a missing key
 * and an explicit null the same way, returning its fallback, an empty collection or null; only
 * requiredMap fails on them. Numbers of any Number type are accepted and are narrowed or widened
 * as the target type needs.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed reads from parsed YAML maps. Every path is the dotted location of the parent node and
 * appears in the error text. Maps come back as new mutable LinkedHashMaps in document order.
 */
final class ConfigValues {
    private ConfigValues() {}

    /**
     * Only the outer map is copied; values, nested maps included, are the same objects as in the
     * source. A null or non-map value fails with "path: expected a map".
     */
    static Map<String, Object> map(Object value, String path) throws ConfigException {
        if (!(value instanceof Map<?, ?> source)) throw new ConfigException(path + ": expected a map");
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (!(entry.getKey() instanceof String key)) {
                throw new ConfigException(path + ": key " + entry.getKey() + " must be text");
            }
            result.put(key, entry.getValue());
        }
        return result;
    }

    static Map<String, Object> requiredMap(Map<String, Object> parent, String key, String path) throws ConfigException {
        // A key mapped to null counts as missing; with path config and key worlds the message
        // reads "config.worlds: required map is missing".
        if (parent.get(key) == null) throw new ConfigException(path + "." + key + ": required map is missing");
        return map(parent.get(key), path + "." + key);
    }

    static Map<String, Object> optionalMap(Map<String, Object> parent, String key, String path) throws ConfigException {
        // A missing section gives a fresh empty map that the caller may fill, rather than an
        // error.
        return parent.get(key) == null ? new LinkedHashMap<>() : map(parent.get(key), path + "." + key);
    }

    /** Keys may be any Number type and are narrowed with intValue; two keys narrowing alike fail. */
    static Map<Integer, Object> numericMap(Object value, String path) throws ConfigException {
        if (!(value instanceof Map<?, ?> source)) throw new ConfigException(path + ": expected a map");
        Map<Integer, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (!(entry.getKey() instanceof Number number)) {
                throw new ConfigException(path + ": key " + entry.getKey() + " must be a number");
            }
            // For example, keys 1 and 1.5 both narrow to 1, and 4294967297 also narrows to 1, so
            // either pair fails here instead of one value silently replacing the other.
            if (result.containsKey(number.intValue())) {
                throw new ConfigException(path + ": duplicate key " + number.intValue());
            }
            result.put(number.intValue(), entry.getValue());
        }
        return result;
    }

    static String string(Map<String, Object> parent, String key, String fallback, String path) throws ConfigException {
        Object value = parent.get(key);
        if (value == null) return fallback;
        if (!(value instanceof String text)) throw new ConfigException(path + "." + key + ": expected text");
        return text;
    }

    static int integer(Map<String, Object> parent, String key, int fallback, String path) throws ConfigException {
        Integer value = nullableInteger(parent, key, path);
        return value == null ? fallback : value;
    }

    /**
     * intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; longs outside the int
     * range wrap.
     */
    static Integer nullableInteger(Map<String, Object> parent, String key, String path) throws ConfigException {
        Object value = parent.get(key);
        if (value == null) return null;
        if (!(value instanceof Number number)) throw new ConfigException(path + "." + key + ": expected a number");
        return number.intValue();
    }

    /** Order and duplicates are kept. */
    static List<Integer> integers(Map<String, Object> parent, String key, String path) throws ConfigException {
        List<Integer> result = new ArrayList<>();
        // A missing or null list gives no items; the first non-number item fails the whole read.
        for (Object item : list(parent, key, path)) {
            if (!(item instanceof Number number)) throw new ConfigException(path + "." + key + ": expected numbers");
            result.add(number.intValue());
        }
        return result;
    }

    static List<String> strings(Map<String, Object> parent, String key, String path) throws ConfigException {
        List<String> result = new ArrayList<>();
        for (Object item : list(parent, key, path)) {
            if (!(item instanceof String text)) throw new ConfigException(path + "." + key + ": expected text items");
            result.add(text);
        }
        return result;
    }

    static boolean bool(Map<String, Object> parent, String key, boolean fallback, String path) throws ConfigException {
        Object value = parent.get(key);
        if (value == null) return fallback;
        // Only a real Boolean passes; the text "true" fails.
        if (!(value instanceof Boolean flag)) throw new ConfigException(path + "." + key + ": expected true or false");
        return flag;
    }

    static double decimal(Map<String, Object> parent, String key, double fallback, String path) throws ConfigException {
        Object value = parent.get(key);
        if (value == null) return fallback;
        // Integer values are accepted as well, so 3 reads as 3.0.
        if (!(value instanceof Number number)) throw new ConfigException(path + "." + key + ": expected a number");
        return number.doubleValue();
    }

    private static List<?> list(Map<String, Object> parent, String key, String path) throws ConfigException {
        Object value = parent.get(key);
        // The empty case is an immutable list; otherwise the parser's own list is returned, not a
        // copy.
        if (value == null) return List.of();
        if (!(value instanceof List<?> items)) throw new ConfigException(path + "." + key + ": expected a list");
        return items;
    }
}
