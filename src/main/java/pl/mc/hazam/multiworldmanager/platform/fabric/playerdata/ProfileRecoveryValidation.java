/*
 * Runs one recovery step for an online player in one of four modes over a shared pipeline:
 * VALIDATE checks the resolved intent, PLAN also stores a plan, NATIVE restores MAIN from a stored
 * plan, and HANDOFF publishes a recovery-position handoff. Each mode resolves protocol state on IO
 * and loads the MAIN payload, plus the group payload when the selected group is not "main". Each
 * payload is preflighted on GAME against the live player. An IO step then confirms the evidence is
 * unchanged before the mode's own IO step runs, followed by a final GAME context check. A
 * semaphore and a per-player set bound concurrency and are released when the returned future
 * completes.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryDecision;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryExecutionStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryHandoffStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlan;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlanStore;

/** Recovery payload preflight and the recovery steps that follow it, with file IO off GAME. */
public final class ProfileRecoveryValidation {
    private final ProfileRecoveryIntentStore intents;
    private final NativeMainFiles main;
    private final PlayerProfileStore profiles;
    private final ProfileRecoveryPlanStore plans;
    private final ProfileRecoveryExecutionStore executions;
    private final ProfileRecoveryHandoffStore handoffs;
    private final Executor io;
    private final Executor game;
    private final Semaphore operations;
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public ProfileRecoveryValidation(Path save, ProfileStorageLimits limits,
            Executor io, Executor game) throws IOException {
        int version = SharedConstants.getCurrentVersion().dataVersion().version();
        this.intents = new ProfileRecoveryIntentStore(save, limits, version);
        this.main = new NativeMainFiles(save, limits);
        this.profiles = new PlayerProfileStore(save, limits, version);
        this.plans = new ProfileRecoveryPlanStore(save, limits, version);
        this.executions = new ProfileRecoveryExecutionStore(save, limits, version);
        this.handoffs = new ProfileRecoveryHandoffStore(save, limits, version);
        this.io = Objects.requireNonNull(io);
        this.game = Objects.requireNonNull(game);
        // Permits come from limits.concurrentOperations(); excess calls fail fast with BUSY.
        this.operations = new Semaphore(limits.concurrentOperations());
    }

    public record Result(ProfileRecoveryDecision decision) {
        /**
         * A Result exists only for candidate decisions; a non-candidate decision is rejected here.
         */
        public Result {
            if (!Objects.requireNonNull(decision).candidate()) {
                throw new IllegalArgumentException("No recovery candidate");
            }
        }

        /**
         * Reports the player, recovery id, action and selected group from the decision, and notes
         * that it reflects one moment only.
         */
        public String diagnostic() {
            return "Recovery payload validation passed: player="
                    + decision.intent().basis().playerId()
                    + " recovery=" + decision.intent().recoveryId()
                    + " action=" + decision.action() + " group=" + decision.selectedGroup()
                    + "; point-in-time validation only; journal and fences preserved; no repair performed";
        }
    }

    /**
     * VALIDATE stops after the final evidence check; it never reaches the plan, restore or handoff
     * steps.
     */
    public CompletableFuture<Result> validate(ServerPlayer owner) {
        return check(owner, Mode.VALIDATE).thenApply(Checked::validation);
    }

    /** Preflights selected MAIN/group payloads, then prepares a durable recovery plan. */
    public CompletableFuture<ProfileRecoveryPlan> preparePlan(ServerPlayer owner) {
        return check(owner, Mode.PLAN).thenApply(Checked::plan);
    }

    /** Fully revalidates then restores native MAIN state without a runtime bridge. */
    public CompletableFuture<ProfileRecoveryExecutionStore.Progress> restoreNative(ServerPlayer owner) {
        return check(owner, Mode.NATIVE).thenApply(Checked::progress);
    }

    /** Revalidates restored MAIN and publishes the durable recovery-position handoff. */
    public CompletableFuture<NativeMainFiles.HandoffCheck> prepareHandoff(ServerPlayer owner) {
        return check(owner, Mode.HANDOFF).thenApply(Checked::handoff);
    }

    private enum Mode { VALIDATE, PLAN, NATIVE, HANDOFF }
    /**
     * Which fields are set depends on the mode: VALIDATE and PLAN carry only the decision, NATIVE
     * adds plan and progress, and HANDOFF fills all four.
     */
    private record Selection(ProfileRecoveryDecision decision, ProfileRecoveryPlan plan,
            ProfileRecoveryExecutionStore.Progress progress, NativeMainFiles.HandoffCheck handoff) {}
    /**
     * Each public method reads one field of this record; fields unused by the mode stay null.
     */
    private record Checked(Result validation, ProfileRecoveryPlan plan,
            ProfileRecoveryExecutionStore.Progress progress, NativeMainFiles.HandoffCheck handoff) {}

    private CompletableFuture<Checked> check(ServerPlayer owner, Mode mode) {
        Objects.requireNonNull(owner);
        MinecraftServer server = owner.level().getServer();
        // This check throws directly, before any permit or player slot is held, so nothing needs
        // releasing.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Recovery validation entry requires GAME");
        }
        UUID player = owner.getUUID();
        RegistryAccess registries = owner.registryAccess();
        ServerAdvancementManager advancements = server.getAdvancements();
        ProfileMutationFence.Lease lease = ProfileMutationFence.currentLease(owner);
        if (!operations.tryAcquire()) {
            return CompletableFuture.failedFuture(new ProfileStorageException(
                    ProfileStorageException.Code.BUSY, "Recovery validation IO limit reached"));
        }
        if (!players.add(player)) {
            operations.release();
            return CompletableFuture.failedFuture(new ProfileStorageException(
                    ProfileStorageException.Code.BUSY, "Recovery validation already owns this player"));
        }
        // Runs on GAME around each preflight and after each later stage. It rejects a wrong
        // thread, a removed player, a replaced registry access or advancement manager (identity
        // comparison), or a changed fence lease.
        Runnable context = () -> {
            if (!server.isSameThread() || owner.isRemoved()
                    || owner.registryAccess() != registries
                    || server.getAdvancements() != advancements
                    || !ProfileMutationFence.currentLease(owner).equals(lease)) {
                throw new IllegalStateException("Recovery player/fence/registry context changed");
            }
        };
        try {
            CompletableFuture<Checked> work = CompletableFuture.supplyAsync(() -> read(server, "protocol resolution", () -> {
                // HANDOFF and NATIVE both start from the stored plan and take the decision from it
                // rather than resolving intents again.
                if (mode == Mode.HANDOFF) {
                    ProfileRecoveryPlan plan = plans.load(player);
                    NativeMainFiles.HandoffCheck handoff = main.inspectRecoveryHandoff(
                            plan, executions, handoffs, intents);
                    return new Selection(plan.decision(), plan, handoff.progress(), handoff);
                }
                if (mode == Mode.NATIVE) {
                    ProfileRecoveryPlan plan = plans.load(player);
                    // Progress is prepared or resumed with a callback that checks each state
                    // against MAIN, and the intent is then verified against that progress.
                    ProfileRecoveryExecutionStore.Progress progress = executions.prepareOrResume(
                            plan, state -> main.verifyRecoveryState(plan, state));
                    intents.verifyForExecution(plan, progress);
                    return new Selection(plan.decision(), plan, progress, null);
                }
                // VALIDATE and PLAN resolve the decision fresh from intents; a non-candidate
                // becomes RECOVERY_REQUIRED carrying its reason.
                ProfileRecoveryDecision selected = intents.resolve(player);
                if (!selected.candidate()) {
                    throw new ProfileStorageException(ProfileStorageException.Code.RECOVERY_REQUIRED,
                            "Recovery protocol remains quarantined: " + selected.reason());
                }
                return new Selection(selected, null, null, null);
            }), io).thenCompose(selection -> {
                ProfileRecoveryDecision decision = selection.decision();
                // HANDOFF reads MAIN through the plain loader; the other modes load the MAIN
                // payload the decision selects.
                CompletableFuture<Void> checkedMain = CompletableFuture.supplyAsync(() -> read(server,
                        "MAIN payload",
                        () -> mode == Mode.HANDOFF ? main.load(player) : main.loadForRecovery(decision)), io)
                        .thenAcceptAsync(decoded -> preflight(owner, decoded, context, "MAIN registries"), game);
                // The group payload is checked only after MAIN passes. For a group such as "g1",
                // its revision is looked up in decision.profileRevisions() under "g1".
                CompletableFuture<Void> checkedAll = checkedMain.thenCompose(ignored -> {
                    if (decision.selectedGroup().equals("main")) {
                        return CompletableFuture.completedFuture(null);
                    }
                    return CompletableFuture.supplyAsync(() -> read(server, "secondary payload",
                            () -> MinecraftProfileAdapter.decode(profiles.load(
                                    ProfileKey.of(decision.selectedGroup(), player),
                                    decision.profileRevisions().get(decision.selectedGroup())))), io)
                            .thenAcceptAsync(decoded -> preflight(owner, decoded, context,
                                    "secondary registries"), game);
                });
                // Evidence read in the first stage is checked again after the GAME preflights.
                // HANDOFF re-inspects and compares by equals, NATIVE re-verifies plan and
                // progress, and VALIDATE and PLAN confirm the intent is unchanged.
                CompletableFuture<Result> checked = checkedAll.thenRunAsync(() -> read(server,
                        "final evidence check", () -> {
                    if (mode == Mode.HANDOFF) {
                        if (!main.inspectRecoveryHandoff(selection.plan(), executions, handoffs,
                                intents).equals(selection.handoff())) {
                            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                                    "Recovery handoff changed during payload validation");
                        }
                    } else if (mode == Mode.NATIVE) {
                        intents.verifyForExecution(selection.plan(), selection.progress());
                    } else intents.verifyUnchanged(decision.intent());
                    return null;
                }), io).thenApplyAsync(ignored -> {
                    context.run();
                    return new Result(decision);
                }, game);
                if (mode == Mode.VALIDATE) {
                    return checked.thenApply(result -> new Checked(result, null, null, null));
                }
                // Publishes using the plan and handoff inspected in the first stage, which the
                // evidence check has just confirmed.
                if (mode == Mode.HANDOFF) {
                    return checked.thenApplyAsync(result -> read(server, "durable recovery position handoff",
                            () -> new Checked(result, selection.plan(), selection.progress(),
                                    main.publishRecoveryHandoff(selection.plan(), selection.handoff(),
                                            executions, handoffs, intents))), io)
                            .thenApplyAsync(result -> {
                                context.run();
                                return result;
                            }, game);
                }
                if (mode == Mode.NATIVE) {
                    // Native MAIN restore runs only after the plan and progress have been
                    // re-verified by the final evidence check above.
                    return checked.thenApplyAsync(result -> read(server, "native recovery execution",
                            () -> new Checked(result, selection.plan(),
                                    main.restoreRecovery(selection.plan(), selection.progress(),
                                            executions, intents), null)), io)
                            .thenApplyAsync(result -> {
                                context.run();
                                return result;
                            }, game);
                }
                // PLAN mode falls through to here and stores a plan built from the validated
                // decision.
                return checked.thenApplyAsync(result -> read(server, "durable recovery plan",
                        () -> new Checked(result, plans.prepare(result.decision()), null, null)), io)
                        .thenApplyAsync(result -> {
                            context.run();
                            return result;
                        }, game);
            });
            // Attached to the internal chain; callers get a copy, so completing or cancelling it
            // cannot skip the release.
            return work.whenComplete((result, error) -> {
                players.remove(player);
                operations.release();
            }).copy();
        } catch (RuntimeException rejected) {
            // Synchronous failures after the holds are taken release both and come back as a
            // failed future.
            players.remove(player);
            operations.release();
            return CompletableFuture.failedFuture(rejected);
        }
    }

    /**
     * Context is checked before and after the adapter call. Adapter failures become
     * RECOVERY_REQUIRED naming the stage, while context failures stay IllegalStateException.
     */
    private static void preflight(ServerPlayer player, MinecraftProfileAdapter.Decoded decoded,
            Runnable context, String stage)
    {
        context.run();
        try {
            MinecraftProfileAdapter.prepare(player, decoded);
        } catch (RuntimeException invalid) {
            throw new CompletionException(new ProfileStorageException(
                    ProfileStorageException.Code.RECOVERY_REQUIRED,
                    "Recovery validation failed at " + stage
                            + "; player data and journal preserved", invalid));
        }
        context.run();
    }

    @FunctionalInterface private interface Read<T> { T get() throws IOException; }
    private static <T> T read(MinecraftServer server, String stage, Read<T> action) {
        // This thread check sits outside the try, so it surfaces as IllegalStateException rather
        // than a wrapped RECOVERY_REQUIRED.
        if (server.isSameThread()) throw new IllegalStateException("Recovery file IO must not run on GAME");
        try { return action.get(); }
        catch (IOException | RuntimeException invalid) {
            // All IO and runtime failures, including CONFLICT and quarantine errors, become the
            // cause of RECOVERY_REQUIRED labelled with the stage name.
            throw new CompletionException(new ProfileStorageException(
                    ProfileStorageException.Code.RECOVERY_REQUIRED,
                    "Recovery validation failed at " + stage
                            + "; player data and journal preserved", invalid));
        }
    }
}
