/*
 * Applies one edit to a full-world policy raw tree and returns a new tree only if the result
 * passes FullWorldPolicyConfiguration.from. apply works on a deep copy, so the caller's map is
 * left as it was. It either sets max-redirects, or writes or removes rules for the top level or
 * for one world. rule builds a rule map from flat string values, and actions and events describe
 * which action and event pairs are allowed. Invalid user input fails with IllegalArgumentException
 * carrying a localized message; a tree that still fails strict parsing fails with ConfigException.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Applies basic full-world policy edits to a copied raw tree before strict validation. */
public final class FullWorldPolicyEdits {
    public static final List<String> EVENTS = List.of("all", "login", "tp", "enter");
    public static final List<String> ACTIONS = List.of("cancel-tp", "dont-enter", "tp-safe-location",
            "temp-bypass", "redirect-world", "disconnect");
    public static final List<String> LOCATIONS = List.of("default_spawn_location", "coordinates", "non-change-location");
    public static final Set<String> SET_FIELDS;
    static {
        var fields = new LinkedHashSet<>(List.of("world", "event", "action", "target", "location",
                "x", "y", "z", "message", "message-key"));
        // Adds custom-command-1 up to the configured maximum, so the set stays in step with the
        // parser's command range.
        for (int i = 1; i <= FullWorldPolicyConfiguration.MAX_COMMANDS; i++) fields.add("custom-command-" + i);
        SET_FIELDS = Collections.unmodifiableSet(fields);
    }
    private FullWorldPolicyEdits() {}

    public static List<String> actions(String event) {
        // A null event allows every action and an unknown event allows none. Otherwise cancel-tp
        // is only for tp and dont-enter only for enter, so actions("login") gives
        // tp-safe-location, temp-bypass, redirect-world and disconnect.
        if (event == null) return ACTIONS;
        if (!EVENTS.contains(event)) return List.of();
        return ACTIONS.stream().filter(action -> switch (action) {
            case "cancel-tp" -> event.equals("tp");
            case "dont-enter" -> event.equals("enter");
            default -> true;
        }).toList();
    }

    public static List<String> events(String action) {
        // Inverts actions, so events("cancel-tp") is ["tp"] and events("disconnect") is all four
        // events.
        return action == null ? EVENTS : EVENTS.stream().filter(event -> actions(event).contains(action)).toList();
    }

    public static String eventKey(String event) {
        return switch (event) {
            case "all" -> "if-full";
            case "login" -> "if-full-login";
            case "tp" -> "if-full-tp";
            case "enter" -> "if-full-enter";
            default -> throw new IllegalArgumentException(Messages.english("capacity.invalid_event"));
        };
    }

    public static Map<String, Object> apply(Map<String, Object> original, Integer id,
            String worldName, String event, Map<String, String> values, boolean reset) throws ConfigException {
        var root = copy(original);
        // When max-redirects is present only that value is applied and the event and rule values
        // are ignored. It must be an integer from 1 to 64.
        if (values.containsKey("max-redirects")) {
            try {
                int value = Integer.parseInt(values.get("max-redirects"));
                if (value < 1 || value > 64) throw new NumberFormatException();
                root.put("max-redirects", value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(Messages.english("capacity.invalid_max"));
            }
        } else {
            String key = eventKey(event);
            // The top level has no shared if-full key in the parser, so "all" without a world
            // writes or clears the three per-cause keys. Inside a world, "all" targets the shared
            // if-full key.
            List<String> targets = event.equals("all") && id == null
                    ? List.of("if-full-login", "if-full-tp", "if-full-enter") : List.of(key);
            Map<String, Object> rules = root;
            Map<String, Object> worlds = null;
            if (id != null) {
                worlds = child(root, "worlds");
                String stableKey = "id:" + id;
                // A section still keyed by world name moves to the stable id key, unless an id
                // section already exists.
                if (!worlds.containsKey(stableKey) && worlds.containsKey(worldName))
                    worlds.put(stableKey, worlds.remove(worldName));
                rules = child(worlds, stableKey);
                // A world reset of "all" clears every rule key from both the id and the name
                // sections and drops any section left empty, so name-keyed rules cannot resurface.
                if (reset && event.equals("all")) {
                    for (String fallbackKey : List.of(stableKey, worldName)) {
                        if (!worlds.containsKey(fallbackKey)) continue;
                        Map<String, Object> fallback = child(worlds, fallbackKey);
                        fallback.keySet().removeAll(Set.of("if-full", "if-full-login", "if-full-tp", "if-full-enter"));
                        if (fallback.isEmpty()) worlds.remove(fallbackKey);
                    }
                    FullWorldPolicyConfiguration.from(root);
                    return root;
                }
            }
            // Each target gets its own copy of the single built rule, so later changes to one
            // entry do not show through another.
            Map<String, Object> rule = reset ? null : rule(values, event, id, worldName);
            for (String ruleKey : targets) {
                if (reset) rules.remove(ruleKey);
                else rules.put(ruleKey, copy(rule));
            }
            // Drops an emptied id section, but only when no name section remains alongside it.
            if (worlds != null && rules.isEmpty() && !worlds.containsKey(worldName)) worlds.remove("id:" + id);
        }
        // Strict parsing rejects the tree with ConfigException, so a caller only ever receives a
        // tree that parses.
        FullWorldPolicyConfiguration.from(root);
        return root;
    }

    private static Map<String, Object> rule(Map<String, String> values, String event, Integer sourceId,
            String sourceName) {
        String action = values.get("action");
        if (action == null || !ACTIONS.contains(action)) {
            throw new IllegalArgumentException(Messages.english("capacity.invalid_action", String.join(", ", ACTIONS)));
        }
        if (!actions(event).contains(action)) {
            throw new IllegalArgumentException(Messages.english("capacity.action_event_mismatch",
                    action, event, String.join(", ", actions(event))));
        }
        var rule = new LinkedHashMap<String, Object>();
        rule.put("action", action);
        // Target, location and coordinates belong only to redirect rules.
        if (!action.equals("redirect-world") && values.keySet().stream().anyMatch(Set.of("target", "location", "x", "y", "z")::contains)) {
            throw new IllegalArgumentException(Messages.english("capacity.redirect_fields"));
        }
        if (values.containsKey("command")) {
            throw new IllegalArgumentException(Messages.english("capacity.basic_legacy_command", "command"));
        }
        if (action.equals("disconnect") && values.keySet().stream()
                .anyMatch(FullWorldPolicyConfiguration::isCommandField)) {
            throw new IllegalArgumentException(Messages.english("capacity.disconnect_commands"));
        }
        if (!action.equals("disconnect") && (values.containsKey("message") || values.containsKey("message-key"))) {
            throw new IllegalArgumentException(Messages.english("capacity.message_disconnect_only"));
        }
        if (action.equals("redirect-world")) {
            if (!values.containsKey("target")) throw new IllegalArgumentException(Messages.english("capacity.target_required"));
            String target = values.get("target").trim();
            // A world cannot redirect to itself, whether it is named by name or by id.
            if (sourceId != null && isSource(target, sourceId, sourceName)) {
                throw new IllegalArgumentException(Messages.english("capacity.self_redirect", sourceName));
            }
            rule.put("world", target);
            String location = values.getOrDefault("location", "default_spawn_location");
            if (!LOCATIONS.contains(location)) throw new IllegalArgumentException(Messages.english("capacity.invalid_location"));
            if (!location.equals("coordinates") && values.keySet().stream().anyMatch(Set.of("x", "y", "z")::contains)) {
                throw new IllegalArgumentException(Messages.english("capacity.coordinates_only"));
            }
            rule.put("location", location);
            // Each axis must be a finite number. A missing axis is parsed as an empty string and
            // fails the same way.
            if (location.equals("coordinates")) for (String axis : List.of("x", "y", "z")) {
                try {
                    double value = Double.parseDouble(Objects.requireNonNullElse(values.get(axis), ""));
                    if (!Double.isFinite(value)) throw new NumberFormatException();
                    rule.put(axis, value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(Messages.english("capacity.invalid_coordinates"));
                }
            }
        }
        // Every command-prefixed key is copied as given. Out-of-range indexes and blank or
        // multi-line values are left for the strict parse to reject.
        values.forEach((key, value) -> {
            if (FullWorldPolicyConfiguration.isCommandField(key)) rule.put(key, value);
        });
        if (values.containsKey("message-key")) rule.put("message-key", values.get("message-key"));
        if (values.containsKey("message")) rule.put("message", values.get("message"));
        return rule;
    }

    private static boolean isSource(String target, int sourceId, String sourceName) {
        // A name matches without regard to case. Otherwise an optional "id:" prefix is stripped
        // and the number compared, so "id:7" and "7" both match source 7, while other text never
        // matches.
        if (sourceName != null && target.equalsIgnoreCase(sourceName)) return true;
        try {
            String number = target.startsWith("id:") ? target.substring(3) : target;
            return Integer.parseInt(number) == sourceId;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        Object value = parent.get(key);
        // Always stores a fresh mutable map back under the key, creating an empty one when the
        // entry is missing or is not a map, so callers can modify the returned map in place.
        Map<String, Object> child = value instanceof Map<?, ?> map ? copyMap(map) : new LinkedHashMap<String, Object>();
        parent.put(key, child);
        return child;
    }

    public static Map<String, Object> copy(Map<String, Object> value) {
        return copyMap(value);
    }

    private static Map<String, Object> copyMap(Map<?, ?> value) {
        var result = new LinkedHashMap<String, Object>();
        // Keys are turned into strings and nested maps are copied recursively, but lists and other
        // values are shared with the source.
        value.forEach((key, item) -> result.put(String.valueOf(key), item instanceof Map<?, ?> nested ? copyMap(nested) : item));
        return result;
    }
}
