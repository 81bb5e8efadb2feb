/*
 * Applies templates to managed worlds in two phases. preview reads the world node, has the runtime
 * prepare the generation and builds a plan, then stores it per actor under a random token for 120
 * seconds. view and cancel read or drop that preview, and confirm takes it once and commits the
 * plan's after node into the world-groups document. The pending and preparing maps and the closed
 * flag are guarded by this object's monitor, and repository reads and commits by the repository's
 * monitor. Both phases check again that the world is available and that its node and group
 * memberships still equal the plan's before state, and fail as stale otherwise.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.application;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.generator.GeneratorTemplateService;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeAdapter;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class TemplateApplicationService {
    public record Preview(UUID token, Instant expires,
            TemplateApplicationPlan plan) {}
    /**
     * Snapshot taken under the repository lock in the first stage and carried into runtime
     * preparation and plan building.
     */
    private record Input(Map<String, Object> node, Set<String> groups,
            String name, TemplateApplicationSpec spec) {}

    private final GroupingRepository repository;
    private final GeneratorTemplateService templates;
    private final WorldRuntimeAdapter runtime;
    private final Executor executor;
    private final IntPredicate unavailable;
    private final Duration operationTimeout;
    private final Clock clock;
    /**
     * Holds at most one finished preview per actor, keyed by actor.
     */
    private final Map<String, Preview> pending = new HashMap<>();
    /**
     * Holds the token of each actor's in-flight preview; a newer preview call replaces it, so the
     * older call finds a different token and fails as stale.
     */
    private final Map<String, UUID> preparing = new HashMap<>();
    private boolean closed;

    public TemplateApplicationService(GroupingRepository repository,
            GeneratorTemplateService templates, WorldRuntimeAdapter runtime,
            Executor executor, IntPredicate unavailable,
            Duration operationTimeout) {
        this(repository, templates, runtime, executor, unavailable,
                operationTimeout, Clock.systemUTC());
    }
    /**
     * The clock sets and checks preview expiry.
     */
    public TemplateApplicationService(GroupingRepository repository,
            GeneratorTemplateService templates, WorldRuntimeAdapter runtime,
            Executor executor, IntPredicate unavailable,
            Duration operationTimeout, Clock clock) {
        this.repository = repository; this.templates = templates;
        this.runtime = runtime; this.executor = executor;
        this.unavailable = unavailable;
        this.operationTimeout = operationTimeout; this.clock = clock;
    }

    public CompletableFuture<Preview> preview(int world,
            String template, String actor) {
        UUID token;
        synchronized (this) {
            prune(); requireOpen();
            // The actor must be non-blank, at most 256 characters and free of ISO control
            // characters.
            if (actor == null || actor.isBlank() || actor.length() > 256
                    || actor.chars().anyMatch(Character::isISOControl))
                return CompletableFuture.failedFuture(
                        new IllegalArgumentException(
                                Messages.english("template_apply.invalid_actor")));
            // Caps pending plus preparing at 128 entries; an actor that already holds an entry may
            // always replace it, but a new actor is refused as busy once 128 entries exist.
            if (!pending.containsKey(actor)
                    && !preparing.containsKey(actor)
                    && pending.size() + preparing.size() >= 128)
                return CompletableFuture.failedFuture(
                        new IllegalStateException(
                                Messages.english("template_apply.busy")));
            token = UUID.randomUUID();
            // Starting a new preview drops the actor's earlier finished preview and takes over its
            // preparing slot.
            pending.remove(actor);
            preparing.put(actor, token);
        }
        // First stage, on the executor: check the world, load and parse the template, then
        // snapshot the node and memberships under the repository lock, accepting managed worlds
        // only.
        return CompletableFuture.supplyAsync(() -> {
            try {
                requireWorldAvailable(world);
                TemplateManagementApi.Document source = templates.applicationDocument(template);
                var spec = TemplateApplicationSpec.read(templates, source);
                Input input;
                synchronized (repository) {
                    var groups = repository.current().configuration().worldGroups();
                    WorldDefinition definition = groups.worlds().get(world);
                    if (definition == null || !"managed".equals(definition.management())) {
                        throw new IllegalArgumentException(Messages.english("template_apply.managed_only"));
                    }
                    input = new Input(TemplateApplicationPlan.copy(node(groups, world)),
                            memberships(groups, world), definition.technicalName(), spec);
                }
                return input;
            } catch (Exception failure) {
                throw new CompletionException(failure);
            }
        }, executor).thenCompose(input ->
                runtime.prepareTemplateApplication(world, input.spec())
                        .toCompletableFuture()
                        .orTimeout(operationTimeout.toMillis(), TimeUnit.MILLISECONDS)
                        .thenApplyAsync(prepared -> {
                            try {
                                var plan = TemplateApplicationPlan.build(world,
                                        input.name(), input.node(), input.groups(),
                                        input.spec(), prepared);
                                return templates.withApplicationDocument(
                                        input.spec().source(), () -> {
                                            // The repository lock is released before this monitor
                                            // is taken, so the two locks are never held together
                                            // here.
                                            synchronized (repository) { requireCurrent(plan); }
                                            synchronized (this) {
                                                prune(); requireOpen();
                                                // A missing or different token means close or a
                                                // newer preview for the same actor replaced this
                                                // one.
                                                if (!token.equals(preparing.get(actor)))
                                                    throw stale();
                                                var result = new Preview(token,
                                                        clock.instant().plusSeconds(120), plan);
                                                preparing.remove(actor);
                                                pending.put(actor, result);
                                                return result;
                                            }
                                        });
                            } catch (Exception failure) {
                                throw new CompletionException(failure);
                            }
                        }, executor)
        ).whenComplete((preview, failure) -> {
            // Removes the entry only if it still holds this call's token, so a newer preview's
            // slot survives; failures are logged with their root cause.
            synchronized (this) { preparing.remove(actor, token); }
            if (failure != null) LoggerFactory.getLogger("HazamMultiworldMenager")
                    .warn("TEMPLATE APPLY preview rejected world_id={} template={} actor={} reason={}",
                            world, template, actor, reason(failure));
        });
    }

    /**
     * Expired previews are pruned first, so a token older than 120 seconds is reported as stale
     * even if it matches.
     */
    public synchronized Preview view(String actor, UUID token) {
        prune(); requireOpen();
        var preview = pending.get(actor);
        if (preview == null || !preview.token().equals(token)) throw stale();
        return preview;
    }

    public synchronized void cancel(String actor, UUID token) {
        view(actor, token);
        pending.remove(actor);
    }

    @SuppressWarnings("unchecked")
    public CompletableFuture<WorldOperationResult> confirm(String actor, UUID token) {
        Preview preview;
        // The preview is removed before the write, so each token confirms at most once and a
        // failed confirm needs a new preview.
        synchronized (this) { preview = view(actor, token); pending.remove(actor); }
        return CompletableFuture.supplyAsync(() -> {
            try {
                var plan = preview.plan();
                return templates.withApplicationDocument(plan.spec().source(), () -> {
                    synchronized (repository) {
                        requireCurrent(plan);
                        // The staleness check still runs first; a plan with no changes then
                        // succeeds without writing.
                        if (plan.changes().isEmpty()) return WorldOperationResult.success(
                                plan.worldId(), Messages.english("template_apply.no_changes"));
                        var document = repository.current().configuration().worldGroups().documentCopy();
                        var worlds = (Map<Object, Object>) document.get("worlds");
                        // Document keys may be any Number type, so the entry is matched by int
                        // value; requireCurrent has already found it under the same lock.
                        var key = worlds.keySet().stream()
                                .filter(id -> id instanceof Number number && number.intValue() == plan.worldId())
                                .findFirst().orElseThrow();
                        // Replaces the whole world node with a fresh copy of the planned after
                        // state.
                        worlds.put(key, TemplateApplicationPlan.copy(plan.after()));
                        repository.commit(WorldGroupsConfiguration.from(document));
                        LoggerFactory.getLogger("HazamMultiworldMenager").info(
                                "TEMPLATE APPLY committed actor={} world_id={} template={} revision={} changes={} seed_preserved={} | worldgen deferred until next load; existing chunks unchanged",
                                actor, plan.worldId(), plan.spec().source().id(),
                                plan.spec().source().revision(), plan.changes().size(), plan.seed());
                        return WorldOperationResult.success(plan.worldId(),
                                Messages.english("template_apply.applied", plan.worldName(),
                                        plan.spec().source().id()));
                    }
                });
            } catch (Exception failure) {
                LoggerFactory.getLogger("HazamMultiworldMenager")
                        .warn("TEMPLATE APPLY rejected actor={} world_id={} reason={}",
                                actor, preview.plan().worldId(), reason(failure));
                throw new CompletionException(failure);
            }
        }, executor);
    }

    public synchronized void close() {
        closed = true; pending.clear(); preparing.clear();
    }

    /**
     * Synchronized, so the closed flag is read under the same monitor that close writes it under;
     * the monitor is reentrant for callers that already hold it.
     */
    private synchronized void requireOpen() {
        if (closed) throw new IllegalStateException(
                Messages.english("template_apply.unavailable"));
    }

    /**
     * The predicate returns true for worlds currently busy with another operation.
     */
    private void requireWorldAvailable(int world) {
        requireOpen();
        if (unavailable.test(world))
            throw new IllegalStateException(Messages.english("template_apply.busy"));
    }

    /**
     * Drops previews whose expiry is at or before now; callers hold this monitor.
     */
    private void prune() {
        pending.values().removeIf(preview ->
                !clock.instant().isBefore(preview.expires()));
    }

    /**
     * Fails as stale unless the live node and group memberships still equal what the plan was
     * built from.
     */
    private void requireCurrent(TemplateApplicationPlan plan)
            throws ConfigException {
        requireWorldAvailable(plan.worldId());
        var groups = repository.current().configuration().worldGroups();
        if (!node(groups, plan.worldId()).equals(plan.before())
                || !memberships(groups, plan.worldId()).equals(plan.groups()))
            throw stale();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(
            WorldGroupsConfiguration groups, int id) {
        // Finds the world entry by numeric key and reports a missing world as stale.
        Map<?, ?> worlds = (Map<?, ?>) groups.documentCopy().get("worlds");
        return worlds.entrySet().stream()
                .filter(entry -> entry.getKey() instanceof Number number
                        && number.intValue() == id)
                .map(Map.Entry::getValue)
                .map(Map.class::cast)
                .findFirst().orElseThrow(TemplateApplicationService::stale);
    }

    private static Set<String> memberships(
            WorldGroupsConfiguration groups, int id)
            throws ConfigException {
        return groups.groups().values().stream()
                .filter(group -> group.worlds().contains(id))
                .map(WorldGroupDefinition::id)
                .collect(Collectors
                        .toUnmodifiableSet());
    }

    private static IllegalStateException stale() {
        return new IllegalStateException(
                Messages.english("template_apply.stale"));
    }

    /**
     * Unwraps to the deepest cause and uses its message, or its simple class name when the message
     * is null.
     */
    private static String reason(Throwable failure) {
        while (failure.getCause() != null)
            failure = failure.getCause();
        return failure.getMessage() == null
                ? failure.getClass().getSimpleName()
                : failure.getMessage();
    }
}
