/*
 * Produces what a player logs in with: the ledger state, the verified main-file baseline and the
 * decoded profile of the active group. A player who already has a ledger goes through load. load
 * checks that the state is stable and reads the main baseline. For a non-main active group, it
 * decodes the stored profile at the revision the ledger records. A player with no ledger is
 * enrolled from its existing main files. saveNewMain instead writes a never-saved player's first
 * main profile through a one-step checkpoint transfer. Between steps the ledger is reread and
 * retired recovery is rechecked, so a concurrent change fails with CONFLICT instead of returning
 * stale data.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryAssessment;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/** Loads the verified main profile and ledger state a player logs in with. */
public final class ProfileLoginPreparation {
	private final TransferLedgerStore ledger;
	private final PlayerProfileStore profiles;
	private final NativeMainFiles main;
	private final EnrollmentProbe enrollmentProbe;
	public ProfileLoginPreparation(TransferLedgerStore ledger, PlayerProfileStore profiles,
			NativeMainFiles main) {
		// The public constructor installs a probe that does nothing at either enrollment boundary.
		this(ledger, profiles, main, boundary -> { });
	}
	ProfileLoginPreparation(TransferLedgerStore ledger, PlayerProfileStore profiles, NativeMainFiles main,
			EnrollmentProbe probe) {
		this.ledger = Objects.requireNonNull(ledger);
		this.profiles = Objects.requireNonNull(profiles);
		this.main = Objects.requireNonNull(main);
		this.enrollmentProbe = Objects.requireNonNull(probe);
	}

	/**
	 * Enrolls a player with no ledger from its existing main files. The initial main is verified
	 * on both sides of the ledger write, and retired recovery is required three times, so a change
	 * made between the steps is caught before anything is returned.
	 */
	public Prepared loadOrEnrollMain(UUID player) throws IOException {
		Objects.requireNonNull(player);
		Optional<PlayerTransferState> known = ledger.findForEnrollment(player);
		if (known.isPresent()) {
			return load(player, known.get());
		}
		main.requireRetiredRecovery(player);
		NativeMainFiles.InitialMain initial = main.initialMain(player);
		// The probe lets a caller run code at the named boundary; an IOException thrown there
		// aborts enrollment.
		enrollmentProbe.at("before-ledger");
		main.verifyInitialMain(player, initial);
		main.requireRetiredRecovery(player);
		PlayerTransferState state = ledger.initialize(player);
		enrollmentProbe.at("after-ledger");
		main.verifyInitialMain(player, initial);
		// If the reread ledger differs from the state that initialize returned, another writer
		// intervened, and the enrollment is refused.
		if (!ledger.load(player).equals(state)) {
			throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
					"Player ledger changed during first profile enrollment");
		}
		main.requireRetiredRecovery(player);
		// For a fresh enrollment the baseline's own profile is the active profile.
		return new Prepared(state, initial.baseline(), initial.baseline().profile());
	}

	/** Enrolls a never-saved player by writing its first main profile as a checkpoint transfer. */
	Prepared saveNewMain(MinecraftProfileAdapter.Captured capture, TransferPosition position, UUID attempt)
			throws IOException {
		UUID player = capture.playerId();
		// Refuses if any ledger exists, so this path runs only for a player with neither a ledger
		// nor saved main files.
		if (ledger.findForEnrollment(player).isPresent()) {
			throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
					"New-player enrollment refused: a player ledger already exists");
		}
		main.requireNeverSaved(player);
		PlayerTransferState state = ledger.initialize(player);
		// The pending transfer goes from main to main at the same position as a CHECKPOINT, with a
		// new transfer id and the caller's attempt id. Each save passes the revision of the state
		// it replaces.
		PlayerTransferState started = ledger.save(state.begin(new PlayerTransferState.Pending(UUID.randomUUID(),
				attempt, "main", "main", position, position, PlayerTransferState.Phase.STARTED,
				PlayerTransferState.Kind.CHECKPOINT)), state.revision());
		// Main files are written while the ledger shows the transfer as STARTED; the ledger then
		// marks it prepared with an empty map and finishes it.
		main.saveNewPlayer(capture, started);
		PlayerTransferState ready = ledger.save(started.prepared(Map.of()), started.revision());
		PlayerTransferState finished = ledger.save(ready.finish(true), ready.revision());
		// retirePackages receives both the prepared state and the finished state.
		main.retirePackages(ready, finished);
		// Reloading through the ledger applies the same stability and conflict checks as an
		// ordinary login.
		return load(player);
	}

	public Prepared load(UUID player) throws IOException {
		PlayerTransferState state = ledger.load(Objects.requireNonNull(player));
		return load(player, state);
	}

	private Prepared load(UUID player, PlayerTransferState state) throws IOException {
		// Unstable ledger state is rejected before any profile file is read.
		ProfileRecoveryAssessment.requireStable(state);
		main.requireRetiredRecovery(player);
		NativeMainFiles.VerifiedMain baseline = main.loadForLogin(player);
		// The main group reuses the verified baseline. Any other group is read from the profile
		// store at the revision the ledger records for that group, then decoded.
		MinecraftProfileAdapter.Decoded active = state.activeGroup().equals("main") ? baseline.profile()
				: MinecraftProfileAdapter.decode(profiles.load(ProfileKey.of(state.activeGroup(), player),
				state.profileRevision(state.activeGroup())));
		// A ledger that moved while files were read means the decoded data may not match it, so
		// the result is discarded with CONFLICT.
		if (!ledger.load(player).equals(state)) {
			throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
					"Player ledger changed while preparing login; do not apply stale profile data");
		}
		main.requireRetiredRecovery(player);
		return new Prepared(state, baseline, active);
	}

	public static final class Prepared {
		private final PlayerTransferState state;
		private final NativeMainFiles.VerifiedMain main;
		private final MinecraftProfileAdapter.Decoded active;
		/**
		 * claim flips this with compareAndSet, so of two concurrent claims exactly one succeeds.
		 */
		private final AtomicBoolean consumed = new AtomicBoolean();
		private Prepared(PlayerTransferState state, NativeMainFiles.VerifiedMain main,
				MinecraftProfileAdapter.Decoded active) {
			this.state = state;
			this.main = main;
			this.active = active;
		}
		public PlayerTransferState state() { return state; }
		NativeMainFiles.VerifiedMain main() { return main; }
		MinecraftProfileAdapter.Decoded active() { return active; }
		/** Marks the payload consumed; a second claim fails. */
		void claim() {
			if (!consumed.compareAndSet(false, true)) {
				throw new IllegalStateException("Login profile payload was already consumed");
			}
		}
	}

	/**
	 * Hook called during enrollment with the boundary names before-ledger and after-ledger.
	 */
	@FunctionalInterface
	interface EnrollmentProbe {
		void at(String boundary) throws IOException;
	}
}
