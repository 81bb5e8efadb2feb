/*
 * Holds the current inventory group configuration and the last world id set, loading the
 * configuration through the store and applying planned edits to it. Every change to that state
 * runs under the instance monitor. Catalogue reconciliation and edits are queued on the io
 * executor, while initialize runs on the caller thread. After each load, failed load or commit,
 * the optional activation gate is told the result and runtimeChanged runs. A null current marks
 * unavailable metadata, with error holding the reason.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.inventory;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.InventoryGroupsConfigurationStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.activation.PlayerDataActivationGate;

/**
 * Keeps inventory group metadata in sync with the world catalogue. Unreadable
 * metadata is reported as unavailable and the existing file is left as it is.
 */
public final class InventoryGroupService {
    private final InventoryGroupsConfigurationStore files;
    private final Executor io;
    private final Consumer<String> log;
    private final Consumer<String> warning;
    private final PlayerDataActivationGate activation;
    private final Runnable runtimeChanged;

    /**
     * Volatile so snapshot can read it without the lock; it is null while metadata is unavailable.
     */
    private volatile InventoryGroupsConfiguration current;
    /**
     * The reason snapshot reports when current is null. It is cleared after a good load or commit.
     */
    private volatile String error = "Inventory group metadata has not been initialized";
    /**
     * The world ids last passed to refresh, whether or not that load succeeded. Edits check world
     * ids against this set.
     */
    private volatile Set<Integer> knownIds = Set.of();

    public InventoryGroupService(Path configurationDirectory,
                                 Executor io,
                                 Consumer<String> log,
                                 Consumer<String> warning) {
        // Uses no activation gate and a no-op change callback.
        this(configurationDirectory, io, log, warning, null);
    }

    public InventoryGroupService(Path configurationDirectory,
                                 Executor io,
                                 Consumer<String> log,
                                 Consumer<String> warning,
                                 PlayerDataActivationGate activation) {
        this(configurationDirectory, io, log, warning, activation, () -> {
        });
    }

    public InventoryGroupService(Path configurationDirectory,
                                 Executor io,
                                 Consumer<String> log,
                                 Consumer<String> warning,
                                 PlayerDataActivationGate activation,
                                 Runnable runtimeChanged) {
        this.files = new InventoryGroupsConfigurationStore(configurationDirectory);
        this.io = io;
        this.log = log;
        this.warning = warning;
        this.activation = activation;
        this.runtimeChanged = Objects.requireNonNull(runtimeChanged);
    }

    /**
     * Loads on the caller thread every time, even when the ids match the known set.
     */
    public synchronized void initialize(Collection<Integer> ids) {
        refresh(Set.copyOf(ids));
    }

    /**
     * Reconciles the metadata on the IO executor when the published world ids
     * differ from the last known ones.
     */
    public void catalogPublished(Collection<Integer> ids) {
        // The copy is taken on the caller thread, so later changes to the caller's collection do
        // not leak in. The comparison runs under the lock in queue order and only skips work;
        // refresh records the ids itself.
        final Set<Integer> captured = Set.copyOf(ids);
        try {
            io.execute(() -> {
                synchronized (this) {
                    if (!captured.equals(knownIds)) refresh(captured);
                }
            });
        } catch (RejectedExecutionException stopped) {
            warning.accept("INVENTORY GROUPS metadata reconciliation skipped: IO executor is stopping");
        }
    }

    private synchronized void refresh(Set<Integer> ids) {
        // The ids are recorded before loading, so catalogPublished does not retry a failed load
        // for the same ids; only a different set triggers another attempt.
        knownIds = ids;
        try {
            current = files.synchronize(ids);
            error = null;
            if (activation != null) activation.configurationLoaded(current);
            log.accept("INVENTORY GROUPS default=main groups=" + current.groups().size()
                    + " catalog_worlds=" + ids.size()
                    + " stored_bindings=" + current.assignments().size());
        } catch (ConfigException | RuntimeException invalid) {
            current = null;
            error = invalid.getMessage();
            if (activation != null) activation.configurationUnavailable();
            warning.accept("INVENTORY GROUPS metadata unavailable; profile admission is closed;"
                    + " existing file preserved; reason=" + error);
        }
        // Runs after both outcomes, so the runtime re-reads its state whether the metadata became
        // available or not.
        runtimeChanged.run();
    }

    /**
     * Plans and persists one metadata edit on the IO executor. The safety check runs
     * before a changed configuration is committed.
     */
    public CompletableFuture<InventoryGroupMutationResult> mutate(
            InventoryGroupMutation request,
            Runnable verifySafety) {
        Objects.requireNonNull(request);
        Objects.requireNonNull(verifySafety);
        // A thrown exception that mutateSerialized does not handle completes the future
        // exceptionally. An executor that refuses the task gives an already completed UNAVAILABLE
        // result instead.
        try {
            return CompletableFuture.supplyAsync(
                    () -> mutateSerialized(request, verifySafety), io);
        } catch (RejectedExecutionException stopped) {
            return CompletableFuture.completedFuture(
                    InventoryGroupMutationResult.failure("UNAVAILABLE", "inventory.unavailable"));
        }
    }

    private synchronized InventoryGroupMutationResult mutateSerialized(
            InventoryGroupMutation request,
            Runnable verifySafety) {
        if (current == null) {
            return InventoryGroupMutationResult.failure("UNAVAILABLE", "inventory.unavailable");
        }
        final InventoryGroupMutations.Plan plan;
        try {
            // Plans against knownIds, the set from the latest refresh.
            plan = InventoryGroupMutations.plan(current, knownIds, request);
        } catch (IllegalArgumentException invalid) {
            warning.accept("INVENTORY GROUPS mutation rejected; reason=" + invalid.getMessage());
            return InventoryGroupMutationResult.failure("UNAVAILABLE", "inventory.unavailable");
        }
        // Rejected and unchanged plans return without running the safety check.
        if (!plan.result().successful() || plan.configuration() == current) {
            return plan.result();
        }
        try {
            // verifySafety reports an unsafe state by throwing, which ends as BUSY with nothing
            // written.
            verifySafety.run();
        } catch (RuntimeException unsafe) {
            warning.accept("INVENTORY GROUPS mutation deferred; runtime safety check failed;"
                    + " reason=" + unsafe.getMessage());
            return InventoryGroupMutationResult.failure("BUSY", "inventory.busy");
        }
        try {
            // commit receives both the old and the new configuration, and its return value becomes
            // current. If commit fails, current stays the old object.
            current = files.commit(current, plan.configuration());
            error = null;
        } catch (ConfigException | RuntimeException failure) {
            warning.accept("INVENTORY GROUPS mutation was not published; original metadata preserved;"
                    + " reason=" + failure.getMessage());
            return InventoryGroupMutationResult.failure("SAVE_FAILED", "inventory.save_failed");
        }
        try {
            // Notification failures are only logged: the commit has already happened, and the
            // success result is still returned.
            if (activation != null) activation.configurationLoaded(current);
            runtimeChanged.run();
        } catch (RuntimeException failure) {
            warning.accept("INVENTORY GROUPS metadata committed but runtime notification failed;"
                    + " reason=" + failure.getMessage());
        }
        log.accept("INVENTORY GROUPS mutation=" + request.action()
                + " group=" + plan.result().groupId()
                + " groups=" + current.groups().size()
                + " stored_bindings=" + current.assignments().size());
        return plan.result();
    }

    public InventoryGroupsConfiguration snapshot() {
        // The volatile field is read once, so the null check and the return see the same value. A
        // null error, as from an exception without a message, falls back to a fixed text.
        final InventoryGroupsConfiguration result = current;
        if (result == null) throw new IllegalStateException(error == null
                ? "Inventory metadata is unavailable" : error);
        return result;
    }
}
