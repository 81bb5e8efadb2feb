/*
 * Keeps the table of world flag definitions, reads a world's flag values from the catalog, and
 * writes flag changes into the grouping configuration. The constructor adds eight built-in flags
 * under the reserved "hworld" provider, and other providers can add more through register. Reads
 * go through world and view, which pick the stored value, the default or, for pvp and difficulty,
 * a native fallback. Every write from set, reset and setValue goes through change. change runs on
 * the executor, validates the value, commits a new configuration while holding a lock on the
 * repository, and then notifies listeners. Until bind supplies a repository, every change is
 * rejected as BUSY.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagChange;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagDefinition;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagValue;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldRulesApi;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldRulesService implements WorldRulesApi {
    private static final Logger LOG = LoggerFactory.getLogger("HazamMultiworldMenager");
    /**
     * Keyed by flag id. It is a concurrent map, so register and reads from executor threads can
     * overlap without extra locking.
     */
    private final Map<String, WorldFlagDefinition> definitions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the notification loop in change iterates a stable snapshot while onChange
     * adds, or its handle removes, listeners from other threads.
     */
    private final List<Consumer<WorldFlagChange>> listeners = new CopyOnWriteArrayList<>();
    private final Executor executor;
    private final Supplier<WorldCatalog> catalog;
    private final Function<String, Boolean> nativePvp;
    private final Supplier<String> nativeDifficulty;
    /**
     * Called with a world id. A true result makes change reject with BUSY, both before taking the
     * repository lock and again inside it.
     */
    private final IntPredicate blocked;
    /**
     * Null until bind is called; volatile so that executor threads see the bound repository.
     */
    private volatile GroupingRepository repository;

    public WorldRulesService(Executor executor, Supplier<WorldCatalog> catalog,
                             Function<String, Boolean> nativePvp, IntPredicate blocked) {
        // Without a native difficulty source the supplier yields null, so an inherited difficulty
        // ends up with no effective value.
        this(executor, catalog, nativePvp, () -> null, blocked);
    }

    public WorldRulesService(Executor executor, Supplier<WorldCatalog> catalog,
                             Function<String, Boolean> nativePvp, Supplier<String> nativeDifficulty,
                             IntPredicate blocked) {
        this.executor = executor;
        this.catalog = catalog;
        this.nativePvp = nativePvp;
        this.nativeDifficulty = nativeDifficulty;
        this.blocked = blocked;
        // pvp and difficulty get a null default, so view falls back to the native pvp function and
        // the difficulty supplier for them.
        definitions.put("hworld:pvp", new WorldFlagDefinition("hworld:pvp", "hworld",
                Messages.english("worldrules.pvp_description"), null));
        definitions.put("hworld:allow-weather", new WorldFlagDefinition("hworld:allow-weather", "hworld",
                Messages.english("worldrules.weather_cycle_description"), true));
        definitions.put("hworld:hunger", new WorldFlagDefinition("hworld:hunger", "hworld",
                Messages.english("worldrules.hunger_description"), true));
        definitions.put("hworld:auto-heal", new WorldFlagDefinition("hworld:auto-heal", "hworld",
                Messages.english("worldrules.auto_heal_description"), true));
        definitions.put("hworld:bed-respawn", new WorldFlagDefinition("hworld:bed-respawn", "hworld",
                Messages.english("worldrules.bed_respawn_description"), true));
        definitions.put("hworld:anchor-respawn", new WorldFlagDefinition("hworld:anchor-respawn", "hworld",
                Messages.english("worldrules.anchor_respawn_description"), true));
        definitions.put("hworld:difficulty", new WorldFlagDefinition("hworld:difficulty", "hworld",
                Messages.english("worldrules.difficulty_description"), WorldFlagValues.DIFFICULTIES, null));
        definitions.put("hworld:player-limit", new WorldFlagDefinition("hworld:player-limit", "hworld",
                Messages.english("worldrules.player_limit_description"), -1, -1, Integer.MAX_VALUE));
    }

    public void bind(GroupingRepository repository) { this.repository = Objects.requireNonNull(repository); }

    @Override
    public List<WorldFlagDefinition> definitions() {
        // Sorted by id so callers get a stable order regardless of hash-map iteration.
        return definitions.values().stream().sorted(Comparator.comparing(WorldFlagDefinition::id)).toList();
    }

    @Override
    public void register(WorldFlagDefinition definition) {
        Objects.requireNonNull(definition);
        // Only the constructor adds hworld definitions; register refuses that provider for any id,
        // new or existing.
        if (definition.provider().equals("hworld")) {
            throw new IllegalArgumentException("The hworld flag namespace is reserved");
        }
        // putIfAbsent checks and inserts in one atomic step, so when two registrations of the same
        // id overlap, exactly one succeeds and the other throws.
        if (definitions.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalArgumentException("Flag is already registered: " + definition.id());
        }
        LOG.info("WORLD FLAG registered id={} provider={} type={}", definition.id(),
                definition.provider(), definition.valueType());
    }

    private WorldCatalogEntry world(int id) {
        WorldCatalog current = catalog.get();
        // A null catalog is an IllegalStateException with the not-ready message, distinct from the
        // IllegalArgumentException thrown for an unknown id.
        if (current == null) throw new IllegalStateException(Messages.english("worldrules.not_ready"));
        return current.find(id).orElseThrow(() -> new IllegalArgumentException(
                Messages.english("worldrules.world_not_found", id)));
    }

    @Override
    public List<WorldFlagValue> values(int id) {
        WorldCatalogEntry world = world(id);
        // Starts from every registered id and adds the ids of non-internal stored keys, so a
        // stored flag with no definition still appears, as unavailable. The TreeSet removes
        // duplicates and sorts.
        TreeSet<String> ids = new TreeSet<>(definitions.keySet());
        world.flags().keySet().stream()
                .filter(key -> !WorldFlagValues.internal(key))
                .forEach(key -> ids.add(WorldFlagValues.id(key)));
        return ids.stream().map(key -> view(world, key)).toList();
    }

    @Override
    public WorldFlagValue value(int id, String flag) { return view(world(id), WorldFlagValues.id(flag)); }

    private WorldFlagValue view(WorldCatalogEntry world, String id) {
        WorldFlagDefinition definition = definitions.get(id);
        Object stored = world.flags().get(WorldFlagValues.key(id));
        // A flag with no definition, or a stored value its definition does not accept, yields an
        // unavailable view with no effective value.
        if (definition != null && definition.accepts(stored)) {
            // An inherited stored value resolves to the definition's default; otherwise the stored
            // value is the effective one.
            Object effective = WorldFlagValues.inherited(stored) ? definition.defaultSetting() : stored;
            // A null effective value here means no default is configured, so the native pvp
            // setting for the world's dimension, or the native difficulty, is used instead.
            if (effective == null && id.equals("hworld:pvp")) effective = nativePvp.apply(world.dimensionKey());
            if (effective == null && id.equals("hworld:difficulty")) effective = nativeDifficulty.get();
            // The boolean slot is filled only when the effective value is a Boolean. The source is
            // "default" when the value is inherited and "override" otherwise.
            return new WorldFlagValue(id, definition.provider(), stored,
                    effective instanceof Boolean bool ? bool : null,
                    WorldFlagValues.inherited(stored) ? "default" : "override", true, effective);
        }
        return new WorldFlagValue(id, definition == null ? null : definition.provider(), stored,
                null, "unavailable", false);
    }

    @Override
    public CompletableFuture<WorldOperationResult> set(int id, String flag, boolean value, String actor) {
        return change(id, flag, value, actor);
    }

    @Override
    public CompletableFuture<WorldOperationResult> reset(int id, String flag, String actor) {
        // Reset writes the literal "default", which change checks through the definition's accepts
        // like any other value.
        return change(id, flag, "default", actor);
    }

    @Override
    public CompletableFuture<WorldOperationResult> setValue(int id, String flag, String value,
                                                            String actor) {
        String key = WorldFlagValues.id(flag);
        WorldFlagDefinition definition = key == null ? null : definitions.get(key);
        // For boolean flags, exact "true" and "false" become Boolean; any other text, such as
        // "yes", stays a String and is left to accepts in change.
        Object parsed = definition != null && definition.valueType().equals("boolean")
                ? "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : value
                : value;
        // Integer flags parse the text unless it is "default". Text that does not parse stays a
        // String and is left to accepts in change, which uses the invalid-integer message if it
        // rejects it.
        if (definition != null && definition.valueType().equals("integer") && !"default".equals(value)) {
            try { parsed = Integer.valueOf(value); } catch (NumberFormatException ignored) { }
        }
        return change(id, flag, parsed, actor);
    }

    private CompletableFuture<WorldOperationResult> change(int id, String flag, Object value,
                                                           String actor) {
        // Resolved on the caller's thread. A null key is rejected as UNSUPPORTED inside the task.
        String key = WorldFlagValues.id(flag);
        // Any Exception thrown inside the task becomes a FAILED result, so in those cases the
        // future still completes normally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                GroupingRepository repo = repository;
                // Busy when no repository is bound yet or when the world is blocked.
                if (repo == null || blocked.test(id)) {
                    return WorldOperationResult.rejected(WorldOperationCode.BUSY, id,
                            Messages.english("worldrules.not_ready"));
                }
                if (key == null || !definitions.containsKey(key)) {
                    return WorldOperationResult.rejected(WorldOperationCode.UNSUPPORTED, id,
                            Messages.english("worldrules.unavailable", key));
                }
                WorldFlagDefinition definition = definitions.get(key);
                // The rejection text names the built-in key if the flag is built in, and
                // "flag.<id>" otherwise. Integer flags show the allowed range; other flags list
                // their suggestions.
                if (value == null || !definition.accepts(value)) {
                    return WorldOperationResult.rejected(WorldOperationCode.FAILED, id,
                            definition.valueType().equals("integer")
                                    ? Messages.english("worldrules.invalid_integer",
                                    WorldFlagValues.builtin(WorldFlagValues.key(key))
                                            ? WorldFlagValues.key(key) : "flag." + key, value,
                                    definition.minimum(), definition.maximum())
                                    : Messages.english("worldrules.invalid_choice",
                                    WorldFlagValues.builtin(WorldFlagValues.key(key))
                                            ? WorldFlagValues.key(key) : "flag." + key, value,
                                    String.join(", ", definition.suggestions())));
                }
                String name;
                WorldFlagChange event;
                // Locking the repository makes the read-copy-commit steps run one at a time among
                // changes in this service, so two changes cannot copy the same configuration and
                // lose each other's write.
                synchronized (repo) {
                    // Checked again under the lock, because the world may have become blocked
                    // after the first check.
                    if (blocked.test(id)) return WorldOperationResult.rejected(WorldOperationCode.BUSY, id,
                            Messages.english("worldrules.not_ready"));
                    // before and after are read around the commit inside the lock, so no other
                    // change from this service lands between them.
                    WorldFlagValue before = value(id, key);
                    name = world(id).technicalName();
                    // The new flag value goes into this candidate configuration, which commit then
                    // applies.
                    WorldGroupsConfiguration candidate = repo.current().configuration().worldGroups()
                            .mutableCopy();
                    candidate.setFlag(id, WorldFlagValues.key(key), value);
                    repo.commit(candidate);
                    WorldFlagValue after = value(id, key);
                    event = new WorldFlagChange(id, world(id).dimensionKey(), key, before, after, actor);
                }
                // Logged outside the lock. clean replaces control characters in the actor so it
                // cannot split the log line.
                LOG.info("WORLD FLAG changed actor={} world_id={} dimension={} flag={} value={}",
                        clean(actor), id, event.dimensionKey(), key, value);
                // Listeners fire only when the stored value actually changed; setting a flag to
                // its current value still succeeds but sends no event.
                if (!Objects.equals(event.before().storedValue(), event.after().storedValue())) {
                    for (Consumer<WorldFlagChange> listener : listeners) {
                        // A listener that throws is logged and skipped, so the remaining listeners
                        // still run and the change still reports success.
                        try { listener.accept(event); }
                        catch (RuntimeException failure) {
                            LOG.warn("WORLD FLAG listener failed world_id={} flag={}", id, key, failure);
                        }
                    }
                }
                return WorldOperationResult.success(id,
                        Messages.english("worldrules.updated", name, key, value));
            } catch (Exception failure) {
                LOG.warn("WORLD FLAG rejected actor={} world_id={} flag={} reason={}", clean(actor), id,
                        clean(key), failure.getMessage());
                return WorldOperationResult.rejected(WorldOperationCode.FAILED, id,
                        Messages.english("worldrules.failed", failure.getMessage()));
            }
        }, executor);
    }

    /**
     * Null becomes "unknown", and each control character becomes a space; for example "bob\nx" is
     * logged as "bob x".
     */
    private static String clean(String text) { return text == null ? "unknown" : text.replaceAll("[\\p{Cntrl}]", " "); }

    @Override
    public AutoCloseable onChange(Consumer<WorldFlagChange> listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
        // The returned handle unregisters this listener. If the same listener was added twice,
        // each close removes one occurrence.
        return () -> listeners.remove(listener);
    }
}
