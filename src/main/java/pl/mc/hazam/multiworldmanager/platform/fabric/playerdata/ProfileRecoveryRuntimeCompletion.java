/*
 * Finishes a committed recovery by retiring its durable cleanup record on an IO thread and then
 * releasing the runtime transfer session on GAME. finish() takes a permit and a per-player slot,
 * obtains the recovery release from the bridge, and proves the destination and the release before
 * any IO. After retirement it proves the destination again on GAME, releases the session and
 * reports the commit receipt's revision, group and position. The slot and permit are returned
 * whatever the outcome, including synchronous refusals.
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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCleanupStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCommitStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/** Retires a player's durable recovery cleanup and then releases the runtime recovery session. */
public final class ProfileRecoveryRuntimeCompletion {
    private final Path root;
    private final ProfileRecoveryCleanupStore cleanup;
    private final Executor io;
    private final Executor game;
    private final Semaphore operations;

    /**
     * Filled from the retired cleanup manifest: its cleanup id and the commit receipt's revision,
     * active group and position.
     */
    public record Completed(ProfileTransferBridge.Session session, UUID cleanupId,
            long ledgerRevision, String group, TransferPosition position) {}

    /**
     * Players with a completion in progress; a second finish for the same player fails with BUSY.
     */
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public ProfileRecoveryRuntimeCompletion(Path save, ProfileStorageLimits limits,
            Executor io, Executor game) throws IOException {
        // The real path is compared with the server's resolved world path before retiring, so a
        // completion cannot act on another save.
        root = save.toRealPath();
        cleanup = new ProfileRecoveryCleanupStore(root, Objects.requireNonNull(limits),
                SharedConstants.getCurrentVersion().dataVersion().version());
        this.io = Objects.requireNonNull(io); this.game = Objects.requireNonNull(game);
        operations = new Semaphore(limits.concurrentOperations());
    }

    /**
     * Must be called on GAME; the session is released only after the cleanup is durably retired
     * and the destination is proven again.
     */
    public CompletableFuture<Completed> finish(ServerPlayer owner, ProfileTransferBridge.Session session,
            MinecraftProfileTransferBridge bridge, ProfileRecoveryPlayerHandoff.Destination destination) {
        Objects.requireNonNull(owner); Objects.requireNonNull(session);
        Objects.requireNonNull(bridge); Objects.requireNonNull(destination);
        MinecraftServer server = owner.level().getServer();
        if (!server.isSameThread()) throw new IllegalStateException("Recovery completion requires GAME");
        // The permit is taken before the player slot, so a duplicate-player refusal gives the
        // permit back.
        UUID player = owner.getUUID(); if (!operations.tryAcquire()) return CompletableFuture.failedFuture(
                new ProfileStorageException(ProfileStorageException.Code.BUSY, "Recovery completion IO limit reached"));
        if (!players.add(player)) { operations.release(); return CompletableFuture.failedFuture(
                new ProfileStorageException(ProfileStorageException.Code.BUSY,
                        "Recovery completion already owns this player")); }
        try {
            var release = bridge.recoveryRelease(session, owner);
            var expected = release.cleanup();
            // Requires Destination.verify to pass, the committed position's dimension to be
            // loaded, the player to be in that level, and the committed position to equal the
            // destination target.
            Runnable destinationProof = () -> {
                destination.verify(owner);
                var target = expected.manifest().commit().position();
                ServerLevel level = server.getLevel(ResourceKey.create(
                        Registries.DIMENSION,
                        Identifier.parse(target.dimension())));
                if (level == null || owner.level() != level || !target.equals(destination.target()))
                    throw new IllegalStateException("Recovery completion destination/reservation changed");
            };
            // Both proofs run on GAME before IO starts; a failure is returned as a failed future
            // by the catch below.
            destinationProof.run();
            release.verify();
            CompletableFuture<Completed> work = CompletableFuture.supplyAsync(() -> {
                if (server.isSameThread()) throw new IllegalStateException("Recovery retirement IO cannot run on GAME");
                try {
                    if (!root.equals(server.getWorldPath(LevelResource.ROOT).toRealPath()))
                        throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                                "Recovery completion belongs to another active save");
                    // Retirement must return the same generation that was expected; any other
                    // result is a CONFLICT and the session stays held.
                    var retired = cleanup.retire(expected);
                    if (!retired.equals(expected)) throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                            "Recovery retirement returned another generation");
                    return expected;
                } catch (IOException failure) { throw new CompletionException(failure); }
            }, io).thenApplyAsync(retired -> {
                // The destination is re-proven first, so a player who moved during IO keeps the
                // session unreleased.
                destinationProof.run(); release.release();
                ProfileRecoveryCommitStore.Receipt receipt = retired.manifest().commit();
                return new Completed(session, retired.manifest().cleanupId(), receipt.result().revision(),
                        receipt.result().activeGroup(), receipt.position());
            }, game);
            // Releases the slot and permit on any outcome; copy() keeps a caller's completion or
            // cancellation from skipping that release.
            return work.whenComplete((value, error) -> { players.remove(player); operations.release(); }).copy();
        } catch (RuntimeException refusal) {
            players.remove(player); operations.release(); return CompletableFuture.failedFuture(refusal);
        }
    }
}
