/*
 * Defines one world setting and checks it at construction. Giving any integer part selects integer
 * mode; otherwise a non-empty option list selects choice mode; otherwise the setting is boolean.
 * The shorter constructors fill the unused parts with nulls or an empty list and delegate.
 * valueType, defaultSetting, suggestions and accepts all branch the same way: a non-null default
 * integer first, then whether options are empty.
 */
package pl.mc.hazam.multiworldmanager.api.worldrules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Immutable description of one world setting.
 *
 * <p>Exactly one value family is used: an integer range, a string-choice set, or a boolean.</p>
 */
public record WorldFlagDefinition(
        String id,
        String provider,
        String description,
        Boolean defaultValue,
        List<String> options,
        String defaultOption,
        Integer defaultInteger,
        Integer minimum,
        Integer maximum) {
    public WorldFlagDefinition(String id, String provider, String description, Boolean defaultValue,
            List<String> options, String defaultOption) {
        this(id, provider, description, defaultValue, options, defaultOption, null, null, null);
    }

    public WorldFlagDefinition(String id, String provider, String description, Boolean defaultValue) {
        this(id, provider, description, defaultValue, List.of(), null);
    }

    public WorldFlagDefinition(String id, String provider, String description, List<String> options,
            String defaultOption) {
        this(id, provider, description, null, options, defaultOption);
    }

    public WorldFlagDefinition(String id, String provider, String description, int defaultInteger,
            int minimum, int maximum) {
        this(id, provider, description, null, List.of(), null, defaultInteger, minimum, maximum);
    }

    /**
     * The ID must match namespace:path and start with the provider plus a colon, e.g. provider
     * "hworld" with ID "hworld:pvp". options is copied, so a null list or a null option is
     * rejected.
     */
    public WorldFlagDefinition(String id, String provider, String description, Boolean defaultValue,
            List<String> options, String defaultOption, Integer defaultInteger, Integer minimum,
            Integer maximum) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(provider);
        Objects.requireNonNull(description);
        options = List.copyOf(options);
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || !id.startsWith(provider + ":")) {
            throw new IllegalArgumentException("Flag ID must belong to its provider namespace");
        }
        if (id.length() > 128 || description.isBlank() || description.length() > 1024) {
            throw new IllegalArgumentException("Invalid flag ID or description length");
        }
        // Integer mode needs all three parts, with minimum ≤ default ≤ maximum, and no boolean
        // default, choice default or options. For example, default 5 with range 0–10 passes and
        // default 11 fails.
        boolean integer = defaultInteger != null || minimum != null || maximum != null;
        if (integer) {
            if (defaultInteger == null || minimum == null || maximum == null || minimum > maximum
                    || defaultInteger < minimum || defaultInteger > maximum
                    || defaultValue != null || defaultOption != null || !options.isEmpty()) {
                throw new IllegalArgumentException(
                        "Integer flags require a valid inclusive range and default");
            }
        } else if (options.isEmpty() && defaultValue == null && !id.equals("hworld:pvp")) {
            throw new IllegalArgumentException("Custom boolean flags require a default value");
        }
        // Rejects a choice default without options, and a boolean default alongside options.
        if ((options.isEmpty() && defaultOption != null) || (!options.isEmpty() && defaultValue != null)) {
            throw new IllegalArgumentException("Boolean and choice defaults cannot be mixed");
        }
        // Allows up to 128 unique options, each 1–128 characters from lowercase letters, digits
        // and _.:/-, and never "default", which is reserved for reset. A default option is
        // required unless the ID is hworld:difficulty, and it must be one of the options.
        if (!options.isEmpty()) {
            if (options.size() > 128 || options.stream().distinct().count() != options.size()
                    || options.stream().anyMatch(option -> !option.matches("[a-z0-9_.:/-]{1,128}")
                    || option.equals("default"))
                    || (defaultOption == null && !id.equals("hworld:difficulty"))
                    || (defaultOption != null && !options.contains(defaultOption))) {
                throw new IllegalArgumentException(
                        "Choice flags require unique options and a valid default");
            }
        }
        this.id = id;
        this.provider = provider;
        this.description = description;
        this.defaultValue = defaultValue;
        this.options = options;
        this.defaultOption = defaultOption;
        this.defaultInteger = defaultInteger;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public String valueType() {
        return defaultInteger != null ? "integer" : options.isEmpty() ? "boolean" : "choice";
    }

    /**
     * May return null for hworld:pvp or hworld:difficulty, whose defaults are allowed to be
     * absent.
     */
    public Object defaultSetting() {
        return defaultInteger != null ? defaultInteger : (options.isEmpty() ? defaultValue : defaultOption);
    }

    /**
     * Integer settings list the default first, then each of 0, 1, 5, 10, 20, 50 and 100 that is in
     * range and not yet listed. For example, default 3 with range 1–20 gives 3, 1, 5, 10, 20,
     * default.
     */
    public List<String> suggestions() {
        ArrayList<String> values = new ArrayList<>();
        if (defaultInteger != null) {
            values.add(defaultInteger.toString());
            for (int example : new int[] {0, 1, 5, 10, 20, 50, 100}) {
                if (example >= minimum && example <= maximum && !values.contains(Integer.toString(example))) {
                    values.add(Integer.toString(example));
                }
            }
        } else {
            values.addAll(options.isEmpty() ? List.of("true", "false") : options);
        }
        values.add("default");
        return List.copyOf(values);
    }

    /**
     * null and "default" are always accepted. Integer settings take an Integer or Long in the
     * inclusive range, compared as long so a large Long is rejected rather than wrapped. Boolean
     * settings need a Boolean object, so the string "true" fails, and choice settings need an
     * exact option string.
     */
    public boolean accepts(Object value) {
        if (value == null || "default".equals(value)) {
            return true;
        }
        if (defaultInteger != null) {
            return (value instanceof Integer || value instanceof Long)
                    && ((Number) value).longValue() >= minimum
                    && ((Number) value).longValue() <= maximum;
        }
        return options.isEmpty() ? value instanceof Boolean : options.contains(value);
    }
}
