/*
 * Registers world providers by id and lets a registered provider add external worlds to the
 * grouping configuration. bind must run before registerWorld, which checks its arguments on the
 * calling thread and then hands persist to the executor. persist locks the bound repository,
 * checks the world directory against the save root, commits a changed configuration and updates
 * the shared discovered-dimension list, restoring that list if the commit throws. Outcomes come
 * back as WorldOperationResult futures rather than thrown exceptions, and close stops later
 * registrations.
 */
package pl.mc.hazam.multiworldmanager.modules.provider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.provider.ExternalWorldRegistration;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderApi;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderDescriptor;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * close is synchronized together with register, so clearing the provider map never interleaves
 * with an ongoing provider registration.
 */
public final class WorldProviderService implements WorldProviderApi, AutoCloseable {
  /**
   * Holds the three values bind supplies; replacing the whole record in one volatile write means
   * persist, which reads binding once, sees a repository, root and list that belong together.
   */
  private record Binding(GroupingRepository repository, Path saveRoot, AtomicReference<List<DiscoveredDimension>> discovered) {}

  /**
   * Keyed by descriptor id and concurrent, so providers() and find() read without the lock that
   * register and close take.
   */
  private final Map<String, WorldProviderDescriptor> providers = new ConcurrentHashMap<>();
  private final Executor executor;
  private final Supplier<WorldCatalog> catalog;
  /**
   * Receives one message per successful provider registration or world registration.
   */
  private final Consumer<String> audit;
  /**
   * Receives the failure text of a world registration together with the exception that caused it.
   */
  private final BiConsumer<String, Throwable> failures;
  /**
   * Null until bind is called; registerWorld answers BUSY while it is null.
   */
  private volatile Binding binding;
  /**
   * Set by close and never reset; persist checks it again because a task may already be queued
   * when close runs.
   */
  private volatile boolean closed;

  public WorldProviderService(Executor executor, Supplier<WorldCatalog> catalog, Consumer<String> audit, BiConsumer<String, Throwable> failures) {
    this.executor = executor;
    this.catalog = catalog;
    this.audit = audit;
    this.failures = failures;
  }

  public void bind(GroupingRepository repository, Path saveRoot, AtomicReference<List<DiscoveredDimension>> discovered) {
    // Stored absolute and normalized so the startsWith and equals checks in persist compare like
    // with like, e.g. a root given as "saves/../saves" becomes the absolute path of "saves".
    binding = new Binding(repository, saveRoot.toAbsolutePath().normalize(), discovered);
  }

  /**
   * Registering an equal descriptor under a taken id does nothing and is not audited; a different
   * descriptor under that id throws.
   */
  @Override public synchronized void register(WorldProviderDescriptor provider) {
    Objects.requireNonNull(provider, "provider");
    if (closed) throw new IllegalStateException(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.91cccdbd6d"));
    WorldProviderDescriptor previous = providers.putIfAbsent(provider.id(), provider);
    if (previous != null && !previous.equals(provider)) {
      throw new IllegalStateException(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.50d183d50c", provider.id()));
    }
    if (previous == null) audit.accept(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.6ba1f72a48", provider.id()));
  }

  /**
   * Sorted by id so the order does not depend on map iteration.
   */
  @Override public List<WorldProviderDescriptor> providers() { return providers.values().stream().sorted(Comparator.comparing(WorldProviderDescriptor::id)).toList(); }
  /**
   * Null is answered here because ConcurrentHashMap.get throws NullPointerException on a null key.
   */
  @Override public Optional<WorldProviderDescriptor> find(String id) { return id == null ? Optional.empty() : Optional.ofNullable(providers.get(id)); }

  /**
   * Only catalog entries managed as "external" by this provider id, ordered by numeric id; a
   * missing catalog or null id gives an empty list.
   */
  @Override public List<WorldCatalogEntry> worlds(String id) {
    WorldCatalog current = catalog.get();
    return current == null || id == null ? List.of() : current.entries().stream()
        .filter(world -> "external".equals(world.management()) && id.equals(world.providerId()))
        .sorted(Comparator.comparingInt(WorldCatalogEntry::id)).toList();
  }

  /**
   * Checks run in order: null world gives INVALID, closed or unbound gives BUSY, unknown provider
   * gives UNAVAILABLE, and differing namespaces give CONFLICT, e.g. provider "mymod:gen" may add
   * "mymod:arena" but not "other:arena".
   */
  @Override public CompletableFuture<WorldOperationResult> registerWorld(String providerId, ExternalWorldRegistration world) {
    if (world == null) return rejected(WorldOperationCode.INVALID, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.a34cb2a133"));
    if (closed || binding == null) return rejected(WorldOperationCode.BUSY, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.e9a97fc524"));
    if (find(providerId).isEmpty()) return rejected(WorldOperationCode.UNAVAILABLE, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.1d82486128", providerId));
    // Both keys must contain ':'. A key without it is rejected before its namespace is read.
    if (world.dimensionKey().indexOf(':') < 0 || providerId.indexOf(':') < 0
        || !namespace(world.dimensionKey()).equals(namespace(providerId))) return rejected(WorldOperationCode.CONFLICT, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.107fb0d278"));
    // One random id ties the audit or failure log line to the result message of this call.
    String operation = UUID.randomUUID().toString();
    try {
      // persist turns any Exception into a rejected result, so callers read outcomes from the
      // result code.
      return CompletableFuture.supplyAsync(() -> persist(providerId, world, operation), executor);
    } catch (RejectedExecutionException stopped) {
      // If the executor refuses the task the caller still gets a completed BUSY future instead of
      // an exception.
      return rejected(WorldOperationCode.BUSY, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.b75ee6cc3e"));
    }
  }

  private WorldOperationResult persist(String providerId, ExternalWorldRegistration world, String operation) {
    // Read once so the whole call uses one binding even if bind replaces it meanwhile.
    Binding bound = binding;
    try {
      // Locking the repository serializes persists on the same repository, so reading the
      // configuration, the duplicate checks and the commit do not interleave with another
      // registration.
      synchronized (bound.repository()) {
        if (closed) return WorldOperationResult.rejected(WorldOperationCode.BUSY, 0, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.91cccdbd6d"));
        // Follows links in the root itself and throws if the root does not exist; the catch below
        // reports that.
        Path root = bound.saveRoot().toRealPath();
        Path relative = Path.of(world.directory());
        Path directory = bound.saveRoot().resolve(relative).normalize();
        // The directory must be relative, stay under the root after normalizing ("../x" fails),
        // not be the root itself, not lie in .hworld-trash, exist as a directory, and stay under
        // the real root once links are followed.
        if (relative.isAbsolute() || !directory.startsWith(bound.saveRoot()) || directory.equals(bound.saveRoot())
            || directory.startsWith(bound.saveRoot().resolve(".hworld-trash")) || !Files.isDirectory(directory) || !directory.toRealPath().startsWith(root)) {
          throw new ConfigException(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.fa9eb582c2"));
        }
        // Stored relative to the root with forward slashes, e.g. "worlds\arena" becomes
        // "worlds/arena".
        String normalizedDirectory = bound.saveRoot().relativize(directory).toString().replace('\\', '/');
        ExternalWorldRegistration normalized = new ExternalWorldRegistration(world.dimensionKey(), world.displayName(), normalizedDirectory, world.dimensionType());
        WorldGroupsConfiguration current = bound.repository().current().configuration().worldGroups();
        // A directory already used by another dimension key is a conflict; the same key naming its
        // own directory again passes.
        for (WorldDefinition existing : current.worlds().values()) {
          if (!existing.dimensionKey().equals(world.dimensionKey()) && bound.saveRoot().resolve(existing.directory()).normalize().equals(directory)) {
            throw new ConfigException(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.00767117f4", existing.dimensionKey()));
          }
        }
        // A key not yet configured may not take a directory that already holds hworld-world.yml.
        if (current.worlds().values().stream().noneMatch(existing -> existing.dimensionKey().equals(world.dimensionKey()))
            && Files.exists(directory.resolve("hworld-world.yml"))) {
          throw new ConfigException(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.11aa93c683"));
        }
        // Changes go to a copy so the current configuration is untouched if registration or commit
        // fails.
        WorldGroupsConfiguration candidate = current.mutableCopy();
        int id = candidate.registerExternalWorld(providerId, normalized);
        // Re-registering identical data leaves the document equal, giving UNCHANGED and skipping
        // the commit and the list update.
        boolean changed = !current.documentCopy().equals(candidate.documentCopy());
        if (changed) {
          List<DiscoveredDimension> before = bound.discovered().get();
          ArrayList<DiscoveredDimension> dimensions = new ArrayList<>(before);
          // A key already in the discovered list is not added twice.
          if (dimensions.stream().noneMatch(dimension -> dimension.id().equals(world.dimensionKey()))) {
            dimensions.add(new DiscoveredDimension(world.dimensionKey(), normalizedDirectory, directory));
          }
          bound.discovered().set(List.copyOf(dimensions));
          // If commit throws, the discovered list is put back to its earlier value before the
          // failure is rethrown to the catch below.
          try { bound.repository().commit(candidate); } catch (Exception failure) { bound.discovered().set(before); throw failure; }
        }
        audit.accept(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.328092912d", operation, providerId, id, world.dimensionKey(), changed ? "SAVED" : "UNCHANGED"));
        return WorldOperationResult.success(id, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.28b44f2aee", world.dimensionKey(), id, operation));
      }
    } catch (Exception failure) {
      // Exceptions without a message fall back to the class name, so the log and result never
      // carry null text.
      String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
      // Line breaks become spaces so one failure stays on one log line.
      failures.accept(pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.3615530801", operation, providerId, world.dimensionKey(), message.replace('\n', ' ').replace('\r', ' ')), failure);
      // The code comes from the message prefix: "CONFLICT:" gives CONFLICT, "INVALID:" gives
      // INVALID, anything else FAILED.
      WorldOperationCode code = message.startsWith("CONFLICT:") ? WorldOperationCode.CONFLICT
          : message.startsWith("INVALID:") ? WorldOperationCode.INVALID : WorldOperationCode.FAILED;
      return WorldOperationResult.rejected(code, 0, pl.mc.hazam.multiworldmanager.modules.localization.Messages.english("messages.world_provider_service.ec772a5033", message, operation));
    }
  }

  /**
   * Text before the first ':', e.g. "mymod:arena" gives "mymod"; substring throws if there is no
   * ':', so callers check first.
   */
  private static String namespace(String key) { return key.substring(0, key.indexOf(':')); }
  /**
   * Early rejections carry world id 0 and come already completed, so callers handle them like late
   * ones.
   */
  private static CompletableFuture<WorldOperationResult> rejected(WorldOperationCode code, String reason) {
    return CompletableFuture.completedFuture(WorldOperationResult.rejected(code, 0, reason));
  }

  /**
   * After this, find returns empty for every id and queued persists answer BUSY.
   */
  @Override public synchronized void close() { closed = true; providers.clear(); }
}
