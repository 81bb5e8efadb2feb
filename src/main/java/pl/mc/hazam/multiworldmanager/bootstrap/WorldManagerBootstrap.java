/*
 * Combines the world manager's configuration, discovery, catalog, lifecycle, grouping, entry,
 * teleport and player-data services behind the WorldManagerApi facade. Published state sits in one
 * AtomicReference of ManagerSnapshot holding status, catalog, validation and safe location; start,
 * publishGrouping and close replace it under publicationLock, and operations read it to decide
 * whether to proceed. start must run first, because bootstrap, running on the single io thread,
 * creates the lifecycle, grouping, creation, administration, metadata and portal services, whose
 * volatile fields stay null until then. Slow or writing work is queued on that io thread, while
 * deadlines run on a separate scheduler thread. Inventory-group edits and tracked teleports
 * exclude each other through inventoryMutationLock, and close stops services and executors and
 * then publishes STOPPED, which later calls check.
 */
package pl.mc.hazam.multiworldmanager.bootstrap;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.ManagerSnapshot;
import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.access.ForcedTeleportTarget;
import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPermissionChecker;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPreparation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldResolution;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenInspection;
import pl.mc.hazam.multiworldmanager.api.creation.GeneratorParameterDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupMutationResult;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupReferenceResolver;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupResolution;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingApi;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingState;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleSnapshot;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldLifecycleState;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.api.provider.WorldProviderApi;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationService;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyEdits;
import pl.mc.hazam.multiworldmanager.configuration.ReconciliationResult;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.configuration.validation.ConfigurationValidator;
import pl.mc.hazam.multiworldmanager.modules.access.PlayerTeleportAdapter;
import pl.mc.hazam.multiworldmanager.modules.access.WorldEntryService;
import pl.mc.hazam.multiworldmanager.modules.administration.DeletionConfirmations;
import pl.mc.hazam.multiworldmanager.modules.administration.WorldAdministrationService;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldCatalogBuilder;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldgenMetadataService;
import pl.mc.hazam.multiworldmanager.modules.creation.WorldCreationService;
import pl.mc.hazam.multiworldmanager.modules.discovery.DimensionDiscoveryService;
import pl.mc.hazam.multiworldmanager.modules.generator.GeneratorTemplateService;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationService;
import pl.mc.hazam.multiworldmanager.modules.generator.io.GeneratorTemplateCodec;
import pl.mc.hazam.multiworldmanager.modules.generator.schema.GeneratorTemplateSchema;
import pl.mc.hazam.multiworldmanager.modules.grouping.ConfigurationGroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepositorySnapshot;
import pl.mc.hazam.multiworldmanager.modules.grouping.WorldGroupingService;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldLifecycleService;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeAdapter;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeHandle;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.playerdata.activation.PlayerDataActivationGate;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupMutation;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupMutationResult;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupService;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.runtime.PlayerDataRuntimeOwner;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalKind;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalLinkConfiguration;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalLinkService;
import pl.mc.hazam.multiworldmanager.modules.portals.PortalScale;
import pl.mc.hazam.multiworldmanager.modules.provider.WorldProviderService;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntry;
import pl.mc.hazam.multiworldmanager.modules.worldrules.FullWorldEntryService;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldFlagValues;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPlayerLimitService;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalFromRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalToRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldRulesService;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSpawningRule;

/** Wires the world manager services together and exposes them through {@link WorldManagerApi}. */
public final class WorldManagerBootstrap implements WorldManagerApi, AutoCloseable {
    /**
     * One logger shared by the whole facade; its info, warn and error methods are also handed to
     * the services as plain callbacks, so their output lands under the same logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("HazamMultiworldMenager");

    /**
     * Guards inventoryMutation and inventoryTrackedTeleports as a pair: a tracked teleport only
     * counts itself when no edit barrier is installed, and an edit only installs its barrier when
     * the count is zero, so neither can begin while the other is running.
     */
    private final Object inventoryMutationLock = new Object();
    /**
     * Barrier future of the inventory-group edit in progress, or null when none runs. Written only
     * under inventoryMutationLock, but volatile so checkEntryAccess, inventoryMutationInProgress
     * and inventoryMutationFinished can read it without taking the lock. Only the edit that
     * installed a barrier clears it.
     */
    private volatile CompletableFuture<Void> inventoryMutation;
    /**
     * Number of teleports started through the tracked teleport path and not yet finished. Read and
     * written only while holding inventoryMutationLock; it goes up before the teleport work starts
     * and down when that work's future completes, whatever the outcome.
     */
    private int inventoryTrackedTeleports;
    private final ConfigurationService configurationService;
    private final WorldRuntimeAdapter runtimeAdapter;
    private final PlayerTeleportAdapter teleportAdapter;
    /**
     * Holds the permission checker installed through setEntryPermissionChecker; checkEntryAccess
     * consults it before any portal or catalog rule.
     */
    private final WorldEntryService entryService =
            new WorldEntryService();
    /**
     * Capacity checks and slot reservations, fed live player counts and the limit-bypass flag by
     * the runtime adapter; used by checkEntry, capacityFull and prepareEntry.
     */
    private final WorldPlayerLimitService playerLimits;
    /**
     * Starts as the built-in defaults and is replaced by bootstrap and every publishGrouping.
     * FullWorldEntryService reads it through a supplier, so it always sees the latest published
     * policy rather than the one present at construction.
     */
    private volatile FullWorldPolicyConfiguration fullWorldPolicy =
            FullWorldPolicyConfiguration.defaultsConfiguration();
    private final FullWorldEntryService fullEntries;
    private final ModBuildInfo buildInfo;
    private final StartupLogger startupLogger = new StartupLogger(LOGGER);
    private final DimensionDiscoveryService discoveryService =
            new DimensionDiscoveryService();
    private final WorldCatalogBuilder catalogBuilder = new WorldCatalogBuilder();
    private final ConfigurationValidator validator = new ConfigurationValidator();
    /**
     * One thread for all io work, so configuration commits, metadata writes, deletions and
     * bootstrap itself run one at a time in submission order. Tasks submitted after start queue
     * behind the bootstrap task.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("hazam-world-io").factory());
    /**
     * Separate single thread for the entry deadlines in prepareEntry and prepareFullEntry and for
     * the lifecycle service's timers, so a long io task cannot delay a timeout from firing.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("hazam-world-idle").factory());
    private final InventoryGroupService inventoryGroups;
    /**
     * Starts as NOT_INSTALLED; playerDataInstalled moves it to READY. Both the runtime owner and
     * the inventory groups are given this same gate.
     */
    private final PlayerDataActivationGate playerDataActivation = new PlayerDataActivationGate(
            PlayerDataActivationGate.Readiness.NOT_INSTALLED, LOGGER::info, LOGGER::warn);
    /**
     * Created in the constructor with lambdas that read profileFactory and profileGame when they
     * are invoked, not when they are captured, so values set later by installPlayerData take
     * effect.
     */
    private final PlayerDataRuntimeOwner<PlayerDataRuntimeOwner.Resources> playerDataRuntime;
    /**
     * Default factory that refuses to build player-data resources until installPlayerData supplies
     * a real one.
     */
    private PlayerDataRuntimeOwner.Factory<PlayerDataRuntimeOwner.Resources> profileFactory =
            save -> {
                throw new UnsupportedOperationException("Playerdata platform is not installed");
            };
    /**
     * Default game executor that rejects every task until installPlayerData replaces it.
     */
    private Executor profileGame = task -> { throw new RejectedExecutionException("Playerdata GAME is not installed"); };

    /**
     * Initial snapshot: INITIALIZING, with no save directory, catalog or safe location.
     * installPlayerData relies on the save directory still being null here to tell that start has
     * not been called.
     */
    private final AtomicReference<ManagerSnapshot> snapshot = new AtomicReference<>(new ManagerSnapshot(
            ManagerStatus.INITIALIZING, null, null, List.of(), new ValidationResult(List.of()), null,
            Messages.english("startup.world_manager_bootstrap.94b1e7ba77")));

    /**
     * Null until bootstrap assigns it. Readers copy the field into a local before use so the null
     * check and the later calls see the same instance.
     */
    private volatile WorldLifecycleService lifecycle;
    private volatile WorldGroupingService grouping;
    /**
     * The grouping repository built in bootstrap; observeRuntimeDimension and editFullWorldPolicy
     * commit through it and treat null as not yet started.
     */
    private volatile ConfigurationGroupingRepository configurationRepository;
    /**
     * Empty until bootstrap reads the world groups; replaced under publicationLock by each
     * publishGrouping.
     */
    private volatile PortalLinkConfiguration portalLinks =
            PortalLinkConfiguration.empty();
    private volatile PortalLinkService portalLinkService;
    private volatile WorldgenMetadataService metadata;
    /**
     * Every known dimension, from disk discovery plus runtime definitions. The AtomicReference
     * itself is handed to the provider, creation and administration services, so when
     * observeRuntimeDimension swaps in a merged list they see it without being rebuilt.
     */
    private final AtomicReference<List<DiscoveredDimension>> knownDiscovered = new AtomicReference<>(List.of());
    private volatile WorldCreationService creation;
    private volatile TemplateApplicationService templateApplications;
    private final GeneratorTemplateService generatorTemplates;
    /**
     * Built as a field initializer, which runs in declaration order, so ioExecutor and snapshot
     * already exist here. The catalog supplier reads the snapshot on each call, so the provider
     * service sees later publications.
     */
    private final WorldProviderService providers = new WorldProviderService(ioExecutor,
            () -> snapshot.get().catalog(), LOGGER::info, (message, failure) -> LOGGER.error(message, failure));
    /**
     * Null until bootstrap; requestDeletion and editWorld treat null as unavailable.
     */
    private volatile WorldAdministrationService administration;
    /**
     * Pending deletions keyed by actor: requestDeletion stores a target, confirmDeletion consumes
     * it, and the suggestion and permission lookups peek at it.
     */
    private final DeletionConfirmations<WorldAdministrationService.DeletionTarget> deletions = new DeletionConfirmations<>();
    /**
     * Fifteen seconds until bootstrap replaces it from the main configuration; bootstrap is the
     * only place that assigns it. It bounds runtime preparation stages through orTimeout and the
     * scheduled entry deadlines.
     */
    private volatile Duration operationTimeout = Duration.ofSeconds(15);
    /**
     * Serializes snapshot replacement so that once close has published STOPPED, neither the start
     * continuation nor publishGrouping can overwrite it.
     */
    private final Object publicationLock = new Object();
    private final WorldRulesService worldRules;
    /**
     * In-flight worldgen scans by world id, so concurrent loads of one world share a single scan.
     * Guarded by synchronizing on the map itself; a plain HashMap is used because every access
     * holds that monitor.
     */
    private final Map<Integer, CompletableFuture<WorldOperationResult>> metadataScans = new HashMap<>();
    /**
     * True when the configured safe-location mode is exactly "server-spawn"; then snapshot()
     * recomputes the safe location from the server spawn on each read.
     */
    private volatile boolean followServerSpawn;

    /**
     * Convenience constructor that installs a teleport adapter reporting teleports as unsupported.
     */
    public WorldManagerBootstrap(Path configurationDirectory, WorldRuntimeAdapter runtimeAdapter, ModBuildInfo buildInfo) {
        this(configurationDirectory, runtimeAdapter, PlayerTeleportAdapter.unsupported(), buildInfo);
    }

    public WorldManagerBootstrap(
            Path configurationDirectory,
            WorldRuntimeAdapter runtimeAdapter,
            PlayerTeleportAdapter teleportAdapter,
            ModBuildInfo buildInfo) {
        // Only constructs services and records adapters; no file or world is touched until start
        // binds a save directory.
        this.configurationService = new ConfigurationService(configurationDirectory);
        // The factory and game executor are wrapped in lambdas so installPlayerData, called after
        // construction but before start, can still swap them.
        this.playerDataRuntime = new PlayerDataRuntimeOwner<>(
                playerDataActivation,
                save -> profileFactory.create(save),
                ioExecutor,
                task -> profileGame.execute(task),
                ProfileStorageLimits.defaults().concurrentOperations(),
                LOGGER::info);
        // Inventory groups share the io thread and activation gate, and report configuration
        // changes straight to the player-data runtime so it can re-evaluate readiness.
        this.inventoryGroups = new InventoryGroupService(
                configurationDirectory,
                ioExecutor,
                LOGGER::info,
                LOGGER::warn,
                playerDataActivation,
                playerDataRuntime::configurationChanged);
        this.generatorTemplates = new GeneratorTemplateService(configurationDirectory);
        this.runtimeAdapter = runtimeAdapter;
        this.playerLimits = new WorldPlayerLimitService(runtimeAdapter::worldPlayers,
                runtimeAdapter::playerLimitBypass);
        // Full-world routing reuses this class's own access checks through checkEntryAccess and
        // reads policy and catalog lazily, so it follows each publication.
        this.fullEntries = new FullWorldEntryService(() -> fullWorldPolicy,
                () -> snapshot.get().catalog(), this::checkEntryAccess, playerLimits);
        // The maintenance predicate counts a world as blocked when the manager is STOPPED or when
        // lifecycle is still null, so world-rule edits are refused for every world before
        // bootstrap has run.
        this.worldRules = new WorldRulesService(ioExecutor, () -> snapshot.get().catalog(),
                runtimeAdapter::nativePvpAllowed, runtimeAdapter::nativeDifficulty,
                id -> snapshot.get().status() == ManagerStatus.STOPPED
                        || lifecycle == null || lifecycle.underMaintenance(id));
        this.teleportAdapter = teleportAdapter;
        this.buildInfo = buildInfo;
    }

    /** Completes once the bootstrap run has finished and its snapshot has been published. */
    public CompletableFuture<Void> start(Path activeSaveDirectory) {
        return start(activeSaveDirectory, List.of());
    }

    /**
     * Runtime dimension definitions passed to the last start call; bootstrap merges them with disk
     * discovery. Kept as an immutable copy so later changes to the caller's list have no effect.
     */
    private List<DiscoveredDimension> startupDefinitions = List.of();

    public boolean followsServerSpawn() {
        return followServerSpawn;
    }

    /**
     * Publishes INITIALIZING for the given save, runs bootstrap on the io thread and publishes its
     * snapshot. The returned future completes normally even when bootstrap fails, because the
     * failure is turned into a FAILED snapshot; callers must read the status to learn the outcome.
     */
    public CompletableFuture<Void> start(Path activeSaveDirectory, List<DiscoveredDimension> definitions) {
        startupDefinitions = List.copyOf(definitions);
        // Absolute and normalized, so a relative path such as "saves/../world" and its absolute
        // form bind the same directory.
        Path saveDirectory = activeSaveDirectory.toAbsolutePath().normalize();
        startupLogger.banner(buildInfo);
        // Recording the save directory here is also what makes installPlayerData refuse from now
        // on.
        snapshot.set(new ManagerSnapshot(ManagerStatus.INITIALIZING, saveDirectory, null, List.of(),
                new ValidationResult(List.of()), null,
                Messages.english("startup.world_manager_bootstrap.f0b4621dce")));

        return CompletableFuture.supplyAsync(() -> bootstrap(saveDirectory), ioExecutor)
                .thenAccept(initial -> {
                    // Publication happens under the lock and is skipped once close has set
                    // STOPPED, so a slow bootstrap cannot revive a closed manager.
                    synchronized (publicationLock) {
                        if (snapshot.get().status() != ManagerStatus.STOPPED) {
                            snapshot.set(initial);
                        }
                    }
                })
                .exceptionally(throwable -> {
                    // The root cause's message is used, so an IllegalStateException wrapping a
                    // ConfigException reports the ConfigException's text rather than the
                    // wrapper's.
                    String message = rootMessage(throwable);
                    LOGGER.error(Messages.english("startup.world_manager_bootstrap.69f5598358"), message, throwable);
                    synchronized (publicationLock) {
                        if (snapshot.get().status() != ManagerStatus.STOPPED) {
                            snapshot.set(new ManagerSnapshot(ManagerStatus.FAILED, saveDirectory, null,
                                    List.of(), new ValidationResult(List.of()), null, message));
                        }
                    }
                    // Returning null swallows the failure; the FAILED snapshot is the only record
                    // apart from the log.
                    return null;
                });
    }

    /**
     * Runs on the io thread and builds every configuration-backed service in dependency order:
     * bind the save, discover dimensions, load or create configuration, load messages and
     * templates, reconcile, validate, build the catalog, then create the repository and the
     * services that share it. The result is returned for start to publish, so until then the
     * snapshot stays INITIALIZING and catalogGate answers BUSY even though services may already be
     * assigned.
     */
    private ManagerSnapshot bootstrap(Path saveDirectory) {
        try {
            configurationService.bindSaveRoot(saveDirectory);
            // Disk discovery first, then the start definitions merged in, so dimensions the server
            // defines at runtime are known even without files on disk.
            List<DiscoveredDimension> discovered = discoveryService.withRuntimeDefinitions(
                    discoveryService.discover(saveDirectory), startupDefinitions);
            // Stored before the repository exists because the repository's validator and publish
            // callbacks read this reference on each call.
            knownDiscovered.set(discovered);
            startupLogger.discovery(saveDirectory, discovered);

            ConfigurationBundle configuration = configurationService.loadOrCreate(
                    discovered, saveDirectory.getFileName().toString());
            Messages.load(configurationService.directory(), configuration.main().languageFile());
            // A template loading failure is only logged; startup continues with whatever templates
            // the service holds.
            try {
                generatorTemplates.initialize();
                LOGGER.info(Messages.english("startup.world_manager_bootstrap.95903cfda1"), generatorTemplates.templates().size());
            } catch (IOException invalidTemplates) {
                LOGGER.warn(Messages.english("startup.world_manager_bootstrap.7463b110e0"), invalidTemplates.getMessage());
            }
            // These three settings are also refreshed by publishGrouping, except operationTimeout,
            // which is only read here.
            operationTimeout = configuration.main().operationTimeout();
            fullWorldPolicy = configuration.main().playerLimitPolicy();
            // Exact, case-sensitive match; any other mode uses the fixed coordinates from the
            // configuration.
            followServerSpawn = configuration.main().safeLocationMode().equals("server-spawn");
            if (followServerSpawn) {
                LOGGER.info("SAFE LOCATION mode=server-spawn; coordinates resolve after the main level is ready");
            } else {
                startupLogger.safeLocation(configuration.main().safeLocation());
            }
            ReconciliationResult reconciliation =
                    configurationService.reconcile(configuration, discovered);
            startupLogger.reconciliation(reconciliation);
            ValidationResult validation = validator.validate(configuration, discovered, saveDirectory);
            WorldCatalog catalog = catalogBuilder.build(configuration, discovered);
            portalLinks = PortalLinkConfiguration
                    .from(configuration.worldGroups());
            // The player-data runtime and inventory groups are bound to the save and the catalog's
            // world ids before the repository is built.
            playerDataRuntime.bindSave(saveDirectory);
            inventoryGroups.initialize(catalog.entries().stream().map(WorldCatalogEntry::id).toList());

            // The validator callback revalidates candidates against the current knownDiscovered
            // list, the publish callback rebuilds the snapshot on each commit, and the last
            // supplier reports false until start publishes a catalog and again after close.
            ConfigurationGroupingRepository repository = new ConfigurationGroupingRepository(configurationService,
                    configuration, validation, candidate -> validator.validate(candidate, knownDiscovered.get(), saveDirectory),
                    updated -> publishGrouping(updated, knownDiscovered.get(), saveDirectory),
                    () -> snapshot.get().catalog() != null && snapshot.get().status() != ManagerStatus.STOPPED);
            this.grouping = new WorldGroupingService(repository, LOGGER::info);
            this.configurationRepository = repository;
            this.portalLinkService =
                    new PortalLinkService(repository);
            worldRules.bind(repository);
            providers.bind(repository, saveDirectory, knownDiscovered);
            this.metadata = new WorldgenMetadataService(repository);
            this.creation = new WorldCreationService(repository,
                    saveDirectory, knownDiscovered);
            this.administration = new WorldAdministrationService(repository, saveDirectory, knownDiscovered);
            // The lifecycle service shares the io thread and scheduler and takes its timeouts from
            // this configuration once.
            this.lifecycle = new WorldLifecycleService(runtimeAdapter, ioExecutor, scheduler,
                    configuration.main().operationTimeout(), configuration.main().idleTimeout());
            // Template application is refused for a world while the manager is stopped, while the
            // world is under maintenance, or while its lifecycle state is LOADING or UNLOADING.
            this.templateApplications =
                    new TemplateApplicationService(
                            repository, generatorTemplates, runtimeAdapter, ioExecutor,
                            id -> snapshot.get().status() == ManagerStatus.STOPPED
                                    || lifecycle.underMaintenance(id)
                                    || Set.of(WorldLifecycleState.LOADING, WorldLifecycleState.UNLOADING)
                                    .contains(lifecycle.snapshot(id).state()),
                            configuration.main().operationTimeout());

            startupLogger.validation(validation);
            // READY unless the grouping state derived from validation is INVALID; warnings alone
            // still give READY.
            ManagerStatus status = ready(validation) ? ManagerStatus.READY : ManagerStatus.INVALID_CONFIGURATION;
            String message = ready(validation) ? Messages.english("startup.world_manager_bootstrap.5398b070cf")
                    : Messages.english("startup.world_manager_bootstrap.d27c834b0d",
                            ConfigurationGroupingRepository.stateOf(validation));
            startupLogger.summary(catalog.size(), status.name(), message);
            return new ManagerSnapshot(status, saveDirectory, catalog, discovered, validation,
                    configuration.main().safeLocation(), message);
        } catch (ConfigException | IOException exception) {
            // Checked failures become an IllegalStateException carrying the same message, which
            // the start continuation turns into a FAILED snapshot.
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Loads each managed world whose load policy is "pinned" or "startup", with trigger PINNED or
     * STARTUP. For example, a managed pinned world and a managed "never" world yield one load; an
     * external startup world is skipped. Unsuccessful results are only logged, and the returned
     * future completes when every load has finished.
     */
    private CompletableFuture<Void> schedulePreloads(WorldCatalog catalog) {
        // Without runtime support no load is attempted; the reason is logged and the future
        // completes at once.
        if (!runtimeAdapter.supported()) {
            LOGGER.warn(Messages.english("startup.world_manager_bootstrap.4b99c37e41"), runtimeAdapter.unsupportedReason());
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<?>[] preloads = catalog.entries().stream()
                .filter(world -> "managed".equals(world.management()))
                .filter(world -> Set.of("pinned", "startup").contains(world.loadPolicy().mode()))
                .map(world -> load(world.id(), world.loadPolicy().mode().equals("pinned") ? "PINNED" : "STARTUP")
                        .thenAccept(result -> {
                            if (!result.successful()) {
                                LOGGER.warn(Messages.english("startup.world_manager_bootstrap.61e7c548ba"),
                                        world.id(),
                                        result.code(), result.message());
                            }
                        }))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(preloads);
    }

    @Override
    public ManagerSnapshot snapshot() {
        ManagerSnapshot current = snapshot.get();
        if (followServerSpawn && current.safeLocation() != null
                && current.status() != ManagerStatus.STOPPED) {
            SafeLocation safe = runtimeAdapter.serverSpawnSafeLocation(current.safeLocation());
            if (safe.equals(current.safeLocation())) {
                return current;
            }
            ManagerSnapshot updated = new ManagerSnapshot(current.status(), current.activeSaveDirectory(),
                    current.catalog(), current.discovered(), current.validation(), safe, current.message());
            return snapshot.compareAndSet(current, updated) ? updated : snapshot.get();
        }
        return current;
    }

    /** Registers a dimension a server already loaded, without traversing its world files. */
    public CompletableFuture<Void> observeRuntimeDimension(DiscoveredDimension dimension) {
        ManagerSnapshot current = snapshot.get();
        if (current.status() == ManagerStatus.STOPPED || current.catalog() == null
                || current.catalog().findDimension(dimension.id()).isPresent()) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            ConfigurationGroupingRepository repository = configurationRepository;
            // Checked again on the io thread because close or a publication may have happened
            // since the caller's quick check.
            if (repository == null || snapshot.get().status() == ManagerStatus.STOPPED) {
                return;
            }
            try {
                List<DiscoveredDimension> old = knownDiscovered.get();
                List<DiscoveredDimension> merged =
                        discoveryService.withRuntimeDefinitions(old, List.of(dimension));
                GroupingRepositorySnapshot existing = repository.current();
                // A copy of the world-groups document is edited, so the repository's current
                // configuration is untouched unless the commit succeeds.
                WorldGroupsConfiguration candidate =
                        WorldGroupsConfiguration.from(
                                existing.configuration().worldGroups().documentCopy());
                ReconciliationResult result = candidate.reconcile(List.of(dimension),
                        existing.configuration().main().managedNamespaces());
                if (!result.changed()) {
                    return;
                }
                // Set before commit because the commit's validation and publish callbacks read
                // knownDiscovered; on failure the previous list is restored so the known
                // dimensions match the committed configuration.
                knownDiscovered.set(merged);
                try {
                    repository.commit(candidate,
                            result.addedWorlds().getFirst().id());
                } catch (Exception failure) {
                    knownDiscovered.set(old);
                    throw failure;
                }
                LOGGER.info("RUNTIME DISCOVERY registered dimension={} source=LEVEL_LOAD; no chunk scan",
                        dimension.id());
            } catch (Exception error) {
                // Wrapped so the returned future completes exceptionally with the original error
                // as its cause.
                throw new CompletionException(error);
            }
        }, ioExecutor);
    }

    /**
     * Null until bootstrap has run.
     */
    @Override
    public GroupingApi grouping() {
        return grouping;
    }

    @Override
    public WorldRulesService worldRules() {
        return worldRules;
    }

    @Override
    public WorldProviderApi providers() {
        return providers;
    }

    /**
     * The generator and preset lookups below pass straight through to the runtime adapter.
     */
    @Override
    public List<String> generatorPresets() {
        return runtimeAdapter.generatorPresets();
    }

    @Override
    public Map<String, String> worldPresetGenerators(String dimensionType) {
        return runtimeAdapter.worldPresetGenerators(dimensionType);
    }

    @Override
    public List<GeneratorParameterDescriptor> generatorParameters(String generator) {
        return runtimeAdapter.generatorParameters(generator);
    }

    @Override
    public void registerGeneratorParameters(String generator, List<GeneratorParameterDescriptor> parameters) {
        runtimeAdapter.registerGeneratorParameters(generator, parameters);
    }

    @Override
    public List<String> generatorParameterValues(String generator, String parameter) {
        return runtimeAdapter.generatorParameterValues(generator, parameter);
    }

    @Override
    public CompletableFuture<WorldOperationResult> createWorld(
            WorldCreationRequest request, String actor) {
        WorldCreationService service = creation;
        if (request == null || request.name() == null || request.group() == null
                || (request.dimensionType() == null && request.template() == null)
                || service == null
                || snapshot.get().status() == ManagerStatus.STOPPED) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, 0, Messages.english("startup.world_manager_bootstrap.6be6e3800e")));
        }
        WorldCreationRequest resolved;
        try {
            // Template resolution errors arrive as IllegalArgumentException and become a FAILED
            // result without calling the runtime.
            resolved = resolveCreationRequest(request);
        } catch (IllegalArgumentException invalid) {
            LOGGER.warn(Messages.english("startup.world_manager_bootstrap.a041d4e310"), request.name(),
                    request.template(), actor, invalid.getMessage());
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(WorldOperationCode.FAILED, 0,
                    Messages.english("startup.world_manager_bootstrap.eba801c90d", invalid.getMessage())));
        }
        return runtimeAdapter.prepareCreation(resolved).toCompletableFuture()
                .orTimeout(operationTimeout.toMillis(), TimeUnit.MILLISECONDS)
                .thenApplyAsync(prepared -> {
                    try {
                        int id = service.create(resolved, prepared);
                        LOGGER.info(Messages.english("startup.world_manager_bootstrap.c56272db0f"),
                                id, resolved.name(), resolved.group(), prepared.dimensionType(),
                                prepared.generator(), prepared.settingsKey(), prepared.seed(), actor);
                        if (resolved.template() != null) {
                            LOGGER.info(Messages.english("startup.world_manager_bootstrap.260be1db04"), id, resolved.template());
                        }
                        // The success message shows the name trimmed and lowercased, so " My World
                        // " appears as "my world".
                        return WorldOperationResult.success(id, Messages.english("startup.world_manager_bootstrap.e3f8c468ab",
                                resolved.name().trim().toLowerCase(Locale.ROOT),
                                id, request.group(), prepared.generator(), prepared.seed()));
                    } catch (ConfigException failure) {
                        return WorldOperationResult.rejected(WorldOperationCode.FAILED, 0, failure.getMessage());
                    }
                }, ioExecutor)
                .exceptionally(failure -> {
                    String reason = rootMessage(failure);
                    LOGGER.warn(Messages.english("startup.world_manager_bootstrap.b12f0cf1ef"), request.name(),
                            request.dimensionType(), request.generator(), actor, reason);
                    return WorldOperationResult.rejected(WorldOperationCode.FAILED, 0,
                            Messages.english("startup.world_manager_bootstrap.38ef328860", reason));
                });
    }

    @Override
    public List<GeneratorTemplateView> generatorTemplates() {
        return generatorTemplates.templates();
    }

    /**
     * Throws rather than returning null when bootstrap has not created the service yet.
     */
    public TemplateApplicationService templateApplications() {
        var service = templateApplications;
        if (service == null) {
            throw new IllegalStateException(Messages.english("template_apply.unavailable"));
        }
        return service;
    }

    @Override
    public TemplateManagementApi generatorTemplateManagement() {
        // Each management view validates documents through validateGeneratorTemplateRuntime, so
        // templates are checked against the live runtime.
        return generatorTemplates.management(ioExecutor, this::validateGeneratorTemplateRuntime);
    }

    @Override
    public CompletableFuture<Void> validateGeneratorTemplateRuntime(String json) {
        try {
            if (snapshot.get().status() == ManagerStatus.STOPPED) {
                throw new IllegalArgumentException(Messages.english("startup.world_manager_bootstrap.91cccdbd6d"));
            }
            return runtimeAdapter.prepareCreation(generatorTemplates.documentRequest(json))
                    .thenApply(ignored -> (Void) null).toCompletableFuture();
        } catch (RuntimeException invalid) {
            return CompletableFuture.failedFuture(invalid);
        }
    }

    @Override
    public Map<String, Object> generatorTemplateSchema() {
        return GeneratorTemplateSchema.document();
    }

    @Override
    public CompletableFuture<Map<String, Object>> generatorTemplateRegistrySnapshot() {
        return runtimeAdapter.generatorTemplateRegistrySnapshot().toCompletableFuture();
    }

    @Override
    public GeneratorTemplateView validateGeneratorTemplateDocument(String json) {
        return GeneratorTemplateCodec.decode(json).view();
    }

    @Override
    public WorldCreationRequest resolveCreationRequest(WorldCreationRequest request) {
        return generatorTemplates.resolve(request);
    }

    @Override
    public CompletableFuture<WorldOperationResult> reloadGeneratorTemplates(String actor) {
        return CompletableFuture.supplyAsync(() -> {
            if (snapshot.get().status() == ManagerStatus.STOPPED) {
                return WorldOperationResult.rejected(WorldOperationCode.BUSY, 0,
                        Messages.english("startup.world_manager_bootstrap.91cccdbd6d"));
            }
            try {
                int count = generatorTemplates.reload();
                LOGGER.info(Messages.english("startup.world_manager_bootstrap.420eb84fe0"), count, actor);
                return WorldOperationResult.success(0, Messages.english("startup.world_manager_bootstrap.cc7c62752a", count));
            } catch (IOException invalid) {
                LOGGER.warn(Messages.english("startup.world_manager_bootstrap.a7625af5fb"), actor, invalid.getMessage());
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, 0, invalid.getMessage());
            }
        }, ioExecutor);
    }

    /**
     * Every grouping state except INVALID counts as ready.
     */
    private static boolean ready(ValidationResult validation) {
        return ConfigurationGroupingRepository.stateOf(validation)
                != GroupingState.INVALID;
    }

    @Override
    public WorldOperationResult requestDeletion(String kind, String reference, String actor) {
        try {
            if (administration == null || snapshot.get().status() == ManagerStatus.STOPPED) {
                throw new ConfigException(Messages.english("startup.world_manager_bootstrap.feaaf274f6"));
            }
            WorldAdministrationService.DeletionTarget target;
            if (kind.equals("world")) {
                WorldResolution resolution = new WorldReferenceResolver().resolve(snapshot.get().catalog(), reference);
                if (resolution.status() != WorldResolution.Status.FOUND) {
                    throw new ConfigException(Messages.english("startup.world_manager_bootstrap.1244acb40b", reference));
                }
                target = administration.worldDeletion(resolution.world().id());
            } else if (kind.equals("group")) {
                GroupResolution resolution = new GroupReferenceResolver().resolve(grouping.groups(), reference);
                if (resolution.status() != GroupResolution.Status.FOUND) {
                    throw new ConfigException(Messages.english("startup.world_manager_bootstrap.f4b739a064", reference));
                }
                target = administration.groupDeletion(resolution.group().key());
            } else {
                throw new ConfigException(Messages.english("startup.world_manager_bootstrap.0b95f834e6"));
            }
            deletions.request(actor, reference, target);
            // For a world target, lists each group whose primary is this world with the smallest
            // other member as the candidate replacement: for a group of 3, 7 and 5 losing primary
            // 3, the text names 5. A group with no other member gets the fallback wording instead.
            String primary = target.world() == null
                    ? ""
                    : target.memberships().stream()
                    .filter(group -> Objects.equals(group.primary(), target.world().id()))
                    .map(group -> Messages.english("startup.world_manager_bootstrap.32c9af2128", group.id(),
                            group.worlds().stream().filter(id -> id != target.world().id())
                                    .min(Integer::compareTo).map(String::valueOf).orElse(Messages.english("startup.world_manager_bootstrap.116d41e40a"))))
                    .collect(Collectors.joining("\n"));
            // Backslashes are doubled before double quotes are escaped, so the backslash added in
            // front of a quote is not doubled again: a"b becomes a\"b and a\b becomes a\\b.
            return WorldOperationResult.rejected(WorldOperationCode.ACTION_REQUIRED,
                    target.world() == null ? 0 : target.world().id(),
                    Messages.english("startup.world_manager_bootstrap.bdf8e91fd7", kind, reference, kind.equals("world") ? Messages.english("startup.world_manager_bootstrap.ec46fb3e92") : Messages.english("startup.world_manager_bootstrap.ffc17364c4"), primary.isEmpty() ? "" : "\n" + primary,
                            reference.replace("\\", "\\\\").replace("\"", "\\\"")));
        } catch (Exception failure) {
            return WorldOperationResult.rejected(WorldOperationCode.FAILED, 0, failure.getMessage());
        }
    }

    @Override
    public List<String> deletionSuggestions(String actor) {
        return deletions.suggestions(actor);
    }

    /**
     * Names the permission the pending confirmation needs: "group.delete" for a group target,
     * "world.delete" for a world, and null when nothing is pending.
     */
    @Override
    public String pendingDeletionPermission(String actor) {
        var target = deletions.peek(actor);
        return target == null ? null : target.world() == null ? "group.delete" : "world.delete";
    }

    @Override
    public CompletableFuture<WorldOperationResult> confirmDeletion(String name, String actor) {
        try {
            WorldAdministrationService.DeletionTarget target = deletions.consume(actor, name);
            if (target.world() != null) return deleteCaptured(target, actor);
            return CompletableFuture.supplyAsync(() -> {
                try {
                    administration.deleteGroup(target);
                    LOGGER.info(Messages.english("startup.world_manager_bootstrap.7ee834497f"), actor, target.group().id());
                    return WorldOperationResult.success(0, Messages.english("startup.world_manager_bootstrap.0ab920f78d", target.group().id()));
                } catch (Exception failure) {
                    return WorldOperationResult.rejected(WorldOperationCode.FAILED, 0, failure.getMessage());
                }
            }, ioExecutor);
        } catch (Exception failure) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.FAILED, 0, failure.getMessage()));
        }
    }

    @Override
    public CompletableFuture<WorldOperationResult> deleteWorld(int id, String actor) {
        try {
            return deleteCaptured(administration.worldDeletion(id), actor);
        } catch (Exception failure) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.FAILED, id, failure.getMessage()));
        }
    }

    /**
     * Takes exclusive maintenance on the world first, so catalogGate and editWorld refuse it while
     * deletion runs; a world already under maintenance yields BUSY. The world is then unloaded
     * with reason DELETE_TO_TRASH, checked to no longer be registered and moved to trash on the io
     * thread. The maintenance token is closed in the final stage on every path.
     */
    private CompletableFuture<WorldOperationResult> deleteCaptured(
            WorldAdministrationService.DeletionTarget target, String actor) {
        int id = target.world().id();
        WorldUseToken exclusive;
        try {
            exclusive = lifecycle.beginMaintenance(id);
        } catch (Exception busy) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, id, busy.getMessage()));
        }
        return lifecycle.requestUnload(id, "DELETE_TO_TRASH")
                .thenApplyAsync(result -> {
                    // An unsuccessful unload is returned as-is, so nothing is moved while the
                    // world may still be loaded.
                    if (!result.successful()) return result;
                    try {
                        if (runtimeAdapter.isRegistered(id)) {
                            throw new ConfigException(Messages.english("startup.world_manager_bootstrap.338f4d3313"));
                        }
                        Path trash = administration.trashWorld(target, actor);
                        LOGGER.info(Messages.english("startup.world_manager_bootstrap.31d46dcc32"), actor, id, target.world().dimensionKey(), trash);
                        return WorldOperationResult.success(id, Messages.english("startup.world_manager_bootstrap.ed4e1ddd44", trash));
                    } catch (Exception failure) {
                        return WorldOperationResult.rejected(WorldOperationCode.FAILED, id, Messages.english("startup.world_manager_bootstrap.51b51a9f7e", failure.getMessage()));
                    }
                }, ioExecutor)
                .exceptionally(failure -> WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, id, rootMessage(failure)))
                .whenComplete((ignored, failure) -> exclusive.close());
    }

    /**
     * Routes one world setting. Flag names, built-in or prefixed with "flag." and not internal, go
     * to the world-rules service. Everything else needs the world in the catalog, administration
     * built and no maintenance, and must be a world field, a mob spawning parameter or a "gen."
     * parameter. Changing the group goes through the grouping service, generation parameters are
     * first prepared by the runtime, and the edit is written on the io thread.
     */
    @Override
    public CompletableFuture<WorldOperationResult> editWorld(
            int id, String parameter, String value, String actor) {
        if (parameter != null && !WorldFlagValues.internal(parameter)
                && (WorldFlagValues.builtin(parameter)
                || parameter.startsWith("flag."))) {
            // Drops the five-character "flag." prefix, so "flag.pvp" becomes "pvp"; a built-in
            // name without the prefix is used as given.
            String flag = parameter.startsWith("flag.") ? parameter.substring(5) : parameter;
            try {
                return worldRules.setValue(id, flag, value, actor);
            } catch (RuntimeException invalid) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, id, invalid.getMessage()));
            }
        }
        WorldCatalogEntry world = snapshot.get().catalog() == null
                ? null : snapshot.get().catalog().find(id).orElse(null);
        if (world == null || administration == null || lifecycle.underMaintenance(id)) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, id, Messages.english("startup.world_manager_bootstrap.e435d9bffd")));
        }
        if (parameter == null || value == null
                || (!WorldAdministrationService.WORLD_FIELDS.contains(parameter)
                && !WorldSpawningRule.mobParameter(parameter)
                && !parameter.startsWith("gen."))) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.FAILED, id, Messages.english("startup.world_manager_bootstrap.f03237809b")));
        }
        // A group change is resolved and assigned through the grouping service on the io thread
        // instead of the generic field editor.
        if (parameter.equals("group")) {
            return CompletableFuture.supplyAsync(() -> {
                GroupResolution resolution = new GroupReferenceResolver()
                        .resolve(grouping.groups(), value);
                if (resolution.status() != GroupResolution.Status.FOUND) {
                    return WorldOperationResult.rejected(WorldOperationCode.NOT_FOUND, id,
                            Messages.english("startup.world_manager_bootstrap.f8f456d589", value));
                }
                GroupMutationResult result =
                        grouping.assign(id, resolution.group().key(), null, actor);
                return result.successful()
                        ? WorldOperationResult.success(id, result.message())
                        : WorldOperationResult.rejected(WorldOperationCode.FAILED, id, result.message());
            }, ioExecutor);
        }
        // Mob parameters the runtime cannot toggle one by one are rejected before anything is
        // written.
        if (WorldSpawningRule.mobParameter(parameter)
                && !runtimeAdapter.supportsIndividualSpawnFlag(parameter)) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.FAILED, id, Messages.english("worldrules.mob_unknown", parameter)));
        }
        // Only type, generator, preset, seed and "gen." parameters need runtime facts; for the
        // rest the facts passed on are null.
        boolean generation = Set.of("type", "generator", "preset", "seed").contains(parameter)
                || parameter.startsWith("gen.");
        CompletableFuture<WorldgenInspection> prepared = generation
                ? runtimeAdapter.prepareEdit(id, parameter, value).toCompletableFuture()
                .orTimeout(operationTimeout.toMillis(), TimeUnit.MILLISECONDS)
                : CompletableFuture.completedFuture(null);
        return prepared.thenApplyAsync(facts -> {
            try {
                // Checked again on the io thread because a deletion may have taken maintenance
                // after the earlier check.
                if (lifecycle.underMaintenance(id)) {
                    throw new ConfigException(Messages.english("startup.world_manager_bootstrap.50503e91b9"));
                }
                administration.editWorld(world, parameter, value, facts);
                LOGGER.info(Messages.english("startup.world_manager_bootstrap.bebd0d02c1"), actor, id, parameter, value);
                String message = Messages.english("startup.world_manager_bootstrap.23887e7196",
                        world.technicalName(), parameter, value);
                if (generation) {
                    message += Messages.english("startup.world_manager_bootstrap.294ddcc1de");
                }
                if (parameter.equals("default_spawn_location")) {
                    message += Messages.english("startup.world_manager_bootstrap.2d8fafcd5d");
                }
                if (parameter.equals("gen.biome_source")) {
                    message += Messages.english("startup.world_manager_bootstrap.bfe70c7920");
                }
                return WorldOperationResult.success(id, message);
            } catch (Exception failure) {
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, id, failure.getMessage());
            }
        }, ioExecutor)
                .thenCompose(result -> {
                    // Setting load_policy to "pinned" loads the world at once. The edit is already
                    // saved at that point, so a failed load turns the result into ACTION_REQUIRED
                    // rather than undoing the change.
                    if (!result.successful() || !parameter.equals("load_policy")
                            || !value.equals("pinned")) {
                        return CompletableFuture.completedFuture(result);
                    }
                    return load(id, "PINNED_EDIT").thenApply(loaded -> loaded.successful()
                            ? result
                            : WorldOperationResult.rejected(WorldOperationCode.ACTION_REQUIRED, id,
                            Messages.english("startup.world_manager_bootstrap.5fa08e01c0", loaded.message())));
                })
                .exceptionally(failure -> WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, id, Messages.english("startup.world_manager_bootstrap.c5ee18884e", rootMessage(failure))));
    }

    /**
     * Runs on the io thread. "primary" is parsed as a world id and handled by the grouping
     * service; a value that is not a number ends as a FAILED result through the catch. Other
     * parameters go to the administration service.
     */
    @Override
    public CompletableFuture<WorldOperationResult> editGroup(
            String key, String parameter, String value, String actor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (parameter.equals("primary")) {
                    GroupMutationResult result = grouping.setPrimary(key, Integer.parseInt(value), actor);
                    return result.successful()
                            ? WorldOperationResult.success(0, result.message())
                            : WorldOperationResult.rejected(WorldOperationCode.FAILED, 0, result.message());
                }
                administration.editGroup(key, parameter, value);
                LOGGER.info(Messages.english("startup.world_manager_bootstrap.ca5debfcde"), actor, key, parameter, value);
                return WorldOperationResult.success(0, Messages.english("startup.world_manager_bootstrap.a05066e245", key, parameter, value));
            } catch (Exception failure) {
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, 0, failure.getMessage());
            }
        }, ioExecutor);
    }

    public FullWorldPolicyConfiguration fullWorldPolicy() {
        return fullWorldPolicy;
    }

    /**
     * Edits the capacity policy globally when id is null or for one world otherwise. Map.copyOf is
     * called on the caller's thread, so a null key or value throws there rather than producing a
     * result. The edit is applied through the repository as a function of the raw configuration,
     * and every failure becomes a FAILED result.
     */
    public CompletableFuture<WorldOperationResult> editFullWorldPolicy(
            Integer id, String event, Map<String, String> fields, boolean reset, String actor) {
        Map<String, String> values = Map.copyOf(fields);
        return CompletableFuture.supplyAsync(() -> {
            try {
                ConfigurationGroupingRepository repository = configurationRepository;
                if (repository == null) {
                    throw new ConfigException(Messages.english("capacity.unavailable"));
                }
                String name = null;
                if (id != null) {
                    WorldCatalogEntry world = snapshot.get().catalog().find(id)
                            .orElseThrow(() -> new IllegalArgumentException(Messages.english("capacity.world_missing")));
                    name = world.technicalName();
                }
                String capturedName = name;
                // A "target" value must have the form "id:" followed by a catalogued world id,
                // such as "id:12"; a missing world or a non-numeric id fails the whole edit.
                if (values.containsKey("target")) {
                    String target = values.get("target");
                    if (!target.startsWith("id:")
                            || snapshot.get().catalog().find(Integer.parseInt(target.substring(3))).isEmpty()) {
                        throw new IllegalArgumentException(Messages.english("capacity.world_missing"));
                    }
                }
                repository.editFullWorldPolicy(raw -> FullWorldPolicyEdits.apply(raw, id, capturedName, event, values, reset));
                LOGGER.info("WORLD CAPACITY settings updated actor={} world_id={} event={} reset={}",
                        actor, id, event, reset);
                return WorldOperationResult.success(id == null ? 0 : id, Messages.english("capacity.saved"));
            } catch (Exception failure) {
                LOGGER.warn("WORLD CAPACITY settings rejected actor={} world_id={} event={} reason={}",
                        actor, id, event, failure.getMessage());
                return WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, id == null ? 0 : id, failure.getMessage());
            }
        }, ioExecutor);
    }

    public PortalLinkConfiguration portalLinks() {
        return portalLinks;
    }

    /**
     * Saves a portal link from one world to another on the io thread after parsing the portal kind
     * and scale; parse errors, a stopped manager or a missing service end as a FAILED result.
     */
    public CompletableFuture<WorldOperationResult> linkWorlds(
            int from, int to, String type, String scale, String actor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var service = portalLinkService;
                if (service == null || snapshot.get().status() == ManagerStatus.STOPPED) {
                    throw new ConfigException(Messages.english("portals.unavailable"));
                }
                var link = service.link(from, to,
                        PortalKind.parse(type),
                        PortalScale.parse(scale));
                LOGGER.info("PORTAL LINK saved source={} target={} type={} scale={} actor={}",
                        from, to, link.kind().key(), link.scale(),
                        String.valueOf(actor).replaceAll("[\\p{Cntrl}]", " "));
                return WorldOperationResult.success(from,
                        Messages.english("portals.saved", from, to, link.kind().key(), link.scale()));
            } catch (Exception failure) {
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, from, failure.getMessage());
            }
        }, ioExecutor);
    }

    /**
     * Removes one kind of portal link from a world on the io thread; NOT_FOUND when no such link
     * exists.
     */
    public CompletableFuture<WorldOperationResult> unlinkWorlds(int from, String type, String actor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var service = portalLinkService;
                if (service == null || snapshot.get().status() == ManagerStatus.STOPPED) {
                    throw new ConfigException(Messages.english("portals.unavailable"));
                }
                var kind = PortalKind.parse(type);
                if (!service.unlink(from, kind)) {
                    return WorldOperationResult.rejected(WorldOperationCode.NOT_FOUND, from,
                            Messages.english("portals.not_linked", from, kind.key()));
                }
                LOGGER.info("PORTAL LINK removed source={} type={} actor={}",
                        from, kind.key(), String.valueOf(actor).replaceAll("[\\p{Cntrl}]", " "));
                return WorldOperationResult.success(from,
                        Messages.english("portals.removed", from, kind.key()));
            } catch (Exception failure) {
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, from, failure.getMessage());
            }
        }, ioExecutor);
    }

    /**
     * Called by the repository after each commit. The new catalog and portal links are built
     * outside the lock; under the lock a STOPPED manager makes it throw, which fails the commit,
     * and otherwise the snapshot and the settings derived from it are replaced together. Lifecycle
     * policies, the runtime's world rules and the inventory groups are notified afterwards,
     * outside the lock.
     */
    private void publishGrouping(GroupingRepositorySnapshot updated, List<DiscoveredDimension> discovered, Path saveDirectory)
            throws ConfigException {
        PortalLinkConfiguration updatedLinks =
                PortalLinkConfiguration.from(
                        updated.configuration().worldGroups());
        WorldCatalog catalog = catalogBuilder.build(updated.configuration(), discovered);
        ManagerStatus status = ready(updated.validation()) ? ManagerStatus.READY : ManagerStatus.INVALID_CONFIGURATION;
        ManagerSnapshot next = new ManagerSnapshot(status, saveDirectory, catalog, discovered,
                updated.validation(), updated.configuration().main().safeLocation(),
                Messages.english("startup.world_manager_bootstrap.66ba8763f1", updated.state()));
        synchronized (publicationLock) {
            if (snapshot.get().status() == ManagerStatus.STOPPED) {
                throw new ConfigException(
                        Messages.english("startup.world_manager_bootstrap.a73e2fec36"));
            }
            snapshot.set(next);
            portalLinks = updatedLinks;
            // Re-derived on every publication, so switching the safe-location mode takes effect
            // without a restart.
            followServerSpawn = updated.configuration().main().safeLocationMode().equals("server-spawn");
            fullWorldPolicy = updated.configuration().main().playerLimitPolicy();
        }
        if (lifecycle != null) {
            lifecycle.refreshPolicies();
        }
        runtimeAdapter.worldRulesPublished();
        inventoryGroups.catalogPublished(catalog.entries().stream().map(WorldCatalogEntry::id).toList());
    }

    @Override
    public WorldOperationResult checkDestination(int worldId) {
        return catalogGate(worldId, true);
    }

    @Override
    public void setEntryPermissionChecker(WorldEntryPermissionChecker checker) {
        entryService.setChecker(checker);
    }

    @Override
    public WorldOperationResult checkEntry(UUID playerId, int worldId, String trigger) {
        WorldOperationResult gate = checkEntryAccess(playerId, worldId, trigger);
        if (!gate.successful()) return gate;
        var catalog = snapshot.get().catalog();
        var world = catalog == null ? null : catalog.find(worldId).orElse(null);
        if (world == null) {
            return WorldOperationResult.rejected(WorldOperationCode.NOT_FOUND, worldId,
                    Messages.english("startup.world_manager_bootstrap.2e8ba1e3da", worldId));
        }
        WorldOperationResult capacity = playerLimits.check(playerId, world);
        if (!capacity.successful()) {
            LOGGER.info("WORLD ENTRY rejected player={} world_id={} trigger={} reason={}",
                    playerId, worldId, trigger, capacity.message());
        }
        return capacity.successful() ? gate : capacity;
    }

    /**
     * Checks in order: a running inventory edit, existence in the catalog, the installed
     * permission checker, the source world's portal-to rule, the destination's portal-from rule,
     * and finally the destination gate. Operators, as reported by the runtime's limit-bypass flag,
     * are passed to both portal rules.
     */
    private WorldOperationResult checkEntryAccess(UUID playerId, int worldId, String trigger) {
        if (inventoryMutationInProgress()) {
            return WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, worldId, Messages.english("inventory.busy"));
        }
        ManagerSnapshot current = snapshot.get();
        WorldCatalogEntry world = current.catalog() == null
                ? null : current.catalog().find(worldId).orElse(null);
        if (world == null) {
            return WorldOperationResult.rejected(WorldOperationCode.NOT_FOUND, worldId,
                    Messages.english("startup.world_manager_bootstrap.2e8ba1e3da", worldId));
        }
        WorldOperationResult permission = entryService.check(playerId, world, trigger);
        if (!permission.successful()) {
            LOGGER.info(Messages.english("startup.world_manager_bootstrap.2058c66da6"),
                    playerId, world.dimensionKey(), trigger, permission.message());
            return permission;
        }
        String sourceDimension = runtimeAdapter.playerDimension(playerId);
        boolean operator = runtimeAdapter.playerLimitBypass(playerId);
        if (!WorldPortalToRule.allows(current.catalog(),
                sourceDimension, world.dimensionKey(), trigger, operator)) {
            WorldCatalogEntry source = current.catalog().findDimension(sourceDimension).orElseThrow();
            String reason = Messages.english("worldrules.portal_to_denied", source.technicalName(), world.technicalName(),
                    WorldPortalFromRule.describe(
                            source.flags().get("portal-to"), current.catalog()));
            LOGGER.info("WORLD ENTRY rejected player={} source_world_id={} world_id={} trigger={} flag=portal-to reason={}",
                    playerId, source.id(), worldId, trigger, reason);
            return WorldOperationResult.rejected(WorldOperationCode.ACCESS_DENIED, worldId, reason);
        }
        if (!WorldPortalFromRule.allows(
                world.flags().get("portal-from"), current.catalog(), sourceDimension, world.dimensionKey(), trigger, operator)) {
            String reason = Messages.english("worldrules.portal_from_denied", world.technicalName(),
                    WorldPortalFromRule.describe(
                            world.flags().get("portal-from"), current.catalog()));
            LOGGER.info("WORLD ENTRY rejected player={} world_id={} trigger={} flag=portal-from reason={}",
                    playerId, worldId, trigger, reason);
            return WorldOperationResult.rejected(WorldOperationCode.ACCESS_DENIED, worldId, reason);
        }
        // With an invalid configuration, the overworld key is still admitted when it is pinned,
        // not quarantined, and validation holds no SAFE_-prefixed or PRIMARY_SAVE issue; the
        // permission result is returned without calling checkDestination, which would refuse
        // anything not READY.
        if (current.status() == ManagerStatus.INVALID_CONFIGURATION
                && world.dimensionKey().equals("minecraft:overworld") && !world.quarantined()
                && "pinned".equals(world.loadPolicy().mode())
                && current.validation().issues().stream().noneMatch(issue -> issue.code().startsWith("SAFE_")
                || issue.code().equals("PRIMARY_SAVE"))) {
            return permission;
        }
        return checkDestination(worldId);
    }

    /** Reports whether the world is at capacity for the player once the access checks pass. */
    public boolean capacityFull(UUID playerId, int worldId, String trigger) {
        if (!checkEntryAccess(playerId, worldId, trigger).successful()) return false;
        var catalog = snapshot.get().catalog();
        var world = catalog == null ? null : catalog.find(worldId).orElse(null);
        return world != null && !playerLimits.check(playerId, world).successful();
    }

    public List<WorldCatalogEntry> fullLoginTargets(int requestedWorldId) {
        return fullEntries.loginTargets(requestedWorldId);
    }

    /** Routes a capacity-limited entry and returns a token that must be closed after movement. */
    public CompletableFuture<FullWorldEntry> prepareFullEntry(
            UUID playerId, int worldId, FullWorldPolicyConfiguration.Cause cause, String trigger) {
        CompletableFuture<FullWorldEntry> result = new CompletableFuture<>();
        AtomicReference<FullWorldEntry> owned = new AtomicReference<>();
        AtomicReference<CompletableFuture<WorldEntryPreparation>> direct = new AtomicReference<>();
        // Evaluated on the calling thread, before any hand-off to the runtime.
        boolean allow = !FullWorldEntryService.insideCustomCommand(playerId);
        // On timeout the result is a rejected TIMED_OUT entry with no reaction, not redirected and
        // with an empty route.
        ScheduledFuture<Boolean> timeout = scheduler.schedule(() -> result.complete(new FullWorldEntry(
                WorldEntryPreparation.rejected(WorldOperationResult.rejected(WorldOperationCode.TIMED_OUT,
                        worldId, Messages.english("worldrules.route_timeout"))), null, false, List.of())),
                operationTimeout.toMillis(), TimeUnit.MILLISECONDS);
        result.whenComplete((entry, failure) -> {
            timeout.cancel(false);
            if (result.isCancelled() || failure != null || entry == null || !entry.result().successful()) {
                FullWorldEntry token = owned.getAndSet(null);
                if (token != null) {
                    token.close();
                }
                CompletableFuture<WorldEntryPreparation> pending = direct.get();
                if (pending != null) {
                    pending.cancel(false);
                }
            }
        });
        runtimeAdapter.entryCheck(() -> fullEntries.resolve(playerId, worldId, cause, trigger, allow))
                .whenComplete((resolution, error) -> {
                    if (error != null) {
                        result.completeExceptionally(error);
                        return;
                    }
                    // A rejected route is returned as the entry itself, so the caller can still
                    // run its configured reaction.
                    if (!resolution.result().successful()) {
                        LOGGER.info("WORLD CAPACITY rejected player={} cause={} route={} action={} reason={}",
                                playerId, cause, resolution.route(),
                                resolution.reaction() == null ? "NONE" : resolution.reaction().action(),
                                resolution.result().message());
                        result.complete(resolution);
                        return;
                    }
                    owned.set(resolution);
                    if (result.isDone()) {
                        resolution.close();
                        return;
                    }
                    try {
                        LOGGER.info("WORLD CAPACITY admission player={} cause={} route={} redirected={}",
                                playerId, cause, resolution.route(), resolution.redirected());
                        // A redirected route prepares entry into the chosen world with trigger
                        // CAPACITY_REDIRECT instead of the caller's trigger.
                        CompletableFuture<WorldEntryPreparation> pending = prepareEntry(
                                playerId, resolution.result().worldId(),
                                resolution.redirected() ? "CAPACITY_REDIRECT" : trigger);
                        direct.set(pending);
                        if (result.isDone()) {
                            pending.cancel(false);
                        }
                        pending.whenComplete((prepared, failure) -> {
                            if (failure != null) {
                                resolution.close();
                                result.completeExceptionally(failure);
                                return;
                            }
                            if (!prepared.result().successful()) {
                                resolution.close();
                                result.complete(new FullWorldEntry(prepared, null,
                                        resolution.redirected(), resolution.route()));
                                return;
                            }
                            // The combined token closes the world preparation and then the route
                            // resolution, and only once even when both cleanup paths call it.
                            AtomicBoolean closed = new AtomicBoolean();
                            WorldEntryPreparation combined = new WorldEntryPreparation(prepared.result(), () -> {
                                if (closed.compareAndSet(false, true)) {
                                    try {
                                        prepared.close();
                                    } finally {
                                        resolution.close();
                                    }
                                }
                            });
                            FullWorldEntry entry = new FullWorldEntry(combined, resolution.reaction(),
                                    resolution.redirected(), resolution.route(), resolution.completionRule());
                            owned.set(entry);
                            // complete returns false when the timeout has already won, so the
                            // freshly built entry is closed here.
                            if (!result.complete(entry)) {
                                entry.close();
                            }
                        });
                    } catch (Throwable failure) {
                        resolution.close();
                        result.completeExceptionally(failure);
                    }
                });
        return result;
    }

    @Override
    public CompletableFuture<WorldEntryPreparation> prepareEntry(
            UUID playerId, int worldId, String trigger) {
        WorldOperationResult gate = checkEntryAccess(playerId, worldId, trigger);
        if (!gate.successful()) {
            return CompletableFuture.completedFuture(WorldEntryPreparation.rejected(gate));
        }
        WorldLifecycleService service = lifecycle;
        if (service == null) {
            return CompletableFuture.completedFuture(WorldEntryPreparation.rejected(
                    WorldOperationResult.rejected(WorldOperationCode.BUSY, worldId,
                            Messages.english("startup.world_manager_bootstrap.c1779cc9a1"))));
        }
        CompletableFuture<WorldEntryPreparation> result = new CompletableFuture<>();
        AtomicReference<WorldUseToken> owned = new AtomicReference<>();
        ScheduledFuture<Boolean> deadline = scheduler.schedule(() -> result.complete(
                WorldEntryPreparation.rejected(WorldOperationResult.rejected(
                        WorldOperationCode.TIMED_OUT, worldId,
                        Messages.english("startup.world_manager_bootstrap.1e248310e0")))),
                operationTimeout.toMillis(), TimeUnit.MILLISECONDS);
        // Cleanup releases the held slot or token whenever the outcome is not a successful
        // preparation, including cancellation and the deadline firing.
        result.whenComplete((prepared, failure) -> {
            deadline.cancel(false);
            if (result.isCancelled() || failure != null || prepared == null
                    || !prepared.result().successful()) {
                WorldUseToken token = owned.getAndSet(null);
                if (token != null) {
                    token.close();
                }
            }
        });
        runtimeAdapter.entryCheck(() -> {
            WorldOperationResult access = checkEntry(playerId, worldId, trigger);
            if (!access.successful()) {
                return WorldEntryPreparation.rejected(access);
            }
            return new WorldEntryPreparation(access, playerLimits.reserve(playerId,
                    snapshot.get().catalog().find(worldId).orElseThrow()));
        }).thenCompose(admission -> {
            if (!admission.result().successful()) {
                return CompletableFuture.completedFuture(admission);
            }
            WorldUseToken slot = admission.reservation();
            // Stored before the done check so either the cleanup or this stage releases the slot.
            owned.set(slot);
            if (result.isDone()) {
                admission.close();
                return CompletableFuture.completedFuture(WorldEntryPreparation.rejected(
                        WorldOperationResult.rejected(WorldOperationCode.FAILED, worldId,
                                Messages.english("startup.world_manager_bootstrap.4a78850b45"))));
            }
            return service.retainWhenAvailable(worldId).thenCompose(reference -> {
                AtomicBoolean closed = new AtomicBoolean();
                // Releases the world reference first and then the capacity slot, once only.
                WorldUseToken token = () -> {
                    if (closed.compareAndSet(false, true)) {
                        try {
                            reference.close();
                        } finally {
                            slot.close();
                        }
                    }
                };
                owned.set(token);
                if (result.isDone()) {
                    token.close();
                    return CompletableFuture.completedFuture(WorldEntryPreparation.rejected(
                            WorldOperationResult.rejected(WorldOperationCode.FAILED, worldId,
                                    Messages.english("startup.world_manager_bootstrap.4a78850b45"))));
                }
                try {
                    // Checked again because the wait for the world may have been long. When this
                    // recheck passes but checkDestination fails, as for the invalid-configuration
                    // overworld case, no load is requested and the recheck result admits the
                    // entry.
                    WorldOperationResult recheck = checkEntry(playerId, worldId, trigger);
                    CompletableFuture<WorldOperationResult> loading = recheck.successful()
                            && checkDestination(worldId).successful()
                            ? load(worldId, trigger)
                            : CompletableFuture.completedFuture(recheck);
                    return loading.handle((loaded, failure) -> {
                        WorldOperationResult status = failure == null ? loaded
                                : WorldOperationResult.rejected(WorldOperationCode.FAILED, worldId, rootMessage(failure));
                        if (status.successful()) {
                            // A final check after loading, so changes made while the world loaded
                            // still deny entry.
                            status = checkEntry(playerId, worldId, trigger);
                        }
                        if (!status.successful()) {
                            token.close();
                            return WorldEntryPreparation.rejected(status);
                        }
                        return new WorldEntryPreparation(status, token);
                    });
                } catch (Throwable failure) {
                    token.close();
                    return CompletableFuture.failedFuture(failure);
                }
            });
        }).whenComplete((prepared, failure) -> {
            if (failure != null) {
                result.complete(WorldEntryPreparation.rejected(WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, worldId, rootMessage(failure))));
            } else if (!result.complete(prepared)) {
                prepared.close();
            }
        });
        return result;
    }

    @Override
    public WorldUseToken retainWorld(int worldId) {
        ManagerSnapshot current = snapshot.get();
        if (lifecycle == null || current.catalog() == null
                || current.catalog().find(worldId).isEmpty()) {
            throw new IllegalStateException(
                    Messages.english("startup.world_manager_bootstrap.8109e8c810"));
        }
        return lifecycle.retain(worldId);
    }

    /**
     * Checks status, catalog membership and, when rejectQuarantine is true, maintenance,
     * quarantine, the "never" load policy, external management and the runtime's entry blocker, in
     * that order. With rejectQuarantine false only status, catalog and existence matter, which is
     * how unload can still reach quarantined worlds.
     */
    private WorldOperationResult catalogGate(int worldId, boolean rejectQuarantine) {
        if (rejectQuarantine && lifecycle != null && lifecycle.underMaintenance(worldId)) {
            return WorldOperationResult.rejected(WorldOperationCode.BUSY, worldId,
                    Messages.english("startup.world_manager_bootstrap.49976e0b7f"));
        }
        ManagerSnapshot current = snapshot.get();
        if (current.status() == ManagerStatus.INITIALIZING) {
            return WorldOperationResult.rejected(WorldOperationCode.BUSY, worldId,
                    Messages.english("startup.world_manager_bootstrap.9aa3dde7db"));
        }
        // Covers every status except READY, including INVALID_CONFIGURATION, FAILED and STOPPED,
        // and reports the snapshot's own message.
        if (current.status() != ManagerStatus.READY || current.catalog() == null) {
            return WorldOperationResult.rejected(WorldOperationCode.FAILED, worldId,
                    Messages.english("startup.world_manager_bootstrap.8dd621651b", current.message()));
        }

        WorldCatalogEntry world = current.catalog().find(worldId).orElse(null);
        if (world == null) {
            return WorldOperationResult.rejected(WorldOperationCode.NOT_FOUND, worldId,
                    Messages.english("startup.world_manager_bootstrap.aedc4727de", worldId));
        }
        if (rejectQuarantine && world.quarantined()) {
            return WorldOperationResult.rejected(WorldOperationCode.QUARANTINED, worldId,
                    Messages.english("startup.world_manager_bootstrap.57f12d1c54", worldId,
                            String.join(Messages.english("startup.world_manager_bootstrap.e3ee915a8e"), world.quarantineReasons())));
        }
        if (rejectQuarantine && "never".equals(world.loadPolicy().mode())) {
            return WorldOperationResult.rejected(WorldOperationCode.QUARANTINED, worldId,
                    Messages.english("startup.world_manager_bootstrap.89a12c1009"));
        }
        if (rejectQuarantine && "external".equals(world.management())) {
            return WorldOperationResult.rejected(WorldOperationCode.UNSUPPORTED, worldId,
                    Messages.english("startup.world_manager_bootstrap.54274df261", world.ownerNamespace()));
        }
        if (rejectQuarantine) {
            Optional<String> blocker = runtimeAdapter.entryBlocker(worldId);
            if (blocker.isPresent()) return WorldOperationResult.rejected(WorldOperationCode.FAILED, worldId, blocker.get());
        }
        return WorldOperationResult.success(worldId,
                Messages.english("startup.world_manager_bootstrap.11536bbaf6"));
    }

    @Override
    public CompletableFuture<WorldOperationResult> load(int worldId) {
        return load(worldId, "ADMIN_LOAD");
    }

    /**
     * Load with trigger PLAYER_LOGIN, going through the same gate and worldgen scan as any other
     * load.
     */
    public CompletableFuture<WorldOperationResult> loadForLogin(int worldId) {
        return load(worldId, "PLAYER_LOGIN");
    }

    public Duration operationTimeout() {
        return operationTimeout;
    }

    /**
     * Unlike retainWorld, no catalog lookup is made; only an unbuilt lifecycle service throws.
     */
    public WorldUseToken retainLogin(int worldId) {
        WorldLifecycleService current = lifecycle;
        if (current == null) {
            throw new IllegalStateException(
                    Messages.english("startup.world_manager_bootstrap.c1779cc9a1"));
        }
        return current.retain(worldId);
    }

    /**
     * Gates the destination, then either notes an already loaded world or runs a worldgen scan
     * before asking the lifecycle service to load. Concurrent loads of one world share the scan
     * through metadataScans, and each caller waits on its own copy with its own timeout.
     */
    private CompletableFuture<WorldOperationResult> load(int worldId, String trigger) {
        WorldOperationResult gate = checkDestination(worldId);
        if (!gate.successful()) {
            return CompletableFuture.completedFuture(gate);
        }
        WorldLifecycleService service = lifecycle;
        if (service == null) {
            return CompletableFuture.completedFuture(
                    WorldOperationResult.rejected(WorldOperationCode.BUSY, worldId,
                            Messages.english("startup.world_manager_bootstrap.8c7fe0ba4f")));
        }
        // A world the runtime already has registered and the lifecycle service reports as LOADED
        // skips the scan and goes straight to requestLoad.
        if (runtimeAdapter.isRegistered(worldId)
                && service.snapshot(worldId).state() == WorldLifecycleState.LOADED) {
            runtimeAdapter.alreadyRegistered(worldId, trigger);
            return service.requestLoad(worldId, trigger);
        }
        CompletableFuture<WorldOperationResult> scan;
        synchronized (metadataScans) {
            scan = metadataScans.get(worldId);
            if (scan == null) {
                scan = generator(worldId, "AUTOMATIC_LOAD");
                metadataScans.put(worldId, scan);
                // remove(key, value) only removes this exact scan, so a newer scan stored under
                // the same id is kept. When generator returns an already completed future, this
                // callback runs at once on this thread, re-entering the monitor it already holds,
                // and removes the entry immediately.
                CompletableFuture<WorldOperationResult> tracked = scan;
                scan.whenComplete((ignored, failure) -> {
                    synchronized (metadataScans) {
                        metadataScans.remove(worldId, tracked);
                    }
                });
            }
        }
        // The timeout is applied to a copy so it never completes the shared scan that other
        // callers wait on. A timeout becomes TIMED_OUT, other failures FAILED, and an unsuccessful
        // scan such as UNAVAILABLE stops the load.
        return scan.copy().orTimeout(operationTimeout.toMillis(), TimeUnit.MILLISECONDS)
                .handle((result, failure) -> failure == null ? result
                        : WorldOperationResult.rejected(
                        rootCause(failure) instanceof TimeoutException
                                ? WorldOperationCode.TIMED_OUT : WorldOperationCode.FAILED,
                        worldId, Messages.english("startup.world_manager_bootstrap.32c3259193", rootMessage(failure))))
                .thenCompose(result -> result.successful()
                        ? service.requestLoad(worldId, trigger)
                        : CompletableFuture.completedFuture(result));
    }

    /**
     * Asks the runtime to inspect a managed world's generation settings and, on the io thread,
     * persists what it found. AVAILABLE gives a success and any other inspection status gives
     * UNAVAILABLE. No timeout is applied here; load adds its own.
     */
    @Override
    public CompletableFuture<WorldOperationResult> generator(int worldId, String actor) {
        ManagerSnapshot current = snapshot.get();
        var world = current.catalog() == null ? null : current.catalog().find(worldId).orElse(null);
        if (world == null || metadata == null || current.status() == ManagerStatus.STOPPED) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, worldId, Messages.english("startup.world_manager_bootstrap.4f4db577a8")));
        }
        if (!"managed".equals(world.management())) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.UNSUPPORTED, worldId, Messages.english("startup.world_manager_bootstrap.47645e4370")));
        }
        return runtimeAdapter.inspectWorldgen(worldId).thenApplyAsync(facts -> {
            try {
                var changed = metadata.persist(world, facts);
                LOGGER.info(Messages.english("startup.world_manager_bootstrap.08dbc57ccd"), worldId, world.displayName(),
                        facts.status(), changed ? "SAVED" : "UNCHANGED", actor, facts.sourceDimensionKey());
                // Read again after persisting and falling back to the earlier entry, so the
                // fallback warning considers the catalog as published now.
                var publishedWorld = snapshot.get().catalog().find(worldId).orElse(world);
                if (Boolean.TRUE.equals(facts.detected().get("fallback_used"))
                        && !publishedWorld.worldgen().accepted()) {
                    LOGGER.warn(Messages.english("startup.world_manager_bootstrap.e20e93466e"),
                            world.displayName(), facts.detected().get("dimension_type"),
                            facts.detected().get("generator"), facts.detected().get("fallback_reason"));
                }
                String details = facts.message();
                return facts.status() == WorldgenInspection.Status.AVAILABLE
                        ? WorldOperationResult.success(worldId, details)
                        : WorldOperationResult.rejected(WorldOperationCode.UNAVAILABLE, worldId, details);
            } catch (ConfigException failure) {
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, worldId, failure.getMessage());
            }
        }, ioExecutor).toCompletableFuture();
    }

    /**
     * Starts one scan per managed world; their persistence still runs one at a time on the io
     * thread, and the returned future completes when all of them finish.
     */
    public CompletableFuture<Void> refreshWorldgen() {
        ManagerSnapshot current = snapshot.get();
        if (current.catalog() == null) return CompletableFuture.completedFuture(null);
        LOGGER.info(Messages.english("startup.world_manager_bootstrap.2086b42dff"));
        CompletableFuture<?>[] updates = current.catalog().entries().stream()
                .filter(world -> "managed".equals(world.management()))
                .map(world -> generator(world.id(), "AUTOMATIC_STARTUP"))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(updates);
    }

    @Override public boolean runtimeRegistered(int id) { return runtimeAdapter.isRegistered(id); }
    @Override public List<String> generators() { return runtimeAdapter.generators(); }
    @Override public List<String> dimensionTypes() { return runtimeAdapter.dimensionTypes(); }

    @Override
    public CompletableFuture<WorldOperationResult> acceptGenerator(int id, String actor) {
        ManagerSnapshot current = snapshot.get();
        var world = current.catalog() == null ? null : current.catalog().find(id).orElse(null);
        if (world == null || metadata == null || current.status() == ManagerStatus.STOPPED) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, id, Messages.english("startup.world_manager_bootstrap.185ceb9555")));
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                var changed = metadata.accept(world);
                LOGGER.info(Messages.english("startup.world_manager_bootstrap.a6f034cfd2"), world.displayName(), changed ? "SAVED" : "UNCHANGED", actor);
                return WorldOperationResult.success(id, Messages.english("startup.world_manager_bootstrap.8e4bc38745",
                        runtimeAdapter.entryBlocker(id).isPresent() ? Messages.english("startup.world_manager_bootstrap.7c12f8aefe") : ""));
            } catch (ConfigException failure) {
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, id, failure.getMessage());
            }
        }, ioExecutor);
    }

    @Override
    public CompletableFuture<WorldOperationResult> setGenerator(
            int id, String generatorId, String parameters, String actor) {
        ManagerSnapshot current = snapshot.get();
        var world = current.catalog() == null ? null : current.catalog().find(id).orElse(null);
        if (world == null || metadata == null || current.status() == ManagerStatus.STOPPED) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, id, Messages.english("startup.world_manager_bootstrap.185ceb9555")));
        }
        return runtimeAdapter.configureGenerator(id, generatorId, parameters).toCompletableFuture()
                .orTimeout(operationTimeout.toMillis(), TimeUnit.MILLISECONDS)
                .thenApplyAsync(facts -> {
                    try {
                        var changed = metadata.configure(world, facts);
                        LOGGER.info(Messages.english("startup.world_manager_bootstrap.644fc876f7"), world.displayName(), generatorId, changed ? "SAVED" : "UNCHANGED", actor);
                        return WorldOperationResult.success(id, Messages.english("startup.world_manager_bootstrap.3a3b044b48",
                                runtimeAdapter.isRegistered(id) ? Messages.english("startup.world_manager_bootstrap.12e853d21f") : Messages.english("startup.world_manager_bootstrap.a31943aec0")));
                    } catch (ConfigException failure) {
                        return WorldOperationResult.rejected(WorldOperationCode.FAILED, id, failure.getMessage());
                    }
                }, ioExecutor)
                .exceptionally(failure -> WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, id, Messages.english("startup.world_manager_bootstrap.3deb0a061c", rootMessage(failure))));
    }

    @Override
    public CompletableFuture<WorldOperationResult> importWorld(
            int worldId, String dimensionType, String actor) {
        ManagerSnapshot current = snapshot.get();
        var world = current.catalog() == null ? null : current.catalog().find(worldId).orElse(null);
        if (world == null || metadata == null || current.status() == ManagerStatus.STOPPED) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, worldId, Messages.english("startup.world_manager_bootstrap.4d74a499dc")));
        }
        return generator(worldId, actor).thenCompose(scanned -> {
            if (scanned.successful()) {
                return CompletableFuture.completedFuture(WorldOperationResult.success(
                        worldId, Messages.english("startup.world_manager_bootstrap.f1235a674b")));
            }
            if (scanned.code() != WorldOperationCode.UNAVAILABLE) {
                return CompletableFuture.completedFuture(scanned);
            }

            ManagerSnapshot refreshed = snapshot.get();
            var unresolved = refreshed.catalog() == null
                    ? null : refreshed.catalog().find(worldId).orElse(null);
            if (unresolved == null) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.BUSY, worldId,
                        Messages.english("startup.world_manager_bootstrap.b90d91ce36")));
            }
            return CompletableFuture.supplyAsync(() -> {
                // Through the public lifecycle method, which gives an UNLOADED placeholder when
                // the service is not built.
                var state = lifecycle(worldId).state();
                if (runtimeAdapter.isRegistered(worldId)
                        || state == WorldLifecycleState.LOADING
                        || state == WorldLifecycleState.UNLOADING) {
                    return WorldOperationResult.rejected(
                            WorldOperationCode.BUSY, worldId,
                            Messages.english("startup.world_manager_bootstrap.100b108f3e"));
                }
                try {
                    boolean changed = metadata.confirmImportType(unresolved, dimensionType);
                    LOGGER.info(Messages.english("startup.world_manager_bootstrap.c876257c14"),
                            world.displayName(), dimensionType, changed ? "SAVED" : "UNCHANGED", actor);
                    return WorldOperationResult.success(
                            worldId,
                            Messages.english("startup.world_manager_bootstrap.8ac42762c2"));
                } catch (ConfigException failure) {
                    return WorldOperationResult.rejected(
                            WorldOperationCode.FAILED, worldId, failure.getMessage());
                }
            }, ioExecutor).thenCompose(result -> result.successful()
                    ? generator(worldId, actor)
                    : CompletableFuture.completedFuture(result));
        });
    }

    @Override
    public CompletableFuture<WorldOperationResult> unload(int id) {
        WorldOperationResult gate = catalogGate(id, false);
        if (!gate.successful()) {
            return CompletableFuture.completedFuture(gate);
        }
        if ("external".equals(snapshot.get().catalog().find(id).orElseThrow().management())) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.UNSUPPORTED, id,
                    Messages.english("startup.world_manager_bootstrap.302c21bf69")));
        }
        WorldLifecycleService service = lifecycle;
        if (service == null) {
            return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                    WorldOperationCode.BUSY, id, Messages.english("startup.world_manager_bootstrap.8c7fe0ba4f")));
        }
        return service.requestUnload(id).thenApply(result -> {
            WorldLifecycleSnapshot state = service.snapshot(id);
            LOGGER.info(Messages.english("startup.world_manager_bootstrap.72e0da0ae9"), id, result.code(), result.message(),
                    state.players(), state.pendingTeleports(), state.activeReferences());
            return result;
        });
    }

    @Override
    public CompletableFuture<WorldOperationResult> teleport(int worldId) {
        return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                WorldOperationCode.UNSUPPORTED, worldId, Messages.english("startup.world_manager_bootstrap.7848189332")));
    }

    @Override
    public CompletableFuture<WorldOperationResult> teleport(UUID playerId, int worldId) {
        return teleport(playerId, worldId, null, false);
    }

    @Override
    public CompletableFuture<WorldOperationResult> teleportForced(
            UUID playerId, int worldId, ForcedTeleportTarget target) {
        // A forced teleport with explicit coordinates rejects a null target immediately.
        return teleport(playerId, worldId, Objects.requireNonNull(target), true);
    }

    @Override
    public CompletableFuture<WorldOperationResult> teleportForced(UUID playerId, int worldId) {
        return teleport(playerId, worldId, null, true);
    }

    private CompletableFuture<WorldOperationResult> teleport(
            UUID playerId,
            int worldId,
            ForcedTeleportTarget target,
            boolean force) {
        // Forced teleports use trigger ADMIN_FORCED_TELEPORT and ordinary ones PLAYER_TELEPORT.
        return teleport(playerId, worldId, target, force,
                force ? "ADMIN_FORCED_TELEPORT" : "PLAYER_TELEPORT");
    }

    /**
     * Trigger HWORLD_TP makes the guarded teleport use the adapter's command teleport for
     * non-redirected moves.
     */
    public CompletableFuture<WorldOperationResult> commandTeleport(
            UUID playerId, int worldId, boolean force) {
        return teleport(playerId, worldId, null, force, "HWORLD_TP");
    }

    private CompletableFuture<WorldOperationResult> teleport(
            UUID playerId,
            int worldId,
            ForcedTeleportTarget target,
            boolean force,
            String trigger) {
        // Refused while an inventory edit runs; otherwise counted so a new inventory edit waits
        // for this teleport to finish.
        synchronized (inventoryMutationLock) {
            if (inventoryMutation != null) {
                return CompletableFuture.completedFuture(WorldOperationResult.rejected(
                        WorldOperationCode.BUSY, worldId, Messages.english("inventory.busy")));
            }
            inventoryTrackedTeleports++;
        }
        CompletableFuture<WorldOperationResult> work;
        try {
            // A synchronous throw is turned into a failed future so the counter is still
            // decremented below.
            work = inventoryGuardedTeleport(playerId, worldId, target, force, trigger);
        } catch (Throwable failure) {
            work = CompletableFuture.failedFuture(failure);
        }
        // The copy is what is returned, so cancelling or completing the caller's future cannot
        // pre-empt the stage that decrements the counter.
        return work.whenComplete((value, error) -> {
            synchronized (inventoryMutationLock) {
                inventoryTrackedTeleports--;
            }
        }).copy();
    }

    /**
     * Lets the profile adapter take over when it returns a stage. Otherwise the current position
     * is captured when the capacity policy keeps it, a full-world entry is prepared, and the
     * player is moved by the adapter method matching redirection, trigger, force and target. Every
     * intermediate future is recorded so cancelling the result cancels them, and the held entry is
     * closed once the result completes.
     */
    private CompletableFuture<WorldOperationResult> inventoryGuardedTeleport(
            UUID playerId,
            int worldId,
            ForcedTeleportTarget target,
            boolean force,
            String trigger) {
        CompletionStage<WorldOperationResult> queued =
                teleportAdapter.profileTeleport(playerId, worldId, target, force, trigger);
        if (queued != null) {
            return queued.toCompletableFuture();
        }
        // Read once through snapshot(), so a server-spawn safe location is refreshed before the
        // move.
        SafeLocation safe = snapshot().safeLocation();
        boolean preserve = fullEntries.preservesPosition(worldId,
                FullWorldPolicyConfiguration.Cause.TELEPORT);
        CompletableFuture<ForcedTeleportTarget> origin =
                preserve ? teleportAdapter.currentPosition(playerId).toCompletableFuture()
                        : CompletableFuture.completedFuture(null);
        CompletableFuture<WorldOperationResult> result = new CompletableFuture<>();
        CopyOnWriteArrayList<CompletableFuture<?>> stages = new CopyOnWriteArrayList<>();
        stages.add(origin);
        AtomicReference<FullWorldEntry> held = new AtomicReference<>();
        result.whenComplete((done, error) -> {
            if (result.isCancelled()) {
                stages.forEach(stage -> stage.cancel(false));
            }
            FullWorldEntry entry = held.getAndSet(null);
            if (entry != null) {
                entry.close();
            }
        });
        origin.thenCompose(position -> {
                    // The result may already be done, for instance cancelled, before the position
                    // arrives; later stages are abandoned then.
                    if (result.isDone()) {
                        return CompletableFuture.failedFuture(new CancellationException());
                    }
                    CompletableFuture<FullWorldEntry> preparation = prepareFullEntry(playerId, worldId,
                            FullWorldPolicyConfiguration.Cause.TELEPORT, trigger);
                    stages.add(preparation);
                    if (result.isDone()) {
                        preparation.cancel(false);
                    }
                    return preparation.thenCompose(entry -> {
                        held.set(entry);
                        if (result.isDone()) {
                            entry.close();
                            return CompletableFuture.failedFuture(new CancellationException());
                        }
                        // A denied entry is closed and its reaction, such as a safe-location move
                        // or the adapter's full reaction, becomes the result.
                        if (!entry.result().successful()) {
                            entry.close();
                            CompletableFuture<WorldOperationResult> reaction =
                                    finishFullReaction(playerId, entry);
                            stages.add(reaction);
                            if (result.isDone()) {
                                reaction.cancel(false);
                            }
                            return reaction;
                        }
                        int destination = entry.result().worldId();
                        FullWorldPolicyConfiguration.Rule arrival = entry.reaction();
                        // Only the redirected path uses these coordinates: COORDINATES gives the
                        // rule's target, NON_CHANGE_LOCATION the captured position, and
                        // DEFAULT_SPAWN or no rule gives null. Non-redirected moves ignore them.
                        ForcedTeleportTarget coordinates = arrival == null ? null : switch (arrival.location()) {
                            case DEFAULT_SPAWN -> null;
                            case COORDINATES -> arrival.coordinates();
                            case NON_CHANGE_LOCATION -> position;
                        };
                        CompletableFuture<WorldOperationResult> moving =
                                (entry.redirected()
                                        ? teleportAdapter.reactionTeleport(
                                        playerId, destination, safe, operationTimeout, coordinates)
                                        : "HWORLD_TP".equals(trigger)
                                        ? teleportAdapter.commandTeleport(
                                        playerId, destination, safe, operationTimeout, force, target)
                                        : !force ? teleportAdapter.teleport(playerId, destination, safe, operationTimeout)
                                        : target == null
                                        ? teleportAdapter.teleportForced(playerId, destination, safe, operationTimeout)
                                        : teleportAdapter.teleportForced(
                                        playerId, destination, target, safe, operationTimeout)).toCompletableFuture();
                        stages.add(moving);
                        if (result.isDone()) {
                            moving.cancel(false);
                        }
                        // After a successful move the redirect is reported and the completion
                        // commands are queued; the entry is closed however the move ends.
                        CompletableFuture<WorldOperationResult> movement = moving.thenApply(status -> {
                                    if (status.successful()) {
                                        if (entry.redirected()) {
                                            teleportAdapter.redirected(playerId, destination);
                                        }
                                        completeFullEntry(playerId, entry);
                                    }
                                    return status;
                                })
                                .whenComplete((ignored, failure) -> entry.close());
                        stages.add(movement);
                        if (result.isDone()) {
                            movement.cancel(false);
                        }
                        return movement;
                    });
                }).exceptionally(failure -> WorldOperationResult.rejected(
                        WorldOperationCode.FAILED, worldId, rootMessage(failure)))
                .thenCompose(status -> !status.successful() && !result.isCancelled()
                        ? teleportAdapter.rejectTeleport(playerId, status).toCompletableFuture()
                        : CompletableFuture.completedFuture(status))
                .whenComplete((status, error) -> {
                    if (error == null) {
                        result.complete(status);
                    } else {
                        result.completeExceptionally(error);
                    }
                });
        return result;
    }

    @Override
    public String runtimeDescription(int worldId) {
        return runtimeAdapter.describe(worldId);
    }

    /** Moves the player for a prepared entry; {@code origin} is used when the rule keeps the current location. */
    public CompletableFuture<WorldOperationResult> moveFullEntry(
            UUID player, FullWorldEntry entry,
            ForcedTeleportTarget origin) {
        if (!entry.result().successful()) {
            return finishFullReaction(player, entry);
        }
        FullWorldPolicyConfiguration.Rule rule = entry.reaction();
        ForcedTeleportTarget position = rule == null ? null : switch (rule.location()) {
            case DEFAULT_SPAWN -> null;
            case COORDINATES -> rule.coordinates();
            case NON_CHANGE_LOCATION -> Objects.requireNonNull(origin);
        };
        return (entry.redirected()
                ? teleportAdapter.reactionTeleport(player, entry.result().worldId(),
                snapshot().safeLocation(), operationTimeout, position)
                : position == null
                ? teleportAdapter.teleport(player, entry.result().worldId(), snapshot().safeLocation(), operationTimeout)
                : teleportAdapter.teleportAt(player, entry.result().worldId(), position,
                snapshot().safeLocation(), operationTimeout))
                .toCompletableFuture().thenApply(status -> {
                    if (status.successful()) {
                        if (entry.redirected()) {
                            teleportAdapter.redirected(player, entry.result().worldId());
                        }
                        completeFullEntry(player, entry);
                    }
                    return status;
                }).whenComplete((ignored, failure) -> entry.close());
    }

    /**
     * Closes the entry first, releasing what it held, then performs the reaction. SAFE_LOCATION
     * prepares a new entry into the safe-location world with trigger CAPACITY_SAFE_LOCATION and
     * teleports to its exact coordinates, closing that preparation afterwards; every other action
     * is left to the adapter's fullReaction.
     */
    public CompletableFuture<WorldOperationResult> finishFullReaction(UUID player, FullWorldEntry entry) {
        entry.close();
        if (entry.reaction() != null
                && entry.reaction().action() == FullWorldPolicyConfiguration.Action.SAFE_LOCATION) {
            SafeLocation safe = snapshot().safeLocation();
            return prepareEntry(player, safe.worldId(), "CAPACITY_SAFE_LOCATION")
                    .thenCompose(prepared -> {
                        if (!prepared.result().successful()) {
                            prepared.close();
                            return CompletableFuture.completedFuture(prepared.result());
                        }
                        try {
                            return teleportAdapter.reactionTeleport(player, safe.worldId(), safe,
                                    operationTimeout, new ForcedTeleportTarget(
                                            safe.x(), safe.y(), safe.z()))
                                    .toCompletableFuture()
                                    .thenApply(status -> {
                                        if (status.successful()) {
                                            completeFullEntry(player, entry);
                                        }
                                        return status;
                                    })
                                    .whenComplete((ignored, failure) -> prepared.close());
                        } catch (Throwable failure) {
                            prepared.close();
                            return CompletableFuture.failedFuture(failure);
                        }
                    });
        }
        return teleportAdapter.fullReaction(player, entry).toCompletableFuture();
    }

    /**
     * Queues the rule's post-entry commands after a successful move. Nothing is queued without a
     * rule or commands, for CANCEL or DISCONNECT actions, or when claimCommands returns false. A
     * failure to queue is only logged, so it never changes the movement result.
     */
    public void completeFullEntry(UUID player, FullWorldEntry entry) {
        FullWorldPolicyConfiguration.Rule rule = entry.completionRule();
        if (rule == null || rule.commands().isEmpty()
                || rule.action() == FullWorldPolicyConfiguration.Action.CANCEL
                || rule.action() == FullWorldPolicyConfiguration.Action.DISCONNECT
                || !entry.claimCommands()) {
            return;
        }
        try {
            teleportAdapter.postFullEntryCommands(player, entry);
        } catch (Throwable failure) {
            LOGGER.error("WORLD CAPACITY post commands could not be queued player={} route={}",
                    player, entry.route(), failure);
        }
    }

    /** Adopts managed worlds the server already loaded and schedules preloads when the configuration is ready. */
    public CompletableFuture<Void> runtimeStarted() {
        WorldLifecycleService service = lifecycle;
        ManagerSnapshot current = snapshot.get();
        if (service == null || current.catalog() == null || current.status() == ManagerStatus.STOPPED) {
            return CompletableFuture.completedFuture(null);
        }
        for (WorldCatalogEntry world : current.catalog().entries()) {
            if (!"managed".equals(world.management())) continue;
            Optional<WorldRuntimeHandle> handle = runtimeAdapter.loadedHandle(world.id());
            if (handle.isPresent()) {
                service.adopt(handle.get(), 0);
            }
        }
        return current.status() == ManagerStatus.READY
                ? schedulePreloads(current.catalog())
                : CompletableFuture.completedFuture(null);
    }

    /**
     * Forwarded only when the lifecycle service exists and the manager is not stopped; otherwise
     * the count is dropped.
     */
    public void runtimePlayers(int worldId, int players) {
        if (lifecycle != null && snapshot.get().status() != ManagerStatus.STOPPED) {
            lifecycle.setPlayerCount(worldId, players);
        }
    }

    @Override
    public WorldLifecycleSnapshot lifecycle(int worldId) {
        WorldLifecycleService service = lifecycle;
        return service == null
                ? new WorldLifecycleSnapshot(worldId, WorldLifecycleState.UNLOADED, 0, 0, 0, false,
                Messages.english("startup.world_manager_bootstrap.8c7fe0ba4f"))
                : service.snapshot(worldId);
    }

    @Override
    public void close() {
        playerDataRuntime.closeAsync().whenComplete((ignored, failure) -> {
            if (failure != null) {
                LOGGER.error("PLAYERDATA OWNER shutdown failed; native protection must remain retained", failure);
            }
        });
        var applications = templateApplications;
        if (applications != null) {
            applications.close();
        }
        providers.close();
        WorldLifecycleService service = lifecycle;
        if (service != null) {
            service.close();
        }
        ioExecutor.shutdown();
        scheduler.shutdown();
        synchronized (publicationLock) {
            ManagerSnapshot previous = snapshot.get();
            snapshot.set(new ManagerSnapshot(ManagerStatus.STOPPED, previous.activeSaveDirectory(),
                    previous.catalog(), previous.discovered(), previous.validation(), previous.safeLocation(),
                    Messages.english("startup.world_manager_bootstrap.4c906946c7")));
        }
    }

    public PlayerDataActivationGate.Snapshot playerDataActivation() {
        return playerDataActivation.snapshot();
    }

    public PlayerDataRuntimeOwner.Snapshot playerDataRuntime() {
        return playerDataRuntime.snapshot();
    }

    /**
     * Must be called before start; start records a save directory and after that this throws. The
     * constructor's lambdas read these fields when invoked, so the new factory and executor are
     * used from then on.
     */
    public void installPlayerData(PlayerDataRuntimeOwner.Factory<PlayerDataRuntimeOwner.Resources> factory,
            Executor game) {
        if (snapshot.get().activeSaveDirectory() != null) {
            throw new IllegalStateException("Install playerdata before bootstrap start");
        }
        profileFactory = Objects.requireNonNull(factory);
        profileGame = Objects.requireNonNull(game);
    }

    /**
     * Marks the platform READY while keeping the current safety facts, then lets the runtime owner
     * re-evaluate.
     */
    public void playerDataInstalled() {
        playerDataActivation.runtimeState(PlayerDataActivationGate.Readiness.READY,
                playerDataActivation.snapshot().safety());
        playerDataRuntime.configurationChanged();
    }

    /** Passes the allocated runtime's verified safety facts to the activation gate. */
    public void reportPlayerDataSafety(PlayerDataRuntimeOwner.Resources runtime, PlayerDataActivationGate.Safety safety) {
        playerDataRuntime.reportSafety(runtime, safety);
    }

    public InventoryGroupsConfiguration inventoryConfiguration() {
        return inventoryGroups.snapshot();
    }

    /**
     * Runs inside the runtime's entry check. Under the lock the edit is refused while another
     * edit, a tracked teleport or a profile admission is active, or when the status is not READY;
     * otherwise a barrier is installed that blocks entries, teleports and admissions. The
     * inventory service receives a guard, run before publication, that fails if the barrier, the
     * READY status or the target world has changed. The barrier is cleared and completed when the
     * work finishes.
     */
    public CompletableFuture<InventoryGroupMutationResult> changeInventoryGroup(
            InventoryGroupMutation mutation, String actor) {
        CompletableFuture<Void> barrier = new CompletableFuture<>();
        return runtimeAdapter.entryCheck(() -> {
            synchronized (inventoryMutationLock) {
                if (inventoryMutation != null || inventoryTrackedTeleports > 0
                        || playerDataRuntime.snapshot().admissions() > 0
                        || snapshot.get().status() != ManagerStatus.READY) {
                    return CompletableFuture.completedFuture(InventoryGroupMutationResult.failure(
                            "BUSY", "inventory.busy"));
                }
                inventoryMutation = barrier;
            }
            CompletableFuture<InventoryGroupMutationResult> work;
            try {
                runtimeAdapter.verifyInventoryMutation(mutation);
                work = inventoryGroups.mutate(mutation, () -> {
                    if (inventoryMutation != barrier
                            || snapshot.get().status() != ManagerStatus.READY
                            || (mutation.worldId() != null
                            && snapshot.get().catalog().find(mutation.worldId()).isEmpty())) {
                        throw new IllegalStateException(
                                "Inventory edit admission changed before publication");
                    }
                });
            } catch (Throwable busy) {
                LOGGER.info("INVENTORY GROUPS edit refused actor={} action={} reason={}",
                        actor, mutation.action(), rootMessage(busy));
                work = CompletableFuture.completedFuture(InventoryGroupMutationResult.failure(
                        "BUSY", "inventory.busy"));
            }
            return work.whenComplete((result, error) -> {
                synchronized (inventoryMutationLock) {
                    if (inventoryMutation == barrier) {
                        inventoryMutation = null;
                    }
                }
                // Completing the barrier wakes every waiter obtained from
                // inventoryMutationFinished.
                barrier.complete(null);
                if (error == null) {
                    LOGGER.info("INVENTORY GROUPS edit actor={} action={} result={} group={}",
                            actor, mutation.action(), result.code(), result.groupId());
                }
            });
        }).thenCompose(Function.identity()).toCompletableFuture().copy();
    }

    public boolean inventoryMutationInProgress() {
        return inventoryMutation != null;
    }

    /**
     * Returns a copy so a caller completing it cannot complete the real barrier.
     */
    public CompletableFuture<Void> inventoryMutationFinished() {
        CompletableFuture<Void> active = inventoryMutation;
        return active == null ? CompletableFuture.completedFuture(null) : active.copy();
    }

    /**
     * Re-reads the inventory configuration on the io thread for the ids in the current catalog.
     */
    public CompletableFuture<Void> reloadInventoryConfiguration() {
        return CompletableFuture.runAsync(() -> inventoryGroups.initialize(
                snapshot.get().catalog().entries().stream().map(WorldCatalogEntry::id).toList()), ioExecutor);
    }

    /**
     * The admission happens while holding the lock, so no inventory edit can install its barrier
     * between this check and the admission, and the edit's own check of admissions sees this one.
     */
    public <T> CompletableFuture<T> admitProfile(
            UUID player,
            Function<PlayerDataRuntimeOwner.Resources, ? extends CompletionStage<T>> work) {
        synchronized (inventoryMutationLock) {
            if (inventoryMutation != null) {
                return CompletableFuture.failedFuture(new IllegalStateException(
                        Messages.english("inventory.busy")));
            }
            return playerDataRuntime.admit(player, work);
        }
    }

    public CompletableFuture<Void> closePlayerData() {
        return playerDataRuntime.closeAsync();
    }

    /**
     * Reports the deepest cause's message, or its simple class name when it has none: a
     * CompletionException around a TimeoutException from orTimeout, which has no message, gives
     * "TimeoutException".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = rootCause(throwable);
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Follows getCause until it is null and returns the last throwable in the chain.
     */
    private static Throwable rootCause(Throwable failure) {
        while (failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }
}
