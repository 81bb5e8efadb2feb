/*
 * Admits a player on first connection by saving its first main profile and starting a transfer
 * session for it. prepare is called on the server thread with the player's fence lease. It records
 * the player's position and admitted group and builds a context check. The pipeline then
 * alternates between executors. On IO it confirms the player is neither enrolled nor saved, and
 * later saves the first main through ProfileLoginPreparation.saveNewMain. On the game executor it
 * captures the profile, confirms it is unchanged, starts the session and binds it through the
 * bridge. Before each game step the context check reruns, together with the caller's admission
 * check. A semaphore sized from the limits bounds concurrent admissions, and a set allows one
 * admission per UUID.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferCoordinator;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/**
 * First-connection admission: absence validation and the first save run on the
 * IO executor; every live ServerPlayer step returns to GAME and rechecks the
 * admission context under the player's fence.
 */
public final class ProfileNewPlayerPreparation {
	/**
	 * Result of an admission: the started session, the revision of the saved ledger state and the
	 * admitted position.
	 */
	public record Frozen(ProfileTransferBridge.Session session, long ledgerRevision, TransferPosition position) { }
	/**
	 * Carries a capture taken on GAME, together with the result of saving it on IO, to the next
	 * GAME step.
	 */
	private record Saved(MinecraftProfileAdapter.Captured capture,
			ProfileLoginPreparation.Prepared prepared) { }
	/**
	 * Lets IO steps throw IOException; read converts it for the future chain.
	 */
	@FunctionalInterface private interface Read<T> { T run() throws IOException; }

	private final Path root;
	private final ProfileStorageLimits limits;
	private final TransferLedgerStore ledger;
	private final NativeMainFiles main;
	private final ProfileLoginPreparation login;
	private final Executor io;
	private final Executor game;
	/**
	 * Maps a world id to its group name; the group seen at admission must still match at every
	 * recheck.
	 */
	private final IntFunction<String> groups;
	private final ToIntFunction<ServerPlayer> worldId;
	/**
	 * Permits for concurrent admissions, sized by limits.concurrentOperations().
	 */
	private final Semaphore operations;
	/**
	 * UUIDs with an admission in progress.
	 */
	private final Set<UUID> players = ConcurrentHashMap.newKeySet();

	public ProfileNewPlayerPreparation(Path save, ProfileStorageLimits limits, Executor io, Executor game,
			IntFunction<String> groups, ToIntFunction<ServerPlayer> worldId) throws IOException {
		// The save directory is resolved to its real path; the IO step compares it with the
		// server's world root.
		this.root = save.toRealPath();
		this.limits = Objects.requireNonNull(limits);
		this.io = Objects.requireNonNull(io);
		this.game = Objects.requireNonNull(game);
		this.groups = Objects.requireNonNull(groups);
		this.worldId = Objects.requireNonNull(worldId);
		this.ledger = new TransferLedgerStore(root);
		this.main = new NativeMainFiles(root, limits);
		this.login = new ProfileLoginPreparation(ledger,
				new PlayerProfileStore(root, limits, SharedConstants.getCurrentVersion().dataVersion().version()),
				main);
		this.operations = new Semaphore(limits.concurrentOperations());
	}

	public CompletableFuture<Frozen> prepare(ServerPlayer owner, ProfileMutationFence.Lease fence,
			ProfileTransferCoordinator coordinator, MinecraftProfileTransferBridge bridge,
			Runnable verifyAdmission) {
		Objects.requireNonNull(owner);
		Objects.requireNonNull(fence);
		Objects.requireNonNull(coordinator);
		Objects.requireNonNull(bridge);
		Objects.requireNonNull(verifyAdmission);
		MinecraftServer server = owner.level().getServer();
		if (!server.isSameThread()) {
			throw new IllegalStateException("New-player admission requires GAME");
		}
		UUID player = owner.getUUID();
		// tryAcquire fails at once with BUSY instead of waiting when every permit is taken.
		if (!operations.tryAcquire()) {
			return CompletableFuture.failedFuture(new ProfileStorageException(
					ProfileStorageException.Code.BUSY, "New-player admission is full"));
		}
		// A second admission for the same UUID is refused, and the permit just taken is returned.
		if (!players.add(player)) {
			operations.release();
			return CompletableFuture.failedFuture(new ProfileStorageException(
					ProfileStorageException.Code.BUSY, "New-player admission already owns this UUID"));
		}
		try {
			// Registries and advancements are kept by identity, so a replaced instance between
			// steps fails the context check.
			RegistryAccess registries = owner.registryAccess();
			ServerAdvancementManager advancements = server.getAdvancements();
			TransferPosition position = new TransferPosition(worldId.applyAsInt(owner),
					owner.level().dimension().identifier().toString(), owner.getX(), owner.getY(), owner.getZ(),
					owner.getYRot(), owner.getXRot());
			String admittedGroup = groups.apply(position.worldId());
			// Position and rotation are compared with exact equality, so any movement, even by a
			// fraction of a block, aborts the admission. The fence must still be this player
			// instance's current lease.
			Runnable context = () -> {
				if (!server.isSameThread() || owner.isRemoved() || owner.hasDisconnected() || !owner.isAlive()
						|| owner.registryAccess() != registries || server.getAdvancements() != advancements
						|| !fence.equals(ProfileMutationFence.currentLease(owner))
						|| worldId.applyAsInt(owner) != position.worldId()
						|| !admittedGroup.equals(groups.apply(position.worldId()))
						|| server.getLevel(owner.level().dimension()) != owner.level()
						|| !owner.level().dimension().identifier().toString().equals(position.dimension())
						|| owner.getX() != position.x() || owner.getY() != position.y() || owner.getZ() != position.z()
						|| owner.getYRot() != position.yaw() || owner.getXRot() != position.pitch()) {
					throw new IllegalStateException("New-player admission context changed");
				}
				verifyAdmission.run();
			};
			// Running the check once up front makes a setup failure fail the returned future
			// before any async work starts.
			context.run();
			CompletableFuture<Frozen> work = CompletableFuture.runAsync(() -> read(() -> {
				// The IO step must run off the server thread and against the same world root that
				// this instance was built for.
				if (server.isSameThread() || !root.equals(server.getWorldPath(LevelResource.ROOT)
						.toAbsolutePath().normalize())) {
					throw new IllegalStateException("Invalid new-player IO/save context");
				}
				// Absence is confirmed before anything is captured: the player must have no ledger
				// and no saved main files.
				if (ledger.findForEnrollment(player).isPresent()) {
					throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
							"Player is already enrolled");
				}
				main.requireNeverSaved(player);
				return null;
			}), io).thenApplyAsync(ignored -> {
				context.run();
				return MinecraftProfileAdapter.captureMain(owner, limits);
			}, game).thenApplyAsync(capture -> read(() -> {
				if (server.isSameThread()) {
					throw new IllegalStateException("First profile save cannot run on GAME");
				}
				// Each save gets a new attempt id.
				return new Saved(capture, login.saveNewMain(capture, position, UUID.randomUUID()));
			}), io).thenComposeAsync(saved -> {
				context.run();
				// Recapturing and comparing with the saved capture catches any change to the
				// player's data while the save ran on IO.
				unchanged(owner, saved.capture());
				// The session is started from the saved ledger state and bound on GAME only after
				// one more context and data check.
				return coordinator.startSession(player, saved.prepared().state()).thenApplyAsync(session -> {
					context.run();
					unchanged(owner, saved.capture());
					bridge.bindFirstSaved(session, owner, position.worldId(), saved.prepared(), fence);
					return new Frozen(session, saved.prepared().state().revision(), position);
				}, game);
			}, game);
			// The permit and the UUID slot are freed on success and failure alike. copy() returns
			// a dependent future, so completing or cancelling it does not affect this cleanup
			// stage.
			return work.whenComplete((result, error) -> {
				players.remove(player);
				operations.release();
			}).copy();
		} catch (Throwable error) {
			players.remove(player);
			operations.release();
			return CompletableFuture.failedFuture(error);
		}
	}

	private void unchanged(ServerPlayer owner, MinecraftProfileAdapter.Captured expected) {
		// Equality of the two captures is decided by sameNativeDocument.
		if (!expected.sameNativeDocument(MinecraftProfileAdapter.captureMain(owner, limits))) {
			throw new IllegalStateException("New-player data changed before first-save handoff");
		}
	}

	private static <T> T read(Read<T> action) {
		try {
			return action.run();
		} catch (IOException failure) {
			// Wrapping the IOException in CompletionException lets it pass through the future
			// chain as the cause.
			throw new CompletionException(failure);
		}
	}
}
