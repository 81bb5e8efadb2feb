package pl.mc.hazam.multiworldmanager.configuration;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;

/**
 * Typed view of the main configuration file. The player limit policy is its "player-limit"
 * section; the other keys use snake_case.
 */
public record MainConfiguration(
        int schemaVersion,
        Duration idleTimeout,
        Duration operationTimeout,
        SafeLocation safeLocation,
        String safeLocationMode,
        String languageFile,
        Set<String> managedNamespaces,
        FullWorldPolicyConfiguration playerLimitPolicy) {
    public static final int SCHEMA_VERSION = 2;
    public static final String PLAYER_LIMIT = "player-limit";

    public MainConfiguration {
        managedNamespaces = Set.copyOf(managedNamespaces);
    }

    /**
     * The timeouts are wired into services once at startup, so a reload must keep them. Everything
     * else is applied again when a new snapshot is published.
     */
    public boolean sameRuntimeSettings(MainConfiguration other) {
        return idleTimeout.equals(other.idleTimeout) && operationTimeout.equals(other.operationTimeout);
    }

    /** The schema version is read but not checked here; the validator reports a wrong one. */
    static MainConfiguration from(Map<String, Object> root) throws ConfigException {
        Map<String, Object> safe = ConfigValues.optionalMap(root, "safe_location", "config");
        String mode = ConfigValues.string(safe, "mode", "server-spawn", "config.safe_location");
        if (!mode.equals("server-spawn") && !mode.equals("coordinates")) {
            throw new ConfigException("config.safe_location.mode: use server-spawn or coordinates");
        }
        return new MainConfiguration(
                ConfigValues.integer(root, "schema_version", -1, "config"),
                Duration.ofSeconds(ConfigValues.integer(root, "idle_timeout_seconds", 300, "config")),
                Duration.ofSeconds(ConfigValues.integer(root, "operation_timeout_seconds", 15, "config")),
                new SafeLocation(
                        ConfigValues.integer(safe, "world_id", 1, "config.safe_location"),
                        ConfigValues.decimal(safe, "x", 0.5, "config.safe_location"),
                        ConfigValues.decimal(safe, "y", 64, "config.safe_location"),
                        ConfigValues.decimal(safe, "z", 0.5, "config.safe_location"),
                        (float) ConfigValues.decimal(safe, "yaw", 0, "config.safe_location"),
                        (float) ConfigValues.decimal(safe, "pitch", 0, "config.safe_location"),
                        ConfigValues.integer(safe, "search_radius", 8, "config.safe_location")),
                mode,
                ConfigValues.string(root, "language_file", "", "config"),
                Set.copyOf(ConfigValues.strings(root, "managed_namespaces", "config")),
                FullWorldPolicyConfiguration.from(ConfigValues.optionalMap(root, PLAYER_LIMIT, "config")));
    }

    /**
     * Written on first start. The safe location follows the server spawn in world 1; world 1 is
     * the pinned primary of primary_world in the default world groups. Worlds of the managed
     * namespaces are loaded and unloaded by this mod.
     */
    static Map<String, Object> defaultsDocument() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schema_version", SCHEMA_VERSION);
        root.put("idle_timeout_seconds", 300);
        root.put("operation_timeout_seconds", 15);
        Map<String, Object> safe = new LinkedHashMap<>();
        safe.put("mode", "server-spawn");
        safe.put("world_id", 1);
        safe.put("x", 0.5);
        safe.put("y", 64.0);
        safe.put("z", 0.5);
        safe.put("yaw", 0.0);
        safe.put("pitch", 0.0);
        safe.put("search_radius", 8);
        root.put("safe_location", safe);
        root.put("language_file", "");
        root.put("managed_namespaces", List.of("minecraft", "hazam"));
        root.put(PLAYER_LIMIT, FullWorldPolicyConfiguration.defaultsDocument());
        return root;
    }
}
