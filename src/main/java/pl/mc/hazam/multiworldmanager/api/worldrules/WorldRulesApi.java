/*
 * Declares the world-settings registry: list definitions, read per-world values, set or reset a
 * setting asynchronously for an actor, register new definitions, and subscribe to change events.
 */
package pl.mc.hazam.multiworldmanager.api.worldrules;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;

/**
 * Registry and storage facade for world settings.
 */
public interface WorldRulesApi {
    List<WorldFlagDefinition> definitions();

    List<WorldFlagValue> values(int worldId);

    WorldFlagValue value(int worldId, String id);

    CompletableFuture<WorldOperationResult> set(int worldId, String id, boolean state, String actor);

    /** Accepts {@code true}, {@code false} or {@code default}; other values are not supported. */
    default CompletableFuture<WorldOperationResult> setValue(int worldId, String flagId, String value,
            String actor) {
        // "default" routes to reset and "true"/"false" route to the boolean set. Any other string,
        // including a choice option or "TRUE", throws at call time instead of returning a failed
        // future.
        if ("default".equals(value)) {
            return reset(worldId, flagId, actor);
        }
        if ("true".equals(value) || "false".equals(value)) {
            return set(worldId, flagId, Boolean.parseBoolean(value), actor);
        }
        throw new UnsupportedOperationException("Choice world settings are not available");
    }

    CompletableFuture<WorldOperationResult> reset(int worldId, String id, String actor);

    void register(WorldFlagDefinition definition);

    AutoCloseable onChange(Consumer<WorldFlagChange> listener);
}
