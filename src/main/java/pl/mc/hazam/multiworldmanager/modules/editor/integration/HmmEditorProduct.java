/*
 * Connects the multiworld manager's generator-template management to a web editor as one product
 * panel. execute checks the operation, the permission, the exact payload fields and manager
 * readiness, then finds or creates the state for the server, session and administrator, and hands
 * the work to operate. Each state holds a random editor id, the template leases it acquired, and a
 * bounded map of recent request ids with their fingerprints and result futures. A state runs one
 * operation at a time through its busy flag. Session events, close_session, prune and close end
 * states, and all but close_session do it through dispose.
 */
package pl.mc.hazam.multiworldmanager.modules.editor.integration;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.ManagerSnapshot;
import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.modules.generator.io.GeneratorTemplateCodec;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.webeditor.api.ApiVersion;
import pl.mc.hazam.webeditor.api.EditorContext;
import pl.mc.hazam.webeditor.api.EditorProduct;
import pl.mc.hazam.webeditor.api.EditorRequest;
import pl.mc.hazam.webeditor.api.EditorResult;
import pl.mc.hazam.webeditor.api.EditorSessionEvent;
import pl.mc.hazam.webeditor.api.OperationDescriptor;
import pl.mc.hazam.webeditor.api.PanelDescriptor;
import pl.mc.hazam.webeditor.api.ProductDescriptor;

/**
 * Stateful HWE adapter for the HMM template editor.
 *
 * <p>Requests are tracked per administrator session. The adapter keeps the session's template
 * leases across reads and edits. Unexpected failure causes are logged only by class name.</p>
 */
public final class HmmEditorProduct implements EditorProduct {
    public static final String ID = "hazam:hmm";
    public static final String PANEL = "templates";
    /**
     * The permission is checked before an operation starts, again inside live while it runs, and
     * once more when its result is delivered.
     */
    public static final String PERMISSION = "hworld.command.template.editor";

    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    private static final Gson JSON = new Gson();
    private static final ApiVersion REQUIRED_API = new ApiVersion(1, 3);
    /**
     * Each operation maps to the exact set of payload keys it must carry, and execute rejects any
     * payload whose key set differs in either direction. For example, a save without "json" fails,
     * and so does a list that carries any key at all. The key set also defines which operations
     * the descriptor advertises.
     */
    private static final Map<String, Set<String>> FIELDS = Map.of(
            "list", Set.of(), "read", Set.of("id"), "acquire", Set.of("id", "create"),
            "release", Set.of("id"), "save", Set.of("id", "revision", "json"),
            "delete", Set.of("id", "revision", "confirmed"), "validate", Set.of("json"),
            "heartbeat", Set.of(), "close_session", Set.of());

    private final ProductDescriptor descriptor;
    private final Supplier<WorldManagerApi> manager;
    private final Clock clock;
    /**
     * Guarded by synchronizing on the map itself. execute keeps it at 128 entries or fewer by
     * refusing new sessions at that size.
     */
    private final Map<SessionKey, SessionState> sessions = new HashMap<>();
    /**
     * Volatile so that completion callbacks and live can read it without holding the sessions
     * lock.
     */
    private volatile boolean closed;

    public HmmEditorProduct(String version) {
        // The supplier asks for the current manager on every call, so a replaced manager is
        // noticed. It yields null when none is registered.
        this(version, () -> WorldManagers.current().orElse(null), Clock.systemUTC());
    }

    public HmmEditorProduct(String version, Supplier<WorldManagerApi> manager, Clock clock) {
        this.manager = Objects.requireNonNull(manager);
        this.clock = Objects.requireNonNull(clock);
        // Operations are sorted by id. "list" and "read" are READ kinds, every other operation is
        // WRITE, and all of them require PERMISSION.
        List<OperationDescriptor> operations = FIELDS.keySet().stream().sorted().map(operation ->
                new OperationDescriptor(operation, "hwe.hmm.operation." + operation,
                        Set.of("list", "read").contains(operation) ? OperationDescriptor.Kind.READ
                                : OperationDescriptor.Kind.WRITE, PERMISSION)).toList();
        descriptor = new ProductDescriptor(ID, "hwe.hmm.title", version, REQUIRED_API,
                List.of(new PanelDescriptor(PANEL, "hwe.hmm.templates.title",
                        "hwe.hmm.templates.description", PERMISSION, operations)));
    }

    @Override
    public ProductDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public Map<String, String> messageCatalog() {
        return Messages.catalog("hwe.hmm.");
    }

    /**
     * Events for an unknown session succeed with an empty payload. CLOSED removes the state and
     * disposes it. SUSPENDED sets frozen, which makes execute reject new requests and makes live
     * fail for running ones, and RESUMED clears it. HEARTBEAT renews through management and
     * returns the current locks. Every other event type only refreshes the idle timer.
     */
    @Override
    public CompletionStage<EditorResult> onSessionEvent(EditorSessionEvent event) {
        final SessionState state;
        synchronized (sessions) {
            SessionKey key = new SessionKey(event.serverId(), event.sessionId(), event.administratorId());
            // The removal happens under the sessions lock, so only one caller can obtain a CLOSED
            // state and dispose it.
            state = event.type() == EditorSessionEvent.Type.CLOSED ? sessions.remove(key)
                    : sessions.get(key);
        }
        if (state == null) return completed(ok(Map.of()));
        if (event.type() == EditorSessionEvent.Type.CLOSED) {
            dispose(state);
            return completed(ok(Map.of()));
        }
        synchronized (state) {
            if (state.ended || closed) return completed(error(EditorResult.Status.CANCELLED, "inactive"));
            state.touched = clock.instant();
            if (event.type() == EditorSessionEvent.Type.SUSPENDED) state.frozen = true;
            if (event.type() == EditorSessionEvent.Type.RESUMED) state.frozen = false;
        }
        // A heartbeat does not take the busy flag, so it can run alongside an operation of the
        // same session.
        return event.type() == EditorSessionEvent.Type.HEARTBEAT
                ? state.management.heartbeat(state.editor).thenCompose(ignored -> state.management.locks())
                .thenApply(locks -> ok(Map.of("locks", locks)))
                : completed(ok(Map.of()));
    }

    /**
     * All three ids must match. The same session id with a different administrator gets a separate
     * state.
     */
    private record SessionKey(UUID server, UUID session, UUID administrator) {}

    /**
     * fingerprint is the hash from fingerprint(request). result is the one future handed to the
     * first request and to every identical retry.
     */
    private record Pending(String fingerprint, CompletableFuture<EditorResult> result) {}

    /**
     * Fields other than the volatile flags are read and written under this object's monitor. busy
     * stays true from the moment execute reserves the state until the operation's completion
     * callback runs.
     */
    private static final class SessionState {
        final WorldManagerApi api;
        final TemplateManagementApi management;
        /**
         * Identifies this state to management in acquire, heartbeat and closeEditor, so closing
         * the editor affects only this session's holdings.
         */
        final UUID editor = UUID.randomUUID();
        /**
         * Maps a template id to the lease held for it. The acquire case allows at most 16 distinct
         * ids, and re-acquiring an id already held does not count against that limit.
         */
        final Map<String, TemplateManagementApi.Lease> leases = new HashMap<>();
        /**
         * Kept in insertion order so that, once 32 entries exist, execute can evict the oldest
         * request id first.
         */
        final Map<UUID, Pending> requests = new LinkedHashMap<>();
        Instant touched;
        boolean busy;
        volatile boolean ended;
        volatile boolean frozen;

        SessionState(WorldManagerApi api, Instant now) {
            this.api = api;
            management = api.generatorTemplateManagement();
            touched = now;
        }
    }

    /**
     * Carries a finished result for a refusal. It is thrown either directly or inside futures,
     * where it arrives wrapped in CompletionException; failure unwraps it through root and returns
     * its result unchanged.
     */
    private static final class Rejected extends RuntimeException {
        final EditorResult result;
        Rejected(EditorResult result) { this.result = result; }
    }

    @Override
    public CompletionStage<EditorResult> execute(EditorRequest request, EditorContext context) {
        Objects.requireNonNull(request);
        Objects.requireNonNull(context);
        // Unknown operations are rejected before the permission check, and both are decided before
        // the payload is parsed.
        if (!ID.equals(request.productId()) || !PANEL.equals(request.panelId())
                || !FIELDS.containsKey(request.operationId())) {
            return completed(error(EditorResult.Status.NOT_FOUND, "operation_unknown"));
        }
        if (!authorized(context)) return completed(error(EditorResult.Status.FORBIDDEN, "forbidden"));
        try {
            final JsonObject payload;
            try {
                payload = GeneratorTemplateCodec.parseObject(request.payloadJson(), 131_072);
            } catch (IllegalArgumentException invalid) {
                throw invalid("payload", "invalid_json");
            }
            // The field set is checked before the manager lookup, so a malformed request gets a
            // validation error even while the manager is unavailable.
            if (!payload.keySet().equals(FIELDS.get(request.operationId())))
                throw invalid("payload", "invalid_fields");
            WorldManagerApi api = manager.get();
            if (api == null || api.snapshot().status() != ManagerStatus.READY)
                return completed(error(EditorResult.Status.UNAVAILABLE, "unavailable"));
            // The name is later passed to acquire as the holder name and shown in the dashboard.
            // It must be at most 128 characters with no control characters.
            if (context.administratorName().length() > 128
                    || context.administratorName().chars().anyMatch(Character::isISOControl))
                throw invalid("administrator", "invalid_input");
            SessionKey key = new SessionKey(context.serverId(), context.sessionId(), context.administratorId());
            final SessionState state;
            synchronized (sessions) {
                // Pruning first keeps expired or ended sessions from counting toward the
                // 128-session limit.
                prune();
                if (closed) return completed(error(EditorResult.Status.UNAVAILABLE, "unavailable"));
                SessionState session = sessions.get(key);
                // Compared by identity: if the manager instance was replaced, the old state is
                // disposed, because its management object and leases belong to the old instance.
                if (session != null && session.api != api) {
                    sessions.remove(key);
                    dispose(session);
                    session = null;
                }
                if (session == null) {
                    if (sessions.size() >= 128)
                        return completed(error(EditorResult.Status.UNAVAILABLE, "busy"));
                    session = new SessionState(api, clock.instant());
                    sessions.put(key, session);
                }
                state = session;
            }
            final CompletableFuture<EditorResult> response;
            synchronized (state) {
                if (state.ended || state.frozen)
                    return completed(error(EditorResult.Status.CANCELLED, "inactive"));
                String fingerprint = fingerprint(request);
                // The duplicate check runs before the busy check. A retry of an in-flight request
                // therefore receives the same future instead of "busy", while a reused request id
                // with a different fingerprint gets CONFLICT.
                Pending previous = state.requests.get(request.requestId());
                if (previous != null)
                    return previous.fingerprint().equals(fingerprint)
                            ? previous.result()
                            : completed(error(EditorResult.Status.CONFLICT, "request_conflict"));
                if (state.busy) return completed(error(EditorResult.Status.UNAVAILABLE, "busy"));
                if (state.requests.size() >= 32)
                    state.requests.remove(state.requests.keySet().iterator().next());
                response = new CompletableFuture<>();
                state.requests.put(request.requestId(), new Pending(fingerprint, response));
                state.busy = true;
                state.touched = clock.instant();
            }
            CompletionStage<EditorResult> work;
            // Exceptions thrown synchronously by operate become a failed future, so they pass
            // through the same completion path that clears busy.
            try {
                work = operate(request.operationId(), payload, state, context);
            } catch (RuntimeException failure) {
                work = CompletableFuture.failedFuture(failure);
            }
            // When the work finishes, permission, closed, manager identity and ended are checked
            // again, and any change replaces the result with CANCELLED. close_session is exempt
            // from the ended check because it sets that flag itself. If dispose has already
            // completed the response, the later complete call changes nothing.
            work.whenComplete((result, thrown) -> {
                final EditorResult output;
                if (!authorized(context) || closed || manager.get() != state.api
                        || state.ended && !request.operationId().equals("close_session")) {
                    output = error(EditorResult.Status.CANCELLED, "inactive");
                } else if (thrown != null) {
                    output = failure(request, thrown);
                } else {
                    output = result;
                }
                synchronized (state) {
                    state.busy = false;
                    state.touched = clock.instant();
                }
                response.complete(output);
            });
            return response;
        } catch (Rejected rejected) {
            return completed(rejected.result);
        } catch (RuntimeException failure) {
            return completed(failure(request, failure));
        }
    }

    private CompletionStage<EditorResult> operate(
            String operation, JsonObject payload, SessionState state, EditorContext context) {
        // This first liveness check throws, and execute turns the throw into a failed future that
        // clears busy.
        if (!live(state, context)) throw new Rejected(error(EditorResult.Status.CANCELLED, "inactive"));
        // The id is parsed and format-checked only when the payload carries one; for list,
        // validate, heartbeat and close_session it is the empty string.
        final String id = payload.has("id") ? id(payload) : "";
        return switch (operation) {
            // The registry snapshot and the locks are fetched together. The whole list fails as
            // UNAVAILABLE unless the registry map's "available" entry is Boolean TRUE.
            case "list" -> state.api.generatorTemplateRegistrySnapshot().thenCombine(
                    state.management.locks(), (registries, locks) -> {
                        if (!Boolean.TRUE.equals(registries.get("available")))
                            return error(EditorResult.Status.UNAVAILABLE, "unavailable");
                        List<Map<String, String>> summaries = state.api.generatorTemplates().stream()
                                .map(template -> Map.of("id", template.id(), "name", template.name(),
                                        "dimensionType", template.dimensionType(),
                                        "generator", template.generator())).toList();
                        return ok(Map.of("templates", summaries, "locks", locks,
                                "schema", state.api.generatorTemplateSchema(),
                                "registries", registries,
                                "dashboard", dashboard(state.api, context)));
                    });
            case "read" -> {
                // The existence check throws Rejected synchronously, so no read is attempted for
                // an unknown id.
                requireExisting(state, id);
                yield state.management.read(id).thenApply(document -> ok(Map.of("document", document)));
            }
            case "acquire" -> {
                // With create, the id must not exist yet; without it, the id must exist.
                boolean create = bool(payload, "create");
                if (create && exists(state, id))
                    throw new Rejected(error(EditorResult.Status.CONFLICT, "already_exists"));
                if (!create) requireExisting(state, id);
                synchronized (state) {
                    if (!state.leases.containsKey(id) && state.leases.size() >= 16)
                        throw new Rejected(error(EditorResult.Status.UNAVAILABLE, "busy"));
                }
                yield state.management
                        .acquire(id, state.editor, context.administratorName(), create)
                        .thenCompose(acquired -> {
                            synchronized (state) {
                                // If the session stopped being live while the lease was being
                                // acquired, the lease is released right away and the result is
                                // CANCELLED, so no lease stays recorded for a dead session.
                                if (!live(state, context))
                                    return state.management.release(acquired).thenApply(ignored ->
                                            error(EditorResult.Status.CANCELLED, "inactive"));
                                state.leases.put(id, acquired);
                            }
                            // A newly created template starts as a document with empty text and an
                            // empty revision. That empty revision is what checkRevision requires
                            // when saving an id that does not exist yet.
                            CompletableFuture<TemplateManagementApi.Document> documentFuture =
                                    create
                                            ? CompletableFuture.completedFuture(
                                            new TemplateManagementApi.Document(id, "", ""))
                                            : state.management.read(id);
                            // If the read fails, the lease is dropped from the map only if it is
                            // still this same lease, then released, and the original failure is
                            // passed on. handle yields a nested future, which thenCompose with
                            // identity flattens.
                            return documentFuture.handle((document, failure) -> {
                                if (failure == null)
                                    return CompletableFuture.completedFuture(
                                            ok(Map.of("document", document)));
                                synchronized (state) {
                                    state.leases.remove(id, acquired);
                                }
                                return state.management.release(acquired)
                                        .thenCompose(ignored -> CompletableFuture.<EditorResult>failedFuture(failure));
                            }).thenCompose(java.util.function.Function.identity());
                        });
            }
            case "release" -> {
                TemplateManagementApi.Lease lease;
                // Releasing an id with no lease still succeeds, so repeated releases do nothing
                // harmful.
                synchronized (state) { lease = state.leases.remove(id); }
                CompletableFuture<Void> release = lease == null
                        ? CompletableFuture.completedFuture(null)
                        : state.management.release(lease);
                yield release.thenApply(ignored -> ok(Map.of("id", id)));
            }
            case "save" -> {
                // The lease must already be held by this session, otherwise the result is CONFLICT
                // "lease_required".
                TemplateManagementApi.Lease lease = lease(state, id);
                String revision = revision(payload);
                String document = document(payload);
                try {
                    // The validated document's id must equal the payload id. The id_mismatch
                    // Rejected is not an IllegalArgumentException, so the catch below does not
                    // rewrite it as invalid_template.
                    if (!state.api.validateGeneratorTemplateDocument(document).id().equals(id))
                        throw invalid("json", "id_mismatch");
                } catch (IllegalArgumentException invalid) {
                    throw invalid("json", "invalid_template");
                }
                // The revision is compared first. The liveness supplier is passed to management so
                // that management can check whether the session is still live.
                yield checkRevision(state, id, revision)
                        .thenCompose(ignored -> state.management.save(
                                lease, revision, document, () -> live(state, context)))
                        .thenApply(saved -> {
                            LOG.info("HWE HMM template saved: administrator={}, template={}",
                                    context.administratorId(), id);
                            return ok(Map.of("document", saved));
                        });
            }
            // Checks run in this order: held lease, revision format, confirmation flag set to
            // true, existence, and then the current revision. On success the lease is dropped only
            // if it is still the same lease.
            case "delete" -> {
                TemplateManagementApi.Lease lease = lease(state, id);
                String revision = revision(payload);
                if (!bool(payload, "confirmed"))
                    throw invalid("confirmed", "confirmation_required");
                requireExisting(state, id);
                yield checkRevision(state, id, revision)
                        .thenCompose(ignored -> state.management.delete(
                                lease, revision, true, () -> live(state, context)))
                        .thenApply(ignored -> {
                            synchronized (state) { state.leases.remove(id, lease); }
                            LOG.info("HWE HMM template deleted: administrator={}, template={}",
                                    context.administratorId(), id);
                            return ok(Map.of("id", id));
                        });
            }
            case "validate" -> {
                String document = document(payload);
                // Static validation failures are reported immediately. A runtime validation
                // failure with an IllegalArgumentException is mapped by failure to the same
                // invalid_template field error.
                try { state.api.validateGeneratorTemplateDocument(document); }
                catch (IllegalArgumentException invalid) { throw invalid("json", "invalid_template"); }
                yield state.api.validateGeneratorTemplateRuntime(document)
                        .thenApply(ignored -> ok(Map.of()));
            }
            case "heartbeat" -> state.management.heartbeat(state.editor)
                    .thenCompose(ignored -> state.management.locks())
                    .thenApply(locks -> ok(Map.of("locks", locks)));
            case "close_session" -> {
                // close_session ends the state itself rather than calling dispose, and removes it
                // from the map by identity, whatever key it is stored under.
                synchronized (state) { state.ended = true; }
                synchronized (sessions) { sessions.values().removeIf(value -> value == state); }
                yield state.management.closeEditor(state.editor).thenApply(ignored -> ok(Map.of()));
            }
            default -> throw new Rejected(error(EditorResult.Status.NOT_FOUND, "operation_unknown"));
        };
    }

    /**
     * A linear scan of the manager's current template list; it is called again at each check, so
     * it reflects templates added or removed meanwhile.
     */
    private static boolean exists(SessionState state, String id) {
        return state.api.generatorTemplates().stream()
                .anyMatch(template -> template.id().equals(id));
    }

    private static void requireExisting(SessionState state, String id) {
        if (!exists(state, id))
            throw new Rejected(error(EditorResult.Status.NOT_FOUND, "not_found"));
    }

    private static TemplateManagementApi.Lease lease(SessionState state, String id) {
        synchronized (state) {
            TemplateManagementApi.Lease lease = state.leases.get(id);
            if (lease == null)
                throw new Rejected(error(EditorResult.Status.CONFLICT, "lease_required"));
            return lease;
        }
    }

    /**
     * For a template that does not exist, the revision must be empty, as in the create flow.
     * Otherwise it must equal the current document's revision. A mismatch found after the read is
     * thrown inside thenApply and reaches failure wrapped in CompletionException.
     */
    private static CompletableFuture<Void> checkRevision(
            SessionState state, String id, String revision) {
        if (!exists(state, id)) {
            if (!revision.isEmpty())
                throw new Rejected(error(EditorResult.Status.CONFLICT, "revision_conflict"));
            return CompletableFuture.completedFuture(null);
        }
        return state.management.read(id).thenApply(document -> {
            if (!revision.equals(document.revision()))
                throw new Rejected(error(EditorResult.Status.CONFLICT, "revision_conflict"));
            return null;
        });
    }

    /**
     * A state is live only when the product is open, the state is neither ended nor frozen, the
     * supplier still returns the same manager instance, and the permission check passes.
     */
    private boolean live(SessionState state, EditorContext context) {
        return !closed && !state.ended && !state.frozen
                && manager.get() == state.api && authorized(context);
    }

    private Map<String, Object> dashboard(WorldManagerApi api, EditorContext context) {
        ManagerSnapshot snapshot = api.snapshot();
        WorldCatalog catalog = snapshot.catalog();
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // The root entry is the file name of the active save directory, or "Server" when there is
        // none.
        result.put("root", snapshot.activeSaveDirectory() == null
                ? "Server"
                : snapshot.activeSaveDirectory().getFileName().toString());
        result.put("administrator", context.administratorName());
        result.put("version", descriptor.version());
        // Build metadata is read from the classpath on every list call. A missing resource leaves
        // the properties empty, so "development" is used.
        Properties build = new Properties();
        try (InputStream input = HmmEditorProduct.class.getResourceAsStream("/hworld-build.properties")) {
            if (input != null) build.load(input);
        } catch (IOException ignored) {
            // Unreadable build metadata falls back to the default build name below.
        }
        result.put("build", build.getProperty("build", "development"));
        result.put("server_time", clock.instant().toString());
        result.put("extensions", List.of());
        result.put("world_count", catalog == null ? 0 : catalog.size());
        // Null dimension types and generators become empty strings, since Map.of rejects null
        // values. A world counts as main when its dimension key is "minecraft:overworld".
        result.put("worlds", catalog == null ? List.of()
                : catalog.entries().stream().map(world -> Map.of(
                "id", world.id(), "name", world.technicalName(), "alias", world.displayName(),
                "dimension_type", Objects.toString(world.dimensionType(), ""),
                "generator", Objects.toString(world.worldgen().generator(), ""),
                "main", world.dimensionKey().equals("minecraft:overworld"))).toList());
        result.put("groups", api.grouping() == null ? List.of()
                : api.grouping().groups().stream().map(group -> {
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("key", group.key());
            data.put("name", group.displayName());
            data.put("primary", group.primaryWorldId());
            data.put("worlds", group.worldIds());
            // A group is main when any of its world ids resolves in the catalog to an
            // overworld-keyed world. Ids missing from the catalog count as not main.
            data.put("main", group.worldIds().stream().anyMatch(id ->
                    catalog != null && catalog.find(id)
                            .map(world -> world.dimensionKey().equals("minecraft:overworld"))
                            .orElse(false)));
            return data;
        }).toList());
        return result;
    }

    /**
     * Any exception, linkage error or assertion error thrown by the permission check counts as a
     * denial.
     */
    private static boolean authorized(EditorContext context) {
        try { return context.hasPermission(PERMISSION); }
        catch (RuntimeException | LinkageError | AssertionError failure) { return false; }
    }

    /**
     * Called while the sessions lock is held. A state is removed when it is not busy and is either
     * ended or idle for at least four minutes. For example, with touched at time T, at exactly T
     * plus four minutes isBefore is false, so the state is removed.
     */
    private void prune() {
        Iterator<SessionState> iterator = sessions.values().iterator();
        while (iterator.hasNext()) {
            SessionState state = iterator.next();
            synchronized (state) {
                if (!state.busy && (!clock.instant().isBefore(
                        state.touched.plus(Duration.ofMinutes(4))) || state.ended)) {
                    iterator.remove();
                    dispose(state);
                }
            }
        }
    }

    /**
     * Only the first call has any effect. Disposal runs after the sessions lock is released.
     */
    @Override
    public void close() {
        List<SessionState> removed;
        synchronized (sessions) {
            if (closed) return;
            closed = true;
            removed = List.copyOf(sessions.values());
            sessions.clear();
        }
        removed.forEach(HmmEditorProduct::dispose);
    }

    /**
     * Marks the state ended, forgets its leases locally and completes every stored result with
     * CANCELLED; futures that have already finished keep their value. closeEditor is then asked to
     * clean up for this editor id, and failures are logged only by exception class name.
     */
    private static void dispose(SessionState state) {
        List<CompletableFuture<EditorResult>> pending;
        synchronized (state) {
            state.ended = true;
            state.leases.clear();
            pending = state.requests.values().stream().map(Pending::result).toList();
            state.requests.clear();
        }
        pending.forEach(result -> result.complete(error(EditorResult.Status.CANCELLED, "inactive")));
        try {
            state.management.closeEditor(state.editor).exceptionally(failure -> {
                LOG.warn("HWE HMM template lease cleanup failed: {}",
                        root(failure).getClass().getSimpleName());
                return null;
            });
        } catch (RuntimeException failure) {
            LOG.warn("HWE HMM template lease cleanup could not be scheduled: {}",
                    failure.getClass().getSimpleName());
        }
    }

    /**
     * Only a JSON string is accepted. Numbers, booleans, null and nested values are rejected as
     * invalid_input.
     */
    private static String text(JsonObject payload, String field) {
        JsonElement value = payload.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())
            return value.getAsString();
        throw invalid(field, "invalid_input");
    }

    /**
     * Only a JSON boolean is accepted. The string "true" is rejected.
     */
    private static boolean bool(JsonObject payload, String field) {
        JsonElement value = payload.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
            return value.getAsBoolean();
        throw invalid(field, "invalid_input");
    }

    /**
     * An id is 1 to 64 characters and starts with a lowercase letter or digit; for example
     * "world_2.v1" passes and "_x" or "A" fails.
     */
    private static String id(JsonObject payload) {
        String id = text(payload, "id");
        if (!id.matches("[a-z0-9][a-z0-9_.-]{0,63}")) throw invalid("id", "invalid_input");
        return id;
    }

    /**
     * The revision is either empty or exactly 64 lowercase hexadecimal characters.
     */
    private static String revision(JsonObject payload) {
        String value = text(payload, "revision");
        if (!value.isEmpty() && !value.matches("[a-f0-9]{64}"))
            throw invalid("revision", "invalid_input");
        return value;
    }

    /**
     * Both limits apply. For example, 40000 two-byte characters pass the 65536-character check but
     * fail as 80000 UTF-8 bytes.
     */
    private static String document(JsonObject payload) {
        String value = text(payload, "json");
        if (value.isBlank() || value.length() > 65_536
                || value.getBytes(StandardCharsets.UTF_8).length > 65_536)
            throw invalid("json", "invalid_template");
        return value;
    }

    /**
     * Builds a VALIDATION_FAILED result with an empty payload and one field error. Both the
     * message and the field error use the "hwe.hmm." key prefix.
     */
    private static Rejected invalid(String field, String key) {
        return new Rejected(new EditorResult(EditorResult.Status.VALIDATION_FAILED,
                "hwe.hmm." + key, Map.of(), "{}",
                List.of(new EditorResult.FieldError(field, "hwe.hmm." + key, Map.of()))));
    }

    private static EditorResult ok(Object payload) {
        return EditorResult.ok(JSON.toJson(payload));
    }

    private static EditorResult error(EditorResult.Status status, String key) {
        return EditorResult.error(status, "hwe.hmm." + key);
    }

    private static CompletableFuture<EditorResult> completed(EditorResult result) {
        return CompletableFuture.completedFuture(result);
    }

    /**
     * Rejected results pass through without logging. Other causes are logged by class name, and an
     * IllegalArgumentException is mapped by operation: CONFLICT "locked" for acquire,
     * invalid_template for validate, and operation_failed for everything else.
     */
    private static EditorResult failure(EditorRequest request, Throwable failure) {
        Throwable cause = root(failure);
        if (cause instanceof Rejected rejected) return rejected.result;
        LOG.warn("HWE HMM operation failed: request={}, operation={}, cause={}",
                request.requestId(), request.operationId(), cause.getClass().getSimpleName());
        if (request.operationId().equals("acquire") && cause instanceof IllegalArgumentException)
            return error(EditorResult.Status.CONFLICT, "locked");
        if (request.operationId().equals("validate") && cause instanceof IllegalArgumentException)
            return invalid("json", "invalid_template").result;
        return error(EditorResult.Status.FAILED, "operation_failed");
    }

    /**
     * Only CompletionException and ExecutionException wrappers are unwrapped, stopping at the
     * first wrapper without a cause.
     */
    private static Throwable root(Throwable failure) {
        while ((failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }

    /**
     * Hashes the operation id, a newline and the raw payload text. Two payloads that differ only
     * in whitespace therefore have different fingerprints, and the retry is answered with
     * request_conflict.
     */
    private static String fingerprint(EditorRequest request) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((request.operationId() + '\n' + request.payloadJson())
                            .getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
