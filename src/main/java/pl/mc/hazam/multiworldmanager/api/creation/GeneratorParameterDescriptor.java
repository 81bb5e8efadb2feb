/*
 * Describes one generator parameter: a lowercase key, the dotted JSON path it writes to, its value
 * type, and optional choices, default and condition. The constructor rejects malformed keys or
 * paths and turns null collections into empty immutable copies, and available tests the condition
 * against the options chosen so far.
 */
package pl.mc.hazam.multiworldmanager.api.creation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public record GeneratorParameterDescriptor(String key, String jsonPath, String description,
        ValueType valueType, String registry, List<String> choices, String defaultValue,
        boolean required, String whenKey, Set<String> whenValues) {
    public enum ValueType { BOOLEAN, INTEGER, DECIMAL, STRING, IDENTIFIER, IDENTIFIERS, LAYERS }

    public GeneratorParameterDescriptor {
        // Keys are one lowercase word made of letters, digits and underscores, and paths are such
        // words joined by dots. For example "noise.sea_level" passes, while "Noise", "a..b" and
        // the bare path "type" throw.
        if (key == null || !key.matches("[a-z][a-z0-9_]*") || jsonPath == null
                || !jsonPath.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*") || jsonPath.equals("type")
                || description == null || valueType == null) throw new IllegalArgumentException(Messages.english("messages.generator_parameter_descriptor.5d0b0a5c3e"));
        choices = choices == null ? List.of() : List.copyOf(choices);
        whenValues = whenValues == null ? Set.of() : Set.copyOf(whenValues);
        // whenKey and whenValues must come together, so a key with no values, or values with no
        // key, throws.
        if ((whenKey == null) != whenValues.isEmpty()) throw new IllegalArgumentException(Messages.english("messages.generator_parameter_descriptor.6cb1c40ef4"));
    }
    public boolean available(Map<String, String> options) {
        // With whenKey "mode" and whenValues {"flat"}, {mode=flat} gives true, {mode=noise} gives
        // false, and {} gives true because the mode is not chosen yet.
        return whenKey == null || !options.containsKey(whenKey) || whenValues.contains(options.get(whenKey));
    }
}
