package pl.mc.hazam.multiworldmanager.modules.lifecycle;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenInspection;
import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationPreparation;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationSpec;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupMutation;

/**
 * Bridges the manager to the server runtime that loads, saves and unloads worlds. Only support,
 * load, save and unload must be implemented. Every other operation defaults to what a runtime
 * without that capability would answer: nothing registered, nothing blocked, no registry data,
 * and already-failed futures carrying unsupportedReason for work it cannot do.
 */
public interface WorldRuntimeAdapter {
    boolean supported();

    String unsupportedReason();

    CompletionStage<WorldRuntimeHandle> load(int worldId);

    /** The deadline is a System.nanoTime value; by default it is ignored. */
    default CompletionStage<WorldRuntimeHandle> load(int worldId, long deadlineNanos) {
        return load(worldId);
    }

    /** The trigger names why the world loads, such as PINNED, STARTUP or ADMIN_OR_API. */
    default CompletionStage<WorldRuntimeHandle> load(int worldId, long deadlineNanos, String trigger) {
        return load(worldId, deadlineNanos);
    }

    CompletionStage<Void> save(WorldRuntimeHandle handle);

    CompletionStage<Void> unload(WorldRuntimeHandle handle);

    default boolean supportsUnload() {
        return false;
    }

    /** A reason the world may not load now, if any. */
    default Optional<String> loadBlocker(int worldId) {
        return Optional.empty();
    }

    /** A reason the world may not unload now, if any. */
    default Optional<String> unloadBlocker(int worldId) {
        return Optional.empty();
    }

    /** A reason players may not enter the world now, if any. */
    default Optional<String> entryBlocker(int worldId) {
        return Optional.empty();
    }

    default Duration idleTimeout(int worldId, Duration fallback) {
        return fallback;
    }

    /** Whether the runtime already has the world as a level. */
    default boolean isRegistered(int worldId) {
        return false;
    }

    /** Told when a load is asked for a world the runtime already has. */
    default void alreadyRegistered(int worldId, String trigger) {
    }

    default Optional<WorldRuntimeHandle> loadedHandle(int worldId) {
        return Optional.empty();
    }

    default String describe(int worldId) {
        return unsupportedReason();
    }

    default CompletionStage<WorldgenInspection> inspectWorldgen(int worldId) {
        return CompletableFuture.completedFuture(WorldgenInspection.unavailable(unsupportedReason()));
    }

    default CompletionStage<WorldgenInspection> configureGenerator(int worldId, String generator, String settings) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(unsupportedReason()));
    }

    default CompletionStage<WorldgenInspection> prepareEdit(int worldId, String parameter, String value) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(unsupportedReason()));
    }

    default CompletionStage<PreparedWorldCreation> prepareCreation(WorldCreationRequest request) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(unsupportedReason()));
    }

    default CompletionStage<TemplateApplicationPreparation> prepareTemplateApplication(int worldId,
            TemplateApplicationSpec spec) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(unsupportedReason()));
    }

    default List<String> generators() {
        return List.of();
    }

    default List<String> dimensionTypes() {
        return List.of();
    }

    default List<String> generatorPresets() {
        return List.of();
    }

    /** Preset id to generator id for presets compatible with the dimension type (all when null). */
    default Map<String, String> worldPresetGenerators(String dimensionType) {
        return Map.of();
    }

    default List<GeneratorParameterDescriptor> generatorParameters(String generator) {
        return List.of();
    }

    default void registerGeneratorParameters(String generator, List<GeneratorParameterDescriptor> parameters) {
        throw new UnsupportedOperationException(unsupportedReason());
    }

    default List<String> generatorParameterValues(String generator, String parameter) {
        return List.of();
    }

    default CompletionStage<Map<String, Object>> generatorTemplateRegistrySnapshot() {
        return CompletableFuture.completedFuture(Map.of("available", false));
    }

    default boolean supportsIndividualSpawnFlag(String parameter) {
        return false;
    }

    /** The safe location for server-spawn mode; without a runtime it is the configured one. */
    default SafeLocation serverSpawnSafeLocation(SafeLocation configured) {
        return configured;
    }

    /** The dimension key the player is in, or null when unknown. */
    default String playerDimension(UUID playerId) {
        return null;
    }

    default Set<UUID> worldPlayers(int worldId) {
        return Set.of();
    }

    default boolean playerLimitBypass(UUID playerId) {
        return false;
    }

    /** Runs an entry check where the runtime needs it; by default right away on the caller. */
    default <T> CompletionStage<T> entryCheck(Supplier<T> check) {
        try {
            return CompletableFuture.completedFuture(check.get());
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    /** The server's own PvP setting for the dimension, or null when unknown. */
    default Boolean nativePvpAllowed(String dimensionKey) {
        return null;
    }

    /** The server's own difficulty, or null when unknown. */
    default String nativeDifficulty() {
        return null;
    }

    /** Told after a new configuration snapshot, with its world rules, was published. */
    default void worldRulesPublished() {
    }

    /** Throws when inventory groups may not change right now. */
    default void verifyInventoryMutation(InventoryGroupMutation mutation) {
    }
}
