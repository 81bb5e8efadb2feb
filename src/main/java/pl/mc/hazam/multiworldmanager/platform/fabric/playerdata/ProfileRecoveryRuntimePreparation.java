/*
 * Prepares a frozen recovery result for one online player by passing work between the IO executor,
 * which reads cleanup status and stored profile files, and the GAME executor, which re-checks the
 * live player, the destination and the decoded profile. Control runs from the GAME entry to an IO
 * baseline read, then to GAME validation, an IO group-profile load when the active group is not
 * "main", an IO recheck that cleanup status is unchanged, and finally to binding through the
 * bridge on GAME. A semaphore caps concurrent preparations and a concurrent set allows one per
 * player. Both are released whenever the returned future completes.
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
import net.minecraft.world.level.storage.LevelResource;

import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSaveGuard;
import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSnapshot;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCleanupStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCommitStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/** Prepares frozen recovery runtime data, reading files on IO and binding the result on GAME. */
public final class ProfileRecoveryRuntimePreparation {
    private final Path root;
    private final ProfileStorageLimits limits;
    private final NativeMainFiles main;
    private final PlayerProfileStore profiles;
    private final ProfileRecoveryCleanupStore cleanup;
    private final Executor io;
    private final Executor game;
    private final IntFunction<String> groups;
    private final ToIntFunction<ServerPlayer> worldId;
    /**
     * Sized from limits.concurrentOperations() and taken with tryAcquire, so a call over the limit
     * fails at once with BUSY instead of blocking GAME.
     */
    private final Semaphore operations;
    /**
     * UUIDs of players with a preparation in flight; a failed add means a second concurrent
     * preparation for the same player, which is refused.
     */
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    /** Immutable result of one recovery runtime preparation. */
    public record Frozen(ProfileTransferBridge.Session session, UUID cleanupId,
            long ledgerRevision, String group, TransferPosition position,
            UUID fenceGeneration, NativeMainSaveGuard.Lease protection) {}

    public ProfileRecoveryRuntimePreparation(Path save, ProfileStorageLimits limits, Executor io,
            Executor game, IntFunction<String> groups, ToIntFunction<ServerPlayer> worldId)
            throws IOException {
        // Resolved to a real path so the save-root check in prepare compares like with like. Throws IOException
        // if the save path does not exist.
        this.root = save.toRealPath();
        this.limits = Objects.requireNonNull(limits);
        // The running game's data version is passed to both stores.
        int version = SharedConstants.getCurrentVersion().dataVersion().version();
        this.main = new NativeMainFiles(root, limits);
        this.profiles = new PlayerProfileStore(root, limits, version);
        this.cleanup = new ProfileRecoveryCleanupStore(root, limits, version);
        this.io = Objects.requireNonNull(io);
        this.game = Objects.requireNonNull(game);
        this.groups = Objects.requireNonNull(groups);
        this.worldId = Objects.requireNonNull(worldId);
        this.operations = new Semaphore(limits.concurrentOperations());
    }

    /** GAME starts and ends preparation; IO only reads and checks stored player data. */
    public CompletableFuture<Frozen> prepare(ServerPlayer owner, ProfileTransferBridge.Session session,
            MinecraftProfileTransferBridge bridge, ProfileRecoveryPlayerHandoff.Destination destination,
            NativeMainSaveGuard.Lease previousMain) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(session);
        Objects.requireNonNull(bridge);
        Objects.requireNonNull(destination);
        MinecraftServer server = owner.level().getServer();
        // Entry must be on the server thread because the player, registries, advancements and
        // fence lease are read here as the baseline that later stages compare against.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Recovery runtime entry requires GAME");
        }
        // Captured once; the context check below compares the current lease with this one by
        // equals.
        ProfileMutationFence.Lease fence = ProfileMutationFence.currentLease(owner);
        UUID player = owner.getUUID();
        RegistryAccess registries = owner.registryAccess();
        ServerAdvancementManager advancements = server.getAdvancements();
        // The permit is taken before the player slot, so the player-slot failure path must hand
        // the permit back.
        if (!operations.tryAcquire()) {
            return CompletableFuture.failedFuture(new ProfileStorageException(
                    ProfileStorageException.Code.BUSY, "Recovery runtime IO limit reached"));
        }
        if (!players.add(player)) {
            operations.release();
            return CompletableFuture.failedFuture(new ProfileStorageException(
                    ProfileStorageException.Code.BUSY, "Recovery runtime already owns this player"));
        }
        // Re-run at each GAME stage. It fails if the thread is wrong, the player is removed,
        // disconnected or dead, the registry access or advancement manager is a different instance
        // (identity comparison), or the fence lease has changed.
        Runnable context = () -> {
            if (!server.isSameThread() || owner.isRemoved() || owner.hasDisconnected()
                    || !owner.isAlive()
                    || owner.registryAccess() != registries || server.getAdvancements() != advancements
                    || !fence.equals(ProfileMutationFence.currentLease(owner))) {
                throw new IllegalStateException("Recovery runtime player/fence/registry context changed");
            }
        };
        try {
            // Runs synchronously with the bridge and destination checks; any RuntimeException here
            // goes to the catch, which releases the permit and the player slot.
            context.run();
            bridge.verifyRecoveryAvailable(session, owner);
            destination.verify(owner);
            CompletableFuture<Frozen> work = CompletableFuture.supplyAsync(() -> read(() -> {
                if (server.isSameThread()) {
                    throw new IllegalStateException("Recovery runtime IO cannot run on GAME");
                }
                // toRealPath makes this compare against the real root built in the constructor; a
                // missing world path raises IOException, which read turns into RECOVERY_REQUIRED.
                if (!root.equals(server.getWorldPath(LevelResource.ROOT).toRealPath())) {
                    throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                            "Recovery runtime belongs to another active save");
                }
                ProfileRecoveryCleanupStore.Status actual = cleanup.inspect(player);
                // Recovery runtime proceeds only once cleanup progress reports complete.
                if (!actual.progress().complete()) {
                    throw new ProfileStorageException(ProfileStorageException.Code.RECOVERY_REQUIRED,
                            "Recovery runtime requires complete cleanup");
                }
                // The baseline pairs the cleanup status with the MAIN profile loaded for login,
                // both read in the same IO step.
                return new Baseline(actual, main.loadForLogin(player));
            }), io).thenComposeAsync(baseline -> {
                context.run();
                validateDestination(owner, destination, baseline.cleanup());
                // The MAIN profile goes through the adapter on GAME even when a group profile is
                // selected next.
                MinecraftProfileAdapter.prepare(owner, baseline.main().profile());
                ProfileRecoveryCleanupStore.Status status = baseline.cleanup();
                NativeMainSnapshot protection = baseline.main().protection();
                PlayerTransferState state = status.manifest().commit().result();
                // With activeGroup "main" the MAIN profile just read is used. Otherwise, for a
                // group such as "g1", the profile is loaded under ProfileKey.of("g1", player) at
                // the revision the committed state records for "g1".
                if (state.activeGroup().equals("main")) {
                    return CompletableFuture.completedFuture(new Selected(
                            status, protection, baseline.main().profile()));
                }
                // The nested IO future is flattened by thenComposeAsync, so the next stage
                // receives a Selected either way.
                return CompletableFuture.supplyAsync(() -> read(() -> {
                    if (server.isSameThread()) {
                        throw new IllegalStateException("Recovery runtime IO cannot run on GAME");
                    }
                    return new Selected(status, protection, MinecraftProfileAdapter.decode(
                            profiles.load(ProfileKey.of(state.activeGroup(), player),
                                    state.profileRevision(state.activeGroup()))));
                }), io);
            }, game).thenCompose(selected -> CompletableFuture.runAsync(() -> read(() -> {
                if (server.isSameThread()) {
                    throw new IllegalStateException("Recovery runtime IO cannot run on GAME");
                }
                // Compared by equals with the status read at baseline, which catches cleanup
                // changes made while the GAME stages ran.
                if (!cleanup.inspect(player).equals(selected.cleanup())) {
                    throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                            "Recovery cleanup changed during runtime preparation");
                }
                return null;
            }), io).thenApplyAsync(ignored -> {
                // The destination and profile are validated again because time has passed since
                // the first GAME stage.
                context.run();
                validateDestination(owner, destination, selected.cleanup());
                MinecraftProfileAdapter.prepare(owner, selected.profile());
                // Re-checked after prepare so binding sees the same player, registries and fence
                // that were validated.
                context.run();
                NativeMainSaveGuard.Lease protection = bridge.bindRecoveredFrozen(session,
                        owner, selected.cleanup(), selected.protection(), selected.profile(),
                        previousMain, fence, ProfileRecoveryPlayerHandoff.parkedLogin(owner, destination));
                ProfileRecoveryCommitStore.Receipt receipt =
                        selected.cleanup().manifest().commit();
                // Every Frozen field comes from the committed receipt read at baseline, the
                // captured fence and the lease the bridge returns.
                return new Frozen(session, selected.cleanup().manifest().cleanupId(),
                        receipt.result().revision(), receipt.result().activeGroup(),
                        receipt.position(), fence.generation(), protection);
            }, game));
            // The release is attached to the internal chain, and copy() hands callers a dependent
            // future. Completing or cancelling the copy therefore cannot skip the release or
            // complete the work itself.
            return work.whenComplete((value, error) -> {
                players.remove(player);
                operations.release();
            }).copy();
        } catch (RuntimeException refused) {
            // Synchronous refusals from context, verify or executor submission release both holds
            // and come back as a failed future rather than a thrown exception.
            players.remove(player);
            operations.release();
            return CompletableFuture.failedFuture(refused);
        }
    }

    /**
     * Throws unless the player stands exactly where the committed receipt says and, for a
     * non-parked login, that spot's world maps to the committed group.
     */
    private void validateDestination(ServerPlayer owner,
            ProfileRecoveryPlayerHandoff.Destination destination,
            ProfileRecoveryCleanupStore.Status status) {
        destination.verify(owner);
        ProfileRecoveryCommitStore.Receipt receipt = status.manifest().commit();
        TransferPosition expected = receipt.position();
        MinecraftServer server = owner.level().getServer();
        // Identifier.parse throws on a malformed dimension string, and that failure propagates
        // like the mismatch below.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(expected.dimension())));
        // TransferPosition equality includes the coordinates and rotations, so any movement since
        // commit fails the check. The group check uses groups.apply on the committed world id, and
        // a parked login skips it.
        if (level == null || owner.level() != level || !expected.equals(destination.target())
                || !expected.equals(position(owner))
                || (!ProfileRecoveryPlayerHandoff.parkedLogin(owner, destination)
                && !receipt.result().activeGroup().equals(
                        PlayerTransferState.group(groups.apply(expected.worldId()))))) {
            throw new IllegalStateException("Recovery runtime destination/catalog does not match committed selection");
        }
    }

    /**
     * Builds the same shape as the committed position from the live player so the two can be
     * compared by equals.
     */
    private TransferPosition position(ServerPlayer player) {
        return new TransferPosition(worldId.applyAsInt(player),
                player.level().dimension().identifier().toString(), player.getX(), player.getY(),
                player.getZ(), player.getYRot(), player.getXRot());
    }

    private record Baseline(ProfileRecoveryCleanupStore.Status cleanup,
            NativeMainFiles.VerifiedMain main) {}

    private record Selected(ProfileRecoveryCleanupStore.Status cleanup,
            NativeMainSnapshot protection, MinecraftProfileAdapter.Decoded profile) {}

    @FunctionalInterface private interface Read<T> { T get() throws IOException; }

    /**
     * Wraps both IOException and RuntimeException, including the CONFLICT and GAME-thread errors
     * thrown inside the lambdas, as the cause of a RECOVERY_REQUIRED exception. It uses
     * CompletionException so the async stage passes it through without wrapping it again.
     */
    private static <T> T read(Read<T> action) {
        try { return action.get(); }
        catch (IOException | RuntimeException failure) {
            throw new CompletionException(new ProfileStorageException(
                    ProfileStorageException.Code.RECOVERY_REQUIRED,
                    "Recovery runtime preparation failed; fences and receipt retained", failure));
        }
    }
}
