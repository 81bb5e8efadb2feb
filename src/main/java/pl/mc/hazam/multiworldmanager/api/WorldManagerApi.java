package pl.mc.hazam.multiworldmanager.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPermissionChecker;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPreparation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingApi;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleSnapshot;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderApi;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldRulesApi;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * Jawne API modułów współpracujących z MultiWorld Manager.
 */
public interface WorldManagerApi {
  /**
   * Feature accessors like this one throw UnsupportedOperationException by default. Operations
   * instead return a rejected result, so callers handle the two styles differently.
   */
  default WorldRulesApi worldRules() {
    throw new UnsupportedOperationException("World rules API is not available");
  }

  default WorldProviderApi providers() {
    throw new UnsupportedOperationException(
        Messages.english("messages.world_manager_api.6f6d9f9f57"));
  }

  /**
   * Zwraca klucz uprawnienia do oczekujących usunięć dla aktora; domyślnie brak ({@code null}).
   */
  default String pendingDeletionPermission(String actor) { return null; }

  /**
   * Zwraca unikalne, posortowane uprawnienia wejścia do światów z katalogu.
   */
  default List<String> registeredPermissions() {
    // snapshot() is read once, so the catalog cannot change mid-stream. A null catalog yields an
    // empty list. Permissions "b", "a", "b" become ["a", "b"]. A null permission makes sorted()
    // throw NullPointerException.
    WorldCatalog catalog = snapshot().catalog();
    return catalog == null ? List.of() : catalog.entries().stream()
        .map(world -> world.access().permission()).distinct().sorted().toList();
  }

  /** Tworzy potwierdzalne żądanie usunięcia świata lub grupy tylko po jawnym wskazaniu celu. */
  default WorldOperationResult requestDeletion(String kind, String reference, String actor) {
    // This request names its target by kind and reference, not by a numeric world id, so 0 is
    // passed as the id.
    return WorldOperationResult.rejected(WorldOperationCode.UNSUPPORTED, 0,
        Messages.english("messages.world_manager_api.5a45936fd9"));
  }

  /** Wykonuje oczekujące usunięcie świata lub grupy po jawnym potwierdzeniu. */
  default CompletableFuture<WorldOperationResult> confirmDeletion(String name, String actor) {
    // Unsupported is reported inside the result and never by failing the future. Callers check the
    // code rather than handling exceptional completion.
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, 0, Messages.english("messages.world_manager_api.5a45936fd9")));
  }

  /** Nazwy oczekujących żądań potwierdzenia dostępne dla podpowiedzi. */
  default List<String> deletionSuggestions(String actor) { return List.of(); }

  /** Zmienia jeden parametr świata o podanym ID. */
  default CompletableFuture<WorldOperationResult> editWorld(
      int id, String parameter, String value, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, id, Messages.english("messages.world_manager_api.ad951577d6")));
  }

  /** Zmienia jeden parametr istniejącej grupy. */
  default CompletableFuture<WorldOperationResult> editGroup(
      String group, String parameter, String value, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, 0, Messages.english("messages.world_manager_api.fcae4eafbc")));
  }

  /** Usuwa świat po jawnym numerycznym ID. */
  default CompletableFuture<WorldOperationResult> deleteWorld(int id, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, id, Messages.english("messages.world_manager_api.b244507f6a")));
  }

  /**
   * snapshot, grouping, checkDestination, load, unload, teleport(int) and lifecycle are the only
   * abstract methods. Several defaults here build on them.
   */
  ManagerSnapshot snapshot();
  GroupingApi grouping();

  /** Dostępne szablony generatorów; domyślnie brak. */
  default List<GeneratorTemplateView> generatorTemplates() {
    return List.of();
  }

  default TemplateManagementApi generatorTemplateManagement() {
    throw new UnsupportedOperationException(
        Messages.english("messages.world_manager_api.0b2465fc6b"));
  }

  default CompletableFuture<Void> validateGeneratorTemplateRuntime(String json) {
    // Unlike most operations here, this one completes exceptionally, so callers must handle a
    // failed future.
    return CompletableFuture.failedFuture(
        new UnsupportedOperationException(
            Messages.english("messages.world_manager_api.69d37a3a16")));
  }

  default Map<String, Object> generatorTemplateSchema() { return Map.of(); }

  default CompletableFuture<Map<String, Object>> generatorTemplateRegistrySnapshot() {
    // Returns an "available" flag set to false rather than failing, so callers can check the flag.
    return CompletableFuture.completedFuture(Map.of("available", false));
  }

  default GeneratorTemplateView validateGeneratorTemplateDocument(String json) {
    // Throws synchronously instead of returning a rejected result.
    throw new UnsupportedOperationException(
        Messages.english("messages.world_manager_api.fec85c5e3b"));
  }

  /**
   * Rozstrzyga szablon w żądaniu utworzenia świata. Domyślnie odrzuca żądania z szablonem, a pozostałe
   * zwraca bez zmian.
   */
  default WorldCreationRequest resolveCreationRequest(WorldCreationRequest request) {
    // Any non-null template is rejected with IllegalArgumentException. A request without a
    // template is returned as the same instance.
    if (request.template() != null) {
      throw new IllegalArgumentException(
          Messages.english("messages.world_manager_api.e38099fe4b"));
    }
    return request;
  }

  default CompletableFuture<WorldOperationResult> reloadGeneratorTemplates(String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, 0, Messages.english("messages.world_manager_api.e38099fe4b")));
  }

  default CompletableFuture<WorldOperationResult> createWorld(WorldCreationRequest request, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(WorldOperationCode.UNSUPPORTED, 0,
        Messages.english("messages.world_manager_api.fbda199dd6")));
  }

  WorldOperationResult checkDestination(int worldId);

  /** Sprawdza wejście gracza do świata; domyślnie sprawdza tylko cel. */
  default WorldOperationResult checkEntry(java.util.UUID playerId, int worldId, String trigger) {
    // The default ignores playerId and trigger, so no per-player permission check happens unless
    // this is overridden.
    return checkDestination(worldId);
  }

  /** Ustawia sprawdzanie uprawnień wejścia do światów. */
  default void setEntryPermissionChecker(WorldEntryPermissionChecker checker) {
    // The default cannot accept a checker at all, so installing one requires an implementation
    // that overrides this.
    throw new UnsupportedOperationException(
        Messages.english("messages.world_manager_api.ad2e4129fc"));
  }

  /**
   * Przygotowuje wejście gracza do świata. Domyślna implementacja od razu je odrzuca.
   */
  default CompletableFuture<WorldEntryPreparation> prepareEntry(
      java.util.UUID playerId, int worldId, String trigger) {
    // The rejection is wrapped twice: a rejected WorldOperationResult inside a rejected
    // WorldEntryPreparation.
    return CompletableFuture.completedFuture(WorldEntryPreparation.rejected(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.68409dab53"))));
  }

  /** Zatrzymuje świat w użyciu, zwracając token. */
  default WorldUseToken retainWorld(int worldId) {
    // No token can be obtained by default. Callers retaining a world must expect the exception.
    throw new UnsupportedOperationException(
        Messages.english("messages.world_manager_api.7e8d8d59e1"));
  }

  CompletableFuture<WorldOperationResult> load(int worldId);
  CompletableFuture<WorldOperationResult> unload(int worldId);
  CompletableFuture<WorldOperationResult> teleport(int worldId);

  /** Teleportuje gracza do świata; domyślnie deleguje do {@link #teleport(int)}. */
  default CompletableFuture<WorldOperationResult> teleport(java.util.UUID playerId, int worldId) {
    // playerId is dropped here, so the default moves whatever teleport(int) targets, not the given
    // player.
    return teleport(worldId);
  }

  /** Wymusza teleport gracza do wskazanego celu w świecie. */
  default CompletableFuture<WorldOperationResult> teleportForced(
      java.util.UUID playerId, int worldId, ForcedTeleportTarget target) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.5ee666a174")));
  }

  /** Wymusza teleport gracza do świata. */
  default CompletableFuture<WorldOperationResult> teleportForced(java.util.UUID playerId, int worldId) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.5ee666a174")));
  }

  /** Zwraca opis runtime świata. */
  default String runtimeDescription(int worldId) {
    return Messages.english("messages.world_manager_api.fc31972d4b");
  }

  /** Czy snapshot cyklu życia uważa runtime świata za obecny. */
  default boolean runtimeRegistered(int worldId) {
    // Requires lifecycle to return a non-null snapshot for any id passed in.
    return lifecycle(worldId).runtimePresent();
  }

  /** Operacja na generatorze świata o podanym ID. */
  default CompletableFuture<WorldOperationResult> generator(int worldId, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.5451ed9f5e")));
  }

  WorldLifecycleSnapshot lifecycle(int worldId);

  default List<String> generators() { return List.of(); }

  /** Identyfikatory rejestru minecraft:dimension_type dostępne dla importu. */
  default List<String> dimensionTypes() { return List.of(); }

  /** Dostępne presety generatorów. */
  default List<String> generatorPresets() { return List.of(); }

  /**
   * Mapa preset → id generatora dla wskazanego typu wymiaru.
   * Kluczem musi pozostać dokładnie identyfikator z {@link #generatorPresets()}.
   */
  default Map<String, String> worldPresetGenerators(String dimensionType) { return Map.of(); }

  /** Same presety zachowujące wskazany generator oraz kompatybilność z docelowym typem wymiaru. */
  default List<String> generatorPresets(String generator, String dimensionType) {
    // A null dimension type requests the full preset-to-generator map. It separates world presets
    // from other preset ids.
    Map<String, String> allWorldPresets = worldPresetGenerators(null);
    Map<String, String> compatible = worldPresetGenerators(dimensionType);
    // Example: all = {a→minecraft:noise, b→minecraft:flat}, compatible = {a→minecraft:noise},
    // presets [b, a, c], generator minecraft:noise. Then b is dropped as incompatible, while a and
    // c are kept, giving [a, c].
    return generatorPresets().stream().filter(id -> {
      // A world preset survives only if the target dimension type is compatible with it. When a
      // generator is given, its mapped generator must also match.
      if (allWorldPresets.containsKey(id)) {
        String selected = compatible.get(id);
        return selected != null && (generator == null || generator.isBlank() || generator.equals(selected));
      }
      // Ids absent from the world-preset map are kept only for a null or blank generator, or for
      // minecraft:noise.
      return generator == null || generator.isBlank() || generator.equals("minecraft:noise");
    }).distinct().sorted().toList();
  }

  /**
   * Parametry ustawień generatora; domyślnie brak.
   */
  default List<GeneratorParameterDescriptor> generatorParameters(String generator) {
    return List.of();
  }

  /** Rejestruje parametry ustawień generatora. */
  default void registerGeneratorParameters(String generator, List<GeneratorParameterDescriptor> parameters) {
    // Registration is unsupported by default, and generatorParameters then stays empty.
    throw new UnsupportedOperationException(Messages.english("messages.world_manager_api.9419045daf"));
  }

  /** Opcjonalna domknięta lista wartości; pusta oznacza brak ograniczonej listy. */
  default List<String> generatorParameterValues(String generator, String parameter) { return List.of(); }

  /** Akceptuje generator świata o podanym ID. */
  default CompletableFuture<WorldOperationResult> acceptGenerator(int worldId, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.5fc69543d5")));
  }

  /** Ustawia generator świata wraz z jego parametrami. */
  default CompletableFuture<WorldOperationResult> setGenerator(
      int worldId, String generator, String parameters, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.736af8ab9b")));
  }

  /** Importuje świat o podanym ID ze wskazanym typem wymiaru. */
  default CompletableFuture<WorldOperationResult> importWorld(
      int worldId, String dimensionType, String actor) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(
        WorldOperationCode.UNSUPPORTED, worldId, Messages.english("messages.world_manager_api.aa0e30f90f")));
  }
}
