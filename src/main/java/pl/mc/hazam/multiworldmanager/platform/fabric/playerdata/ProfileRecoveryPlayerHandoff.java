/*
 * Restores a player's durably selected recovery profile onto the live player, moving between an IO
 * executor for file reads and the GAME executor for every player check and change, and can commit
 * the recovery ledger afterwards. run() takes one permit from operations and a per-player slot in
 * players, then captures the player's fence lease, position and profile as a baseline. The chain
 * then loads the plan and its READY handoff, loads the MAIN payload and any selected secondary
 * payload, and re-checks the retained evidence. It applies and places the profile under the fence
 * lease, acknowledges, re-checks again and optionally commits; the slot and permit are released
 * whatever the outcome.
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
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.NativeMainPackageStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCommitStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryDecision;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryExecutionStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryHandoffStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlan;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlanStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/**
 * Restores a player's durably selected recovery profile on the live player and
 * optionally commits the recovery ledger afterwards.
 */
public final class ProfileRecoveryPlayerHandoff {
    /** Destination of a live recovery; invoked on GAME. */
    public interface Destination {
        /**
         * Position the durable decision must equal; admitted compares it with decision.position()
         * on every check.
         */
        TransferPosition target();
        /**
         * Called at entry and again inside every admitted call, so it runs on each acknowledge
         * too; anything it throws at entry becomes a failed future.
         */
        void verify(ServerPlayer player);
        /** Called only after the selected profile has been applied. */
        boolean place(ServerPlayer player);
        /** Whether the player is a detached login parked for recovery. */
        default boolean detachedLogin() { return false; }
    }

    /** True for a detached login whose player is not listed on the server while
     * the recovery fence for that player is held. */
    static boolean parkedLogin(ServerPlayer actor, Destination destination) {
        // All three conditions must hold; admitted uses a true result to skip the inventory-group
        // match, because a parked login is not yet listed on the server.
        return destination.detachedLogin()
                && actor.level().getServer().getPlayerList().getPlayer(actor.getUUID()) == null
                && ProfileMutationFence.held(actor.level().getServer(), actor.getUUID());
    }

    /** Point-in-time acknowledgement, not permission for cleanup/reservation. */
    public record Acknowledgement(UUID playerId, UUID attemptId, UUID operationId,
            UUID fenceGeneration, NativeMainFiles.HandoffCheck handoff) {
        /**
         * Accepts only a handoff that is READY for this player and whose native progress is
         * nativeReady and names the same player, recovery id, plan id and plan file as the handoff
         * receipt.
         */
        public Acknowledgement {
            Objects.requireNonNull(playerId); Objects.requireNonNull(attemptId);
            Objects.requireNonNull(operationId); Objects.requireNonNull(fenceGeneration);
            if (handoff == null || !handoff.state().ready()
                    || !playerId.equals(handoff.state().receipt().playerId())) {
                throw new IllegalArgumentException("Live recovery ACK requires a ready position handoff");
            }
            ProfileRecoveryExecutionStore.Progress n = handoff.progress();
            ProfileRecoveryHandoffStore.Receipt h = handoff.state().receipt();
            if (!n.nativeReady() || !n.playerId().equals(h.playerId())
                    || !n.recoveryId().equals(h.recoveryId())
                    || !n.planId().equals(h.planId()) || !n.planFile().equals(h.planFile())) {
                throw new IllegalArgumentException("Live recovery ACK has inconsistent native progress");
            }
        }
        /**
         * Builds a log line from the handoff receipt's plan, group and dimension, not from the
         * live player.
         */
        public String diagnostic() {
            ProfileRecoveryHandoffStore.Receipt h = handoff.state().receipt();
            return "Recovery live ACK: player=" + playerId + " attempt=" + attemptId
                    + " plan=" + h.planId() + " group=" + h.group()
                    + " world=" + h.position().dimension()
                    + "; point-in-time only; WAL/fences/reservations retained; commit and cleanup still required";
        }
    }

    public record CommitResult(Acknowledgement live, ProfileRecoveryCommitStore.State durable) {
        /**
         * Cross-checks the durable commit receipt against the live ACK's handoff receipt. The
         * receipt must be acknowledged and match on player, operation, plan id and file, position,
         * active group, data version and native image. A null durable fails here, so only the
         * commit path builds this record.
         */
        public CommitResult {
            Objects.requireNonNull(live); Objects.requireNonNull(durable);
            ProfileRecoveryHandoffStore.Receipt h = live.handoff().state().receipt();
            if (!durable.acknowledged() || !durable.receipt().playerId().equals(live.playerId())
                    || !durable.receipt().operationId().equals(live.operationId())
                    || !durable.receipt().planId().equals(h.planId())
                    || !durable.receipt().planFile().equals(h.planFile())
                    || !durable.receipt().position().equals(h.position())
                    || !durable.receipt().result().activeGroup().equals(h.group())
                    || durable.receipt().dataVersion() != h.dataVersion()
                    || !durable.receipt().nativeImage().equals(h.image())) {
                throw new IllegalArgumentException("Inconsistent recovery commit result");
            }
        }
    }

    /**
     * Internal result of run; durable is null when commit was not requested.
     */
    private record Completion(Acknowledgement live, ProfileRecoveryCommitStore.State durable) {}

    /** Durable plan with its verified handoff and the ledger state it was checked against. */
    private record Selection(ProfileRecoveryPlan plan, NativeMainFiles.HandoffCheck handoff,
            PlayerTransferState ledger, boolean committed) {}

    /**
     * Carries the selection, the decoded profile and the resolved destination level from the GAME
     * apply stage to the final verification stage.
     */
    private record Applied(Selection selection, MinecraftProfileAdapter.Decoded selected,
            ServerLevel destination) {}

    /**
     * Lets IO lambdas throw IOException; read() converts any failure into a CompletionException.
     */
    @FunctionalInterface private interface Read<T> { T get() throws IOException; }

    private final NativeMainFiles main;
    private final Path root;
    private final PlayerProfileStore profiles;
    private final ProfileRecoveryPlanStore plans;
    private final ProfileRecoveryExecutionStore executions;
    private final ProfileRecoveryHandoffStore handoffs;
    private final ProfileRecoveryIntentStore intents;
    private final ProfileRecoveryCommitStore commits;
    private final ProfileStorageLimits limits;
    private final Executor io;
    private final Executor game;
    private final IntFunction<String> groups;
    private final ToIntFunction<ServerPlayer> worldId;
    /**
     * Sized from limits.concurrentOperations(); run takes a permit without waiting and returns it
     * when the work ends or entry is refused.
     */
    private final Semaphore operations;
    /** Players with a live recovery in progress. */
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public ProfileRecoveryPlayerHandoff(Path save, ProfileStorageLimits limits, Executor io,
            Executor game, IntFunction<String> groups, ToIntFunction<ServerPlayer> worldId) throws IOException {
        this.limits = Objects.requireNonNull(limits);
        // Resolved to a real path so that it can be compared with the server's resolved world path
        // before any recovery IO.
        this.root = save.toRealPath(); int version = SharedConstants.getCurrentVersion().dataVersion().version();
        this.main = new NativeMainFiles(root, limits);
        // Each store shares the same root, limits and the running game's data version.
        this.profiles = new PlayerProfileStore(root, limits, version);
        this.plans = new ProfileRecoveryPlanStore(root, limits, version);
        this.executions = new ProfileRecoveryExecutionStore(root, limits, version);
        this.handoffs = new ProfileRecoveryHandoffStore(root, limits, version);
        this.intents = new ProfileRecoveryIntentStore(root, limits, version);
        this.commits = new ProfileRecoveryCommitStore(root, limits, version);
        this.io = Objects.requireNonNull(io); this.game = Objects.requireNonNull(game);
        this.groups = Objects.requireNonNull(groups); this.worldId = Objects.requireNonNull(worldId);
        operations = new Semaphore(limits.concurrentOperations());
    }

    /** Restores the selected profile without committing the ledger. */
    public CompletableFuture<Acknowledgement> restore(ServerPlayer owner, Destination destination) {
        return run(owner, destination, false).thenApply(Completion::live);
    }

    /**
     * Restores the selected profile and then commits the recovery ledger once the
     * live player's position and captured profile match the selected generation.
     * Cleanup remains a separate step.
     */
    public CompletableFuture<CommitResult> restoreAndCommit(ServerPlayer owner, Destination destination) {
        return run(owner, destination, true).thenApply(c -> new CommitResult(c.live(), c.durable()));
    }

    /**
     * Must be entered on GAME. A second run for the same player, or a run with no free permit,
     * fails at once with BUSY. Synchronous refusals also come back as failed futures instead of
     * being thrown.
     */
    private CompletableFuture<Completion> run(ServerPlayer owner, Destination destination, boolean commit) {
        Objects.requireNonNull(owner); Objects.requireNonNull(destination);
        MinecraftServer server = owner.level().getServer();
        if (!server.isSameThread()) throw new IllegalStateException("Live recovery entry requires GAME");
        // The lease captured here must stay equal to the current lease at every later GAME step;
        // otherwise context throws.
        ProfileMutationFence.Lease lease = ProfileMutationFence.currentLease(owner);
        UUID player = owner.getUUID(); UUID attempt = UUID.randomUUID();
        RegistryAccess registries = owner.registryAccess(); ServerAdvancementManager advancements = server.getAdvancements();
        // The permit is taken before the player slot, so a duplicate-player refusal must give the
        // permit back.
        if (!operations.tryAcquire()) return CompletableFuture.failedFuture(new ProfileStorageException(
                ProfileStorageException.Code.BUSY, "Live recovery IO limit reached"));
        if (!players.add(player)) {
            operations.release();
            return CompletableFuture.failedFuture(new ProfileStorageException(ProfileStorageException.Code.BUSY,
                    "Live recovery already owns this player"));
        }
        // Re-run at every GAME step and around each acknowledge. It fails if the player was
        // removed, disconnected or died, if registry access or the advancement manager is a
        // different instance, or if the fence lease changed.
        Runnable context = () -> {
            if (!server.isSameThread() || owner.isRemoved() || owner.hasDisconnected() || !owner.isAlive()
                    || owner.registryAccess() != registries || server.getAdvancements() != advancements
                    || !lease.equals(ProfileMutationFence.currentLease(owner))) {
                throw new IllegalStateException("Live recovery player/fence/registry context changed");
            }
        };
        try {
            context.run(); destination.verify(owner);
            TransferPosition source = position(owner);
            // Baseline compared before applying, to detect any change to the quarantined player
            // while files were read.
            MinecraftProfileAdapter.Captured baseline = MinecraftProfileAdapter.capture(owner, limits);
            CompletableFuture<Completion> work = CompletableFuture.supplyAsync(() -> read(server, "position receipt", () -> {
                // Refuses a plan from a save other than the one this server is running.
                if (!root.equals(server.getWorldPath(LevelResource.ROOT).toRealPath()))
                    throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                            "Live recovery player belongs to another active save");
                var plan = plans.load(player); boolean committed = false;
                // For a commit, the commit store reports whether the ledger is already committed.
                // A retry after a persisted commit then checks the handoff against proposedCommit
                // rather than the intent's basis, so both cases find the matching handoff.
                if (commit) committed = commits.inspect(plan, expected -> readyImage(main.inspectRecoveryCommitHandoff(
                        plan, executions, handoffs, intents, expected))).ledgerCommitted();
                PlayerTransferState ledger = committed
                        ? plan.proposedCommit() : plan.decision().intent().basis();
                NativeMainFiles.HandoffCheck check = main.inspectRecoveryCommitHandoff(
                        plan, executions, handoffs, intents, ledger);
                // Without a durable READY native-position handoff, nothing is read or applied.
                if (!check.state().ready()) throw new ProfileStorageException(
                        ProfileStorageException.Code.RECOVERY_REQUIRED, "Live recovery requires durable native-position READY");
                return new Selection(plan, check, ledger, committed);
            }), io).thenCompose(selection -> {
                // The MAIN payload is always read on IO. Back on GAME it is returned directly when
                // the selected group is "main"; otherwise it is prepared against the player before
                // the selected secondary profile is read at its recorded revision.
                CompletableFuture<MinecraftProfileAdapter.Decoded> selected =
                        CompletableFuture.supplyAsync(() -> read(server, "complete MAIN payload",
                                () -> main.load(player)), io).thenComposeAsync(decoded -> {
                            context.run();
                            if (selection.plan().decision().selectedGroup().equals("main"))
                                return CompletableFuture.completedFuture(decoded);
                            MinecraftProfileAdapter.prepare(owner, decoded);
                            return CompletableFuture.supplyAsync(() -> read(server,
                                    "selected secondary payload",
                                    () -> MinecraftProfileAdapter.decode(profiles.load(ProfileKey.of(
                                            selection.plan().decision().selectedGroup(), player),
                                            selection.plan().decision().profileRevisions()
                                                    .get(selection.plan().decision().selectedGroup())))), io);
                        }, game);
                // The retained evidence is re-checked on IO after the payloads are read, before
                // any player change on GAME.
                return selected.thenCompose(decoded -> CompletableFuture.runAsync(() -> verify(server, selection), io).thenApplyAsync(ignored -> {
                    context.run();
                    ServerLevel level = admitted(owner, destination, selection);
                    // The profile is prepared before the baseline comparison; any failure in
                    // either step aborts before the player is touched.
                    MinecraftProfileAdapter.Prepared prepared = MinecraftProfileAdapter.prepare(owner, decoded);
                    if (!source.equals(position(owner)) || !baseline.sameProfile(
                            MinecraftProfileAdapter.capture(owner, limits)))
                        throw new IllegalStateException("Quarantined player changed during live recovery preparation");
                    // With the ledger already committed, nothing is reapplied: the live player
                    // must already match the selected profile and position, or acknowledge throws.
                    if (selection.committed()) {
                        acknowledge(owner, destination, selection, decoded, level, context);
                        return new Applied(selection, decoded, level);
                    }
                    // Apply, place and verify the selected profile under the player's fence lease.
                    ProfileMutationFence.restore(server, lease, () -> {
                        // The profile is applied before placement, as Destination.place requires.
                        // The acknowledge inside the fence callback checks world, position and
                        // profile before the lease callback returns.
                        prepared.apply(owner);
                        if (!destination.place(owner)) throw new IllegalStateException("Recovery placement was refused");
                        acknowledge(owner, destination, selection, decoded, level, context);
                        return null;
                    });
                    return new Applied(selection, decoded, level);
                }, game));
            }).thenCompose(applied -> CompletableFuture.runAsync(() -> verify(server, applied.selection()), io).thenComposeAsync(ignored -> {
                acknowledge(owner, destination, applied.selection(), applied.selected(), applied.destination(), context);
                var ack = new Acknowledgement(player, attempt,
                        applied.selection().plan().decision().intent().basis().pending().operationId(),
                        lease.generation(), applied.selection().handoff());
                if (!commit) return CompletableFuture.completedFuture(new Completion(ack, null));
                // The commit callback re-inspects the handoff against the ledger the commit store
                // expects. It must still be READY and equal to the selection's handoff, else
                // CONFLICT; the receipt's image is what gets committed.
                return CompletableFuture.supplyAsync(() -> read(server, "final ledger commit",
                        () -> commits.commit(applied.selection().plan(), attempt, lease.generation(), expected -> {
                            NativeMainFiles.HandoffCheck check = main.inspectRecoveryCommitHandoff(
                                    applied.selection().plan(), executions, handoffs, intents, expected);
                            requireReady(check);
                            if (!check.equals(applied.selection().handoff())) throw new ProfileStorageException(
                                    ProfileStorageException.Code.CONFLICT, "Recovery handoff changed before commit");
                            return check.state().receipt().image();
                        })), io).thenApplyAsync(durable -> {
                    // A final GAME acknowledge confirms the player still matches after the durable
                    // commit.
                    acknowledge(owner, destination, applied.selection(), applied.selected(), applied.destination(), context);
                    return new Completion(ack, durable);
                }, game);
            }, game));
            // whenComplete frees the player slot and permit on success or failure. copy() hands
            // the caller a separate future, so completing or cancelling it cannot skip that
            // release.
            return work.whenComplete((ignored, error) -> {
                players.remove(player); operations.release();
            }).copy();
        } catch (RuntimeException refused) {
            players.remove(player); operations.release(); return CompletableFuture.failedFuture(refused);
        }
    }

    /**
     * Requires the durable position to equal the destination target. Unless the player is a parked
     * login, the selected group must also equal the group the world id's catalog name maps to.
     * Then the dimension is resolved and the level must be loaded before destination.verify runs.
     */
    private ServerLevel admitted(ServerPlayer owner, Destination destination, Selection selection) {
        ProfileRecoveryDecision decision = selection.plan().decision();
        TransferPosition expected = decision.position();
        if (!expected.equals(destination.target()) || (!parkedLogin(owner, destination) && !decision.selectedGroup().equals(
                PlayerTransferState.group(groups.apply(expected.worldId())))))
            throw new IllegalStateException("Recovery destination/catalog inventory group does not match durable selection");
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(expected.dimension()));
        ServerLevel level = owner.level().getServer().getLevel(key);
        if (level == null) throw new IllegalStateException("Recovery destination is not loaded/reserved");
        destination.verify(owner); return level;
    }

    /**
     * Needs three facts at once: the admitted level is the player's level, the live position
     * equals the decision position, and the captured profile matches the selected one. The error
     * names which one failed, plus the differing fields.
     */
    private void acknowledge(ServerPlayer owner, Destination destination, Selection selection,
            MinecraftProfileAdapter.Decoded selected, ServerLevel level, Runnable context) {
        context.run();
        boolean world = admitted(owner, destination, selection) == level && owner.level() == level;
        boolean position = position(owner).equals(selection.plan().decision().position());
        MinecraftProfileAdapter.Captured actual = MinecraftProfileAdapter.capture(owner, limits);
        boolean profile = selected.matches(actual);
        if (!(world && position && profile)) throw new IllegalStateException(
                "Live recovery profile/location does not match selected complete generation; world="
                        + world + " position=" + position + " profile=" + profile
                        + " fields=" + selected.differingFields(actual));
        // Re-checked after the comparison, so a context change during capture is not acknowledged.
        context.run();
    }

    /**
     * Builds the position from the worldId function, the dimension identifier string, coordinates,
     * yaw (getYRot) and pitch (getXRot).
     */
    private TransferPosition position(ServerPlayer player) {
        return new TransferPosition(worldId.applyAsInt(player), player.level().dimension().identifier().toString(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    /**
     * Re-inspects the handoff with the ledger chosen at selection; any difference from the
     * selected handoff aborts the restore with CONFLICT.
     */
    private void verify(MinecraftServer server, Selection selection) {
        read(server, "retained evidence", () -> {
            if (!main.inspectRecoveryCommitHandoff(selection.plan(), executions, handoffs, intents,
                    selection.ledger()).equals(selection.handoff()))
                throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                        "Recovery handoff changed during live restoration");
            return null;
        });
    }

    private static void requireReady(NativeMainFiles.HandoffCheck check) throws IOException {
        if (!check.state().ready()) throw new ProfileStorageException(
                ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery commit requires durable native-position READY");
    }

    /**
     * Used as the commit-store inspection callback: fails unless READY, then returns the receipt's
     * native image.
     */
    private static NativeMainPackageStore.Stamp readyImage(NativeMainFiles.HandoffCheck check) throws IOException {
        requireReady(check); return check.state().receipt().image();
    }

    /**
     * Rejects the GAME thread and wraps any IOException or RuntimeException as RECOVERY_REQUIRED
     * naming the stage. For example, a CONFLICT from the save-root check surfaces as
     * RECOVERY_REQUIRED at "position receipt" with the CONFLICT as its cause.
     */
    private static <T> T read(MinecraftServer server, String stage, Read<T> action) {
        if (server.isSameThread()) throw new IllegalStateException("Live recovery file IO must not run on GAME");
        try { return action.get(); }
        catch (IOException | RuntimeException invalid) {
            throw new CompletionException(new ProfileStorageException(ProfileStorageException.Code.RECOVERY_REQUIRED,
                    "Live recovery failed at " + stage + "; journal and fences preserved", invalid));
        }
    }
}
