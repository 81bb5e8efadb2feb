/*
 * Parses and holds the full-world policy: a redirect cap, one default rule per cause at the top
 * level, and optional per-world rules keyed by world. from walks a raw map tree and turns each
 * rule section into a validated Rule through parse, stopping with a ConfigException at the first
 * bad field. The canonical constructor then freezes the maps. rule resolves a world and cause to a
 * single Rule at lookup time. defaultsConfiguration sends a built-in document through the same
 * parser, so the defaults pass the same checks as user input.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Typed view of limited world capacity policy. */
public record FullWorldPolicyConfiguration(
        int maxRedirects,
        Map<String, Rule> defaults,
        Map<String, Map<String, Rule>> worlds) {
    /**
     * Custom commands are numbered 1 to this value; commands, parse and the Rule index lists all
     * loop over exactly this range, so changing it changes which custom-command-N keys are legal.
     */
    public static final int MAX_COMMANDS = 3;

    /**
     * Each key is used as a map key both at the top level and inside a world's section, and rule
     * looks rules up by it.
     */
    public enum Cause {
        LOGIN("if-full-login"),
        TELEPORT("if-full-tp"),
        ENTER("if-full-enter");

        public final String key;

        Cause(String key) {
            this.key = key;
        }
    }

    public enum Action {
        CANCEL,
        SAFE_LOCATION,
        TEMP_BYPASS,
        REDIRECT,
        DISCONNECT
    }

    public enum Location {
        DEFAULT_SPAWN,
        COORDINATES,
        NON_CHANGE_LOCATION
    }

    /**
     * Inner and outer maps become unmodifiable copies. Map.copyOf throws on null keys or values
     * and does not keep the LinkedHashMap insertion order.
     */
    public FullWorldPolicyConfiguration {
        defaults = Map.copyOf(defaults);
        var byWorld = new LinkedHashMap<String, Map<String, Rule>>();
        worlds.forEach((name, rules) -> byWorld.put(name, Map.copyOf(rules)));
        worlds = Map.copyOf(byWorld);
    }

    /** Whether the key names a custom-command field. */
    public static boolean isCommandField(String key) {
        return key.startsWith("custom-command-");
    }

    /** Rejects unknown or malformed command fields. */
    public static List<String> commands(Map<String, ?> fields, String path) throws ConfigException {
        // Any key with the command prefix that is not exactly custom-command-1 to custom-command-3
        // fails before any value is read, so custom-command-4 or custom-command-01 are rejected.
        for (String key : fields.keySet()) if (isCommandField(key)
                && IntStream.rangeClosed(1, MAX_COMMANDS).noneMatch(index -> key.equals("custom-command-" + index))) {
            throw new ConfigException(Messages.english("capacity.basic_invalid_command_index", path));
        }
        // Values are collected in index order, not map order. Each must be a non-blank String on
        // one line and is stored trimmed, so "  say hi " becomes "say hi".
        var result = new ArrayList<String>();
        for (int index = 1; index <= MAX_COMMANDS; index++) {
            String key = "custom-command-" + index;
            if (!fields.containsKey(key)) continue;
            if (!(fields.get(key) instanceof String value) || value.isBlank()
                    || value.contains("\n") || value.contains("\r")) {
                throw new ConfigException(Messages.english("capacity.invalid_command", path + "." + key));
            }
            result.add(value.trim());
        }
        return List.copyOf(result);
    }

    public static FullWorldPolicyConfiguration defaultsConfiguration() {
        // The built-in document always parses, so the checked exception is rethrown as unchecked
        // rather than declared.
        try {
            return from(defaultsDocument());
        } catch (ConfigException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public Rule rule(WorldCatalogEntry world, Cause cause) {
        // The id key wins over the technical name. For world 5 named "lobby", an "id:5" section
        // hides a "lobby" section completely, even for causes that only "lobby" defines.
        Map<String, Rule> byWorld = worlds.getOrDefault("id:" + world.id(),
                worlds.getOrDefault(world.technicalName(), Map.of()));
        // The search runs from the cause-specific key to the world's shared if-full rule and then
        // to the top-level default for that cause, which always exists after from.
        return byWorld.getOrDefault(cause.key, byWorld.getOrDefault("if-full", defaults.get(cause.key)));
    }

    static FullWorldPolicyConfiguration from(Map<String, Object> root) throws ConfigException {
        int maxRedirects = ConfigValues.integer(root, "max-redirects", 8, "player-limit");
        Object rawMax = root.get("max-redirects");
        // The raw check rejects values that are not Integer or Long, such as 8.0 or "8", even when
        // the lenient integer reader accepted them. A missing key gives 8.
        if (maxRedirects < 1 || maxRedirects > 64
                || rawMax != null && !((rawMax instanceof Integer || rawMax instanceof Long)
                && ((Number) rawMax).longValue() == maxRedirects)) {
            throw new ConfigException("player-limit.max-redirects must be a whole number from 1 to 64");
        }

        var defaults = new LinkedHashMap<String, Rule>();
        for (Cause cause : Cause.values()) {
            Map<String, Object> rule = ConfigValues.optionalMap(root, cause.key, "player-limit");
            // With no section or no action, login falls back to tp-safe-location and the other
            // causes to cancel-tp; per-world rules below always fall back to cancel-tp.
            String defaultPath = cause == Cause.LOGIN ? "tp-safe-location" : "cancel-tp";
            defaults.put(cause.key, parse(rule, defaultPath, "player-limit." + cause.key));
        }

        var worlds = new LinkedHashMap<String, Map<String, Rule>>();
        Map<String, Object> rawWorlds = ConfigValues.optionalMap(root, "worlds", "player-limit");
        for (var entry : rawWorlds.entrySet()) {
            Map<String, Object> worldObject = ConfigValues.map(entry.getValue(), "player-limit.worlds." + entry.getKey());
            var byCause = new LinkedHashMap<String, Rule>();
            // Only these four keys are read from a world section and other keys are ignored.
            // Unlike the top level, a world may use the shared if-full key.
            for (String key : List.of("if-full", "if-full-login", "if-full-tp", "if-full-enter")) {
                if (!worldObject.containsKey(key)) continue;
                Map<String, Object> rule = ConfigValues.requiredMap(worldObject, key, entry.getKey());
                byCause.put(key, parse(rule, "cancel-tp", "player-limit.worlds." + entry.getKey() + "." + key));
            }
            worlds.put(entry.getKey(), byCause);
        }

        return new FullWorldPolicyConfiguration(maxRedirects, defaults, worlds);
    }

    private static Rule parse(Map<String, Object> rule, String defaultAction, String path) throws ConfigException {
        // Two spellings map to CANCEL, the legacy command actions fail with a localized message,
        // and the type-pattern case catches every other string.
        var action = switch (ConfigValues.string(rule, "action", defaultAction, path)) {
            case "cancel-tp", "dont-enter" -> Action.CANCEL;
            case "tp-safe-location" -> Action.SAFE_LOCATION;
            case "temp-bypass" -> Action.TEMP_BYPASS;
            case "redirect-world" -> Action.REDIRECT;
            case "custom-tp-command", "custom-command" -> throw new ConfigException(Messages.english("capacity.basic_legacy_command", path));
            case "disconnect" -> Action.DISCONNECT;
            case String value -> throw new ConfigException(path + ".action: unknown action " + value);
        };
        // Location is parsed and checked for every action, not only for redirect.
        var location = switch (ConfigValues.string(rule, "location", "default_spawn_location", path)) {
            case "default_spawn_location" -> Location.DEFAULT_SPAWN;
            case "coordinates" -> Location.COORDINATES;
            case "non-change-location" -> Location.NON_CHANGE_LOCATION;
            case String value -> throw new ConfigException(path + ".location: use default_spawn_location, coordinates or non-change-location");
        };
        ForcedTeleportTarget coordinates = null;
        if (location == Location.COORDINATES) {
            // All three axes must be present, so the 0 fallbacks passed to decimal never take
            // effect. An IllegalArgumentException from the target constructor is wrapped with the
            // rule path.
            for (String key : List.of("x", "y", "z")) if (!rule.containsKey(key)) {
                throw new ConfigException(path + ": coordinates requires x, y and z");
            }
            try {
                coordinates = new ForcedTeleportTarget(ConfigValues.decimal(rule, "x", 0D, path),
                        ConfigValues.decimal(rule, "y", 0D, path), ConfigValues.decimal(rule, "z", 0D, path));
            } catch (IllegalArgumentException error) {
                throw new ConfigException(path + ": invalid coordinates", error);
            }
        }
        // The world is stored trimmed for every action but is required only for REDIRECT, where an
        // empty or blank value fails.
        String world = ConfigValues.string(rule, "world", "", path).trim();
        if (action == Action.REDIRECT && world.isEmpty()) {
            throw new ConfigException(path + ": redirect-world requires world (full name or id:<number>)");
        }
        if (rule.containsKey("command")) {
            throw new ConfigException(Messages.english("capacity.basic_legacy_command", path));
        }
        List<String> commands = commands(rule, path);
        // Disconnect rules may not carry custom commands.
        if (action == Action.DISCONNECT && !commands.isEmpty()) {
            throw new ConfigException(Messages.english("capacity.disconnect_commands"));
        }
        String messageKey = ConfigValues.string(rule, "message-key", "worldrules.server_full", path);
        // A key is 1 to 200 characters from letters, digits, underscore, dot and hyphen.
        if (!messageKey.matches("[a-zA-Z0-9_.-]{1,200}")) {
            throw new ConfigException(path + ".message-key: invalid language key");
        }
        String message = ConfigValues.string(rule, "message", "", path);
        // Only the presence of the keys is checked, so a non-disconnect rule fails even when it
        // sets message-key to its default value.
        if (action != Action.DISCONNECT && (rule.containsKey("message") || rule.containsKey("message-key"))) {
            throw new ConfigException(Messages.english("capacity.message_disconnect_only"));
        }
        if (message.contains("\n") || message.contains("\r")) {
            throw new ConfigException(Messages.english("capacity.invalid_message"));
        }
        // The indexes present, such as [1, 3] for custom-command-1 and custom-command-3, line up
        // with the commands list built in the same index order, so Rule's size check passes.
        List<Integer> numbers = IntStream.rangeClosed(1, MAX_COMMANDS)
                .filter(number -> rule.containsKey("custom-command-" + number)).boxed().toList();
        return new Rule(action, world, location, coordinates, commands, messageKey, message, numbers);
    }

    /** Raw document holding the built-in defaults. */
    static Map<String, Object> defaultsDocument() {
        // Uses the same values as the parser's fallbacks, with an empty worlds section, so every
        // cause gets an explicit default.
        var root = new LinkedHashMap<String, Object>();
        root.put("max-redirects", 8);
        root.put("if-full-login", Map.of("action", "tp-safe-location"));
        root.put("if-full-tp", Map.of("action", "cancel-tp"));
        root.put("if-full-enter", Map.of("action", "dont-enter"));
        root.put("worlds", new LinkedHashMap<String, Object>());
        return root;
    }

    /**
     * One resolved rule. commandNumbers keeps each command's configured index alongside the
     * command text.
     */
    public record Rule(Action action, String world, Location location, ForcedTeleportTarget coordinates,
                       List<String> commands, String messageKey, String message,
                       List<Integer> commandNumbers) {
        public Rule {
            commands = List.copyOf(commands);
            commandNumbers = List.copyOf(commandNumbers);
            // A command list and an index list of different lengths fail here, which keeps the two
            // lists aligned position by position.
            if (commands.size() != commandNumbers.size()) {
                throw new IllegalArgumentException("Command numbers must match commands");
            }
        }

        public Rule(Action action, String world, Location location, ForcedTeleportTarget coordinates,
                    List<String> commands, String messageKey, String message) {
            // Numbers the commands 1 to n, so a two-command list gets [1, 2]. This assumes the
            // commands came from consecutive indexes.
            this(action, world, location, coordinates, commands, messageKey, message,
                    IntStream.rangeClosed(1, commands.size()).boxed().toList());
        }
    }
}
