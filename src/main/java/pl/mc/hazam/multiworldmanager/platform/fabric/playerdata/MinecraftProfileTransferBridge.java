/*
 * Ties live server players to durable profile transactions by keeping one Binding per player UUID,
 * which holds its session, active profile group, mutation fence, native MAIN lease and lifecycle
 * flags. The bind methods create bindings for verified MAIN players, prepared or parked logins and
 * recovered players, and the complete, discard and unbind methods release what those bindings
 * hold. resolve turns an admitted world move into a Transfer, and prepareCheckpoint returns a
 * Save; each freezes and captures on the server thread, then hands a snapshot whose persistAndLoad
 * must run off that thread. Binding state is read and changed behind thread(). Failures call
 * quarantine, which marks the binding and keeps a fence held, so later operations are denied until
 * recovery.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSaveGuard;
import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSnapshot;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfile;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileCodec;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfilePublication;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.MainPublication;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCleanupStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCommitStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileCheckpointBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileLogoutBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileRespawnBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.NativeMainSaveHooks;

/**
 * Wires each real server session to pure prepared profile publication.
 */
public final class MinecraftProfileTransferBridge implements ProfileTransferBridge,
        ProfileCheckpointBridge, ProfileLogoutBridge, ProfileRespawnBridge {
    /**
     * Cap on bindings with loginPending set at the same time; bindPrepared and
     * verifyRecoveryAvailable count pending bindings and refuse a new one once this many exist.
     */
    private static final int PENDING_LOGINS = 2;
    private final MinecraftServer server;
    private final PlayerProfileStore profiles;
    private final PlayerProfileCodec codec;
    private final NativeMainFiles nativeMain;
    private final ProfileStorageLimits limits;
    /**
     * Asynchronously prepares the native world movement for a transfer ticket; resolve turns its
     * outcome into a Decision.
     */
    private final Admission admission;
    /**
     * Maps a world id to a raw group name; callers always pass the result through
     * PlayerTransferState.group before comparing it with a binding's active group.
     */
    private final IntFunction<String> group;
    /**
     * Reads the world id the live player is currently in. It is null when the seven-argument
     * constructor is used, and then prepareCheckpoint throws CaptureRefused and recovery adoption
     * and release fail as stale.
     */
    private final ToIntFunction<ServerPlayer> worldId;

    /**
     * The returned stage may complete with a null Movement to refuse entry, or complete
     * exceptionally; resolve reports both as Denied, closing a movement that arrived together with
     * an error.
     */
    public interface Admission {
        CompletionStage<Movement> prepare(ProfileTransferBridge.Ticket ticket, ServerPlayer player);
    }

    /** Prepared native movement; restore undoes a move after failure. */
    public interface Movement {
        /**
         * Position the player is expected to occupy before the move; Transfer checks the live
         * player against it with exact equality.
         */
        TransferPosition source();

        /**
         * Position the player must occupy right after a successful move.
         */
        TransferPosition target();

        /**
         * Returns false when the native move is refused; Transfer.apply turns false into an
         * exception inside the mutation fence, and moveWithinGroup restores instead.
         */
        boolean move(ServerPlayer player);

        /**
         * Returns false when the player could not be put back; every caller throws on false rather
         * than continuing.
         */
        boolean restore(ServerPlayer player);

        void close();

        /**
         * Defaults to close; discardDetached calls it for a movement left reserved by a
         * quarantined Transfer.
         */
        default void discard() {
            close();
        }
    }

    /**
     * Mutable state for one bound session; every field is read and written on the server thread
     * through the outer bridge's methods, and the binding is discarded only through unbindMain,
     * discardUnplaced, discardDetached or completeDisconnect.
     */
    static final class Binding {
        final ProfileTransferBridge.Session session;
        ServerPlayer player;
        /**
         * Group whose data the live player currently carries; starts as MAIN and changes only
         * after a transfer mutation or its rollback, or when a bind copies it from the durable
         * state.
         */
        String activeGroup = "main";
        /**
         * Handed to each source or checkpoint snapshot, and cleared by finish once that snapshot
         * reports its native MAIN save went through.
         */
        boolean firstNative;
        boolean quarantined;
        /**
         * True from a login or recovery bind until completeLogin, RecoveryRelease.release or
         * discardUnplaced; while set, only LOGIN-cause transfers are admitted and checkpoints are
         * refused.
         */
        boolean loginPending;
        /**
         * Set by a finished LOGOUT checkpoint; afterwards resolve denies and checkpoints refuse,
         * and completeDisconnect requires it.
         */
        boolean logoutSaved;
        /**
         * Profile capture taken when the login was bound; completeLogin and RecoveryRelease.verify
         * require the live player to still have the same profile.
         */
        MinecraftProfileAdapter.Captured loginBaseline;
        /**
         * Profile captured after the logout checkpoint finished; completeDisconnect quarantines if
         * the player changed after it.
         */
        MinecraftProfileAdapter.Captured logoutBaseline;
        /**
         * Native MAIN save lease; kept while the player is away from MAIN or a login is pending,
         * and cleared when released.
         */
        NativeMainSaveGuard.Lease main;
        /**
         * Mutation fence lease; non-null while a transaction, a pending login, a logout handoff or
         * a quarantine holds the player frozen.
         */
        ProfileMutationFence.Lease fence;
        /**
         * Non-null only for a binding adopted from recovery; completeLogin and discardUnplaced
         * refuse such bindings, so only RecoveryRelease can finish them.
         */
        ProfileRecoveryCleanupStore.Status recoveryCleanup;
        /**
         * Registry access object seen at recovery adoption, compared by reference in
         * RecoveryRelease.verify.
         */
        Object recoveryRegistries;
        /**
         * Advancement manager seen at recovery adoption, compared by reference in
         * RecoveryRelease.verify.
         */
        Object recoveryAdvancements;
        /**
         * Movement stored by a quarantined Transfer, discarded later by discardDetached.
         */
        Movement recoveryReservation;
        /**
         * When true and the player is not yet in the player list, RecoveryRelease.verify skips the
         * world-to-group match.
         */
        boolean recoveryParked;

        Binding(ProfileTransferBridge.Session session, ServerPlayer player, boolean firstNative) {
            this.session = session;
            this.player = player;
            this.firstNative = firstNative;
        }
    }

    /**
     * One binding per player UUID; available refuses duplicates and caps the map at 256 entries,
     * and HashMap is unsynchronized, which is why every access goes through thread().
     */
    private final Map<UUID, Binding> bindings = new HashMap<>();

    public MinecraftProfileTransferBridge(MinecraftServer server, PlayerProfileStore profiles,
            PlayerProfileCodec codec, NativeMainFiles nativeMain, ProfileStorageLimits limits,
            Admission admission, IntFunction<String> group) {
        // Without a world resolver, checkpoints and recovery adoption are refused; transfers and
        // logins still work.
        this(server, profiles, codec, nativeMain, limits, admission, group, null);
    }

    public MinecraftProfileTransferBridge(MinecraftServer server, PlayerProfileStore profiles,
            PlayerProfileCodec codec, NativeMainFiles nativeMain, ProfileStorageLimits limits,
            Admission admission, IntFunction<String> group, ToIntFunction<ServerPlayer> worldId) {
        this.server = Objects.requireNonNull(server);
        this.profiles = Objects.requireNonNull(profiles);
        this.codec = Objects.requireNonNull(codec);
        this.nativeMain = Objects.requireNonNull(nativeMain);
        this.limits = Objects.requireNonNull(limits);
        this.admission = Objects.requireNonNull(admission);
        this.group = Objects.requireNonNull(group);
        this.worldId = worldId;
    }

    /** Binds a verified native MAIN player without a pending login. */
    public void bindVerifiedMain(ProfileTransferBridge.Session session, ServerPlayer player,
            boolean firstNative) {
        // Unlike the other binds this holds no fence or lease and leaves loginPending false, so
        // the binding starts on MAIN and can later be dropped by unbindMain directly.
        thread();
        available(session, player);
        bindings.put(player.getUUID(), new Binding(session, player, firstNative));
    }

    /**
     * Binds a pending login and applies the prepared active profile under a
     * fresh mutation fence.
     */
    public void bindPrepared(ProfileTransferBridge.Session session, ServerPlayer player,
            int admittedWorld, ProfileLoginPreparation.Prepared prepared) {
        // No inherited fence, not parked and apply set: the durable group must match the admitted
        // world, a fresh fence is held and the prepared active profile is written onto the player.
        bindPrepared(session, player, admittedWorld, prepared, null, false, true);
    }

    /**
     * Binds a not-yet-placed login, inheriting the caller's mutation fence.
     */
    public void bindLoginAtDestination(ProfileTransferBridge.Session session,
            ServerPlayer player, int world, ProfileLoginPreparation.Prepared prepared,
            ProfileMutationFence.Lease fence) {
        // A player-list entry under this UUID means the player is already placed, which this
        // parked form is not meant for.
        if (server.getPlayerList().getPlayer(player.getUUID()) != null) {
            throw new IllegalStateException("Login parking requires an unplaced player");
        }
        // Parked skips the world-to-group check, because the player's final world is decided later
        // by a LOGIN-cause transfer through resolve.
        bindPrepared(session, player, world, prepared, Objects.requireNonNull(fence), true, true);
    }

    /**
     * Binds an initial MAIN checkpoint without applying it; the live player
     * must already match the prepared profile.
     */
    void bindFirstSaved(ProfileTransferBridge.Session session, ServerPlayer player, int world,
            ProfileLoginPreparation.Prepared prepared, ProfileMutationFence.Lease fence) {
        // Accepts only a state whose active group is MAIN, whose revision is exactly 4 and which
        // records no secondary profiles; anything else throws below.
        if (prepared.state().activeGroup().equals("main")
                && prepared.state().revision() == 4L
                && prepared.state().profiles().isEmpty()) {
            // apply is false, so the live player is not overwritten; bindPrepared instead requires
            // it to match prepared.active() under the inherited fence.
            bindPrepared(session, player, world, prepared, Objects.requireNonNull(fence), true, false);
            return;
        }
        throw new IllegalArgumentException("Not an initial completed MAIN checkpoint");
    }

    private void bindPrepared(ProfileTransferBridge.Session session, ServerPlayer player,
            int admittedWorld, ProfileLoginPreparation.Prepared prepared,
            ProfileMutationFence.Lease inherited, boolean parked, boolean apply) {
        thread();
        available(session, player);
        Objects.requireNonNull(prepared);
        // Counts bindings already waiting in login; with PENDING_LOGINS at 2, a third concurrent
        // login is refused before anything is held.
        if (bindings.values().stream().filter(value -> value.loginPending).count()
                >= PENDING_LOGINS) {
            throw new IllegalStateException("Player profile login handoff is busy");
        }
        PlayerTransferState state = prepared.state();
        // The durable state must belong to this session's player, and unless parked its active
        // group must equal the group of the world the player was admitted to.
        if (!state.playerId().equals(session.playerId())
                || (!parked && !state.activeGroup()
                        .equals(PlayerTransferState.group(group.apply(admittedWorld))))) {
            throw new IllegalArgumentException("Login destination and durable profile group do not match");
        }
        // Preparing before any fence or lease is taken means an unpreparable profile throws with
        // nothing to release.
        MinecraftProfileAdapter.Prepared target = apply
                ? MinecraftProfileAdapter.prepare(player, prepared.active()) : null;
        // An inherited fence must still be the player's current lease; and when not applying, the
        // live capture must already equal the prepared profile, otherwise the first-save handoff
        // is stale.
        if (inherited != null && (!inherited.equals(ProfileMutationFence.currentLease(player))
                || !apply && !prepared.active().matches(
                        MinecraftProfileAdapter.capture(player, limits)))) {
            throw new IllegalStateException("New-player profile/fence changed before first-save handoff");
        }
        // Reached only after every check above passed, so a refused bind never claims the
        // preparation.
        prepared.claim();
        Binding binding = new Binding(session, player, false);
        binding.activeGroup = state.activeGroup();
        binding.loginPending = true;
        // A fence is held here only when none was inherited, which is why the refusal path below
        // releases it only in that case.
        binding.fence = inherited == null ? ProfileMutationFence.hold(player) : inherited;
        try {
            // If MAIN protection is refused, the binding has not been stored yet, so releasing our
            // own fence and rethrowing leaves no trace.
            binding.main = NativeMainSaveHooks.holdMain(server, prepared.main().protection());
        } catch (RuntimeException refusal) {
            if (inherited == null) {
                ProfileMutationFence.release(server, binding.fence);
            }
            throw refusal;
        }
        // Stored before applying, so that a failure below leaves a quarantined binding in the map
        // holding the fence and lease, and later calls see it as needing recovery.
        bindings.put(player.getUUID(), binding);
        try {
            if (apply) {
                // Writes the prepared profile onto the player inside the fence's restore path, so
                // the fence itself is not released by the write.
                ProfileMutationFence.restore(server, binding.fence, () -> {
                    target.apply(player);
                    return null;
                });
            }
            // Baseline is taken after the write, so completeLogin compares against the profile the
            // player actually received.
            binding.loginBaseline = MinecraftProfileAdapter.capture(player, limits);
        } catch (RuntimeException failure) {
            quarantine(binding, null);
            throw failure;
        }
    }

    /** Releases login protection once the player is unchanged since binding. */
    public void completeLogin(ProfileTransferBridge.Session session) {
        thread();
        Binding binding = bound(session);
        // Recovery-adopted bindings must be released through RecoveryRelease, which verifies the
        // recovery context first.
        if (binding.recoveryCleanup != null) {
            throw new IllegalStateException("Recovery receipt retirement is required before runtime release");
        }
        if (!binding.loginPending || binding.quarantined) {
            throw new IllegalStateException("No restorable pending profile login");
        }
        try {
            // The player must still be connected, alive and carrying the exact profile captured at
            // bind time; any drift fails and quarantines below.
            if (binding.player.hasDisconnected() || !binding.player.isAlive()
                    || !binding.loginBaseline.sameProfile(MinecraftProfileAdapter.capture(binding.player, limits))) {
                throw new IllegalStateException("Player changed or disconnected before profile login handoff");
            }
            // The MAIN lease is released only when logging into MAIN; for an away group it stays
            // held so native MAIN data remains protected while the player is elsewhere.
            if (binding.activeGroup.equals("main")) {
                NativeMainSaveHooks.mainRestored(server, binding.main);
                binding.main = null;
            }
            ProfileMutationFence.release(server, binding.fence);
            binding.fence = null;
            binding.loginPending = false;
            binding.loginBaseline = null;
        } catch (RuntimeException failure) {
            // Quarantine keeps the fence held, so a failed login leaves the player frozen until
            // recovery instead of half-released.
            quarantine(binding, null);
            throw failure;
        }
    }

    /**
     * Adopts a recovered player and its MAIN lease, keeping the login pending
     * until the recovery receipt is retired.
     */
    NativeMainSaveGuard.Lease bindRecoveredFrozen(ProfileTransferBridge.Session session,
            ServerPlayer player, ProfileRecoveryCleanupStore.Status cleanup,
            NativeMainSnapshot main, MinecraftProfileAdapter.Decoded selected,
            NativeMainSaveGuard.Lease previous, ProfileMutationFence.Lease fence, boolean parked) {
        // Same thread, ownership, duplicate and pending-login checks that bindPrepared performs,
        // run before anything is adopted.
        verifyRecoveryAvailable(session, player);
        ProfileRecoveryCommitStore.Receipt receipt = cleanup.manifest().commit();
        // Rejects adoption unless the recovery cleanup finished, receipt and snapshot name this
        // player, the fence is still current, the resolver exists and reports the receipt's world,
        // and, unless parked, the receipt's active group matches that world's group.
        if (!cleanup.progress().complete() || !receipt.playerId().equals(player.getUUID())
                || !main.playerId().equals(player.getUUID())
                || !fence.equals(ProfileMutationFence.currentLease(player))
                || worldId == null || worldId.applyAsInt(player) != receipt.position().worldId()
                || !parked && !receipt.result().activeGroup()
                        .equals(PlayerTransferState.group(group.apply(receipt.position().worldId())))) {
            throw new IllegalStateException("Stale recovery runtime ownership");
        }
        // One capture serves both the match against the selected recovered profile and the login
        // baseline stored below.
        MinecraftProfileAdapter.Captured baseline = MinecraftProfileAdapter.capture(player, limits);
        if (!selected.matches(baseline)) {
            throw new IllegalStateException("Recovery runtime profile changed before adoption");
        }
        // The player must stand exactly at the receipt's recorded position before ownership is
        // taken.
        position(player, receipt.position());
        Binding binding = new Binding(session, player, false);
        binding.activeGroup = receipt.result().activeGroup();
        binding.loginPending = true;
        binding.loginBaseline = baseline;
        binding.fence = fence;
        binding.recoveryCleanup = cleanup;
        // Saved by identity so RecoveryRelease.verify can detect that either object was replaced
        // between adoption and release.
        binding.recoveryRegistries = player.registryAccess();
        binding.recoveryAdvancements = server.getAdvancements();
        binding.recoveryParked = parked;
        // adoptMain is given the previous lease and the snapshot; the lease it returns becomes
        // this binding's MAIN lease and is also returned to the caller.
        binding.main = NativeMainSaveHooks.adoptMain(server, previous, main);
        bindings.put(player.getUUID(), binding);
        return binding.main;
    }

    /**
     * Lets a caller test adoption preconditions before doing recovery work, using the same checks
     * bindRecoveredFrozen repeats.
     */
    void verifyRecoveryAvailable(ProfileTransferBridge.Session session, ServerPlayer player) {
        thread();
        available(session, player);
        if (bindings.values().stream().filter(value -> value.loginPending).count()
                >= PENDING_LOGINS) {
            throw new IllegalStateException("Player profile login handoff is busy");
        }
    }

    RecoveryRelease recoveryRelease(ProfileTransferBridge.Session session, ServerPlayer owner) {
        thread();
        Binding binding = bound(session);
        // The owner is compared by reference, so a new ServerPlayer object for the same UUID does
        // not qualify.
        if (binding.player != owner || binding.recoveryCleanup == null
                || !binding.loginPending || binding.quarantined) {
            throw new IllegalStateException("No frozen recovery binding to complete");
        }
        return new RecoveryRelease(binding);
    }

    /**
     * Snapshots the binding's cleanup status, fence and MAIN lease when created; verify compares
     * the binding against these, so any rebind or lease change afterwards makes verify and release
     * throw while protection stays held.
     */
    final class RecoveryRelease {
        private final Binding binding;
        private final ProfileRecoveryCleanupStore.Status cleanup;
        private final ProfileMutationFence.Lease fence;
        private final NativeMainSaveGuard.Lease main;
        /**
         * Set once release succeeds; verify then fails, so one release object cannot be used
         * twice.
         */
        private boolean completed;

        private RecoveryRelease(Binding binding) {
            this.binding = binding;
            cleanup = binding.recoveryCleanup;
            fence = binding.fence;
            main = binding.main;
        }

        ProfileRecoveryCleanupStore.Status cleanup() {
            return cleanup;
        }

        void verify() {
            thread();
            ServerPlayer player = binding.player;
            ProfileRecoveryCommitStore.Receipt receipt = cleanup.manifest().commit();
            // Checks the binding is still this one and still pending with the same cleanup, the
            // player is present, connected and alive, registries and advancements are the same
            // objects, fence and lease match, and the active group and live world agree with the
            // receipt.
            if (completed || bound(binding.session) != binding
                    || binding.recoveryCleanup != cleanup || !binding.loginPending
                    || binding.quarantined || player.isRemoved()
                    || player.hasDisconnected() || !player.isAlive()
                    || player.registryAccess() != binding.recoveryRegistries
                    || server.getAdvancements() != binding.recoveryAdvancements
                    || !fence.equals(binding.fence)
                    || !fence.equals(ProfileMutationFence.currentLease(player))
                    || !main.equals(binding.main)
                    || !binding.activeGroup.equals(receipt.result().activeGroup())
                    || worldId == null || worldId.applyAsInt(player)
                            != receipt.position().worldId()
                    || (!binding.recoveryParked
                            || server.getPlayerList().getPlayer(player.getUUID()) != null)
                            && !binding.activeGroup
                                    .equals(PlayerTransferState.group(group.apply(receipt.position().worldId())))) {
                throw new IllegalStateException("Frozen recovery runtime context changed; protection retained");
            }
            // After the context checks, position, the MAIN lease and the profile baseline must
            // also be unchanged; every failure here throws without releasing anything.
            position(player, receipt.position());
            NativeMainSaveHooks.verifyMainLease(server, main);
            if (!binding.loginBaseline.sameProfile(
                    MinecraftProfileAdapter.capture(player, limits))) {
                throw new IllegalStateException("Frozen recovery profile changed; protection retained");
            }
        }

        void release() {
            // Verifying first means release is all-or-nothing: if anything changed, the lease and
            // fence stay held.
            verify();
            // Only a MAIN login gives the lease back; an away group keeps its MAIN protection, as
            // in completeLogin.
            if (binding.activeGroup.equals("main")) {
                NativeMainSaveHooks.mainRestored(server, main);
                binding.main = null;
            }
            ProfileMutationFence.release(server, fence);
            binding.fence = null;
            // Clearing all recovery fields turns the binding into an ordinary, non-pending one
            // that checkpoints and transfers accept.
            binding.recoveryCleanup = null;
            binding.recoveryRegistries = null;
            binding.recoveryAdvancements = null;
            binding.recoveryParked = false;
            binding.loginBaseline = null;
            binding.loginPending = false;
            completed = true;
        }
    }

    /** Drops a binding that holds no fence or MAIN lease and is back on MAIN. */
    public void unbindMain(ProfileTransferBridge.Session session) {
        thread();
        Binding binding = bound(session);
        // Dropping is allowed only when nothing is held and the player carries MAIN, so no fence
        // or lease can be orphaned by removal.
        if (binding.quarantined || binding.fence != null || binding.main != null
                || !binding.activeGroup.equals("main")) {
            throw new IllegalStateException("Profile binding is not safely restored to MAIN");
        }
        bindings.remove(session.playerId());
    }

    /** Releases a pending login once the player list no longer owns its profile. */
    public void discardUnplaced(ProfileTransferBridge.Session session) {
        thread();
        Binding binding = bound(session);
        // Refuses quarantined, non-pending or recovery bindings, and refuses while the player list
        // still reports a profile owner for this UUID.
        if (binding.quarantined || !binding.loginPending || binding.recoveryCleanup != null
                || ((PlayerListProfileAccess) server.getPlayerList())
                        .hworld$hasProfileOwner(session.playerId())) {
            throw new IllegalStateException("Unplaced login is not safely drained");
        }
        // Unlike completeLogin, this releases the MAIN lease regardless of group, because the
        // player is leaving without ever being placed.
        if (binding.main != null) {
            NativeMainSaveHooks.mainRestored(server, binding.main);
        }
        if (binding.fence != null) {
            ProfileMutationFence.release(server, binding.fence);
        }
        bindings.remove(session.playerId());
    }

    /** Drops a detached player's binding and releases the given fence. */
    void discardDetached(ServerPlayer actor, ProfileTransferBridge.Session session,
            ProfileMutationFence.Lease fence) {
        thread();
        // The player list must no longer report a profile owner for this player before its binding
        // can be dropped.
        if (((PlayerListProfileAccess) server.getPlayerList()).hworld$hasProfileOwner(actor.getUUID())) {
            throw new IllegalStateException("Detached profile caches are still live");
        }
        Binding binding = bindings.get(actor.getUUID());
        // The passed fence is released below even when no binding exists for this player.
        if (binding != null) {
            // A null session skips the session match but the stored player object must still be
            // this actor.
            if (binding.player != actor || session != null && !binding.session.equals(session)) {
                throw new IllegalStateException("Detached profile ownership changed");
            }
            // A movement kept by quarantine is discarded so its native reservation does not
            // outlive the binding.
            if (binding.recoveryReservation != null) {
                binding.recoveryReservation.discard();
            }
            if (binding.main != null) {
                NativeMainSaveHooks.mainRestored(server, binding.main);
            }
            bindings.remove(actor.getUUID());
        }
        ProfileMutationFence.release(server, fence);
    }

    /**
     * Puts a detached, unplaced player back into a pending login under a new
     * fence. Valid only while no live player has the same UUID.
     */
    public void parkRecoveredLogin(ProfileTransferBridge.Session session) {
        thread();
        Binding binding = bound(session);
        // Requires a non-pending, non-quarantined, non-recovery binding with no fence, and no live
        // player under the same UUID.
        if (binding.loginPending || binding.quarantined || binding.fence != null
                || binding.recoveryCleanup != null
                || server.getPlayerList().getPlayer(session.playerId()) != null) {
            throw new IllegalStateException("Recovered login is not detached and ready");
        }
        binding.fence = ProfileMutationFence.hold(binding.player);
        // An existing MAIN lease is reused; otherwise one is held from the player's current MAIN
        // capture.
        if (binding.main == null) {
            binding.main = NativeMainSaveHooks.holdMain(server,
                    MinecraftProfileAdapter.captureMain(binding.player, limits)
                            .mainProtection(limits));
        }
        // Baseline taken after the fence and lease are held, so completeLogin later checks against
        // the frozen profile.
        binding.loginBaseline = MinecraftProfileAdapter.capture(binding.player, limits);
        binding.loginPending = true;
    }

    @Override
    public void completeDisconnect(ProfileTransferBridge.Session session) {
        thread();
        Binding binding = bound(session);
        // Only a binding whose LOGOUT checkpoint finished still holds its fence and logout
        // baseline; anything else has no verified handoff.
        if (binding.quarantined || !binding.logoutSaved || binding.fence == null
                || binding.logoutBaseline == null) {
            throw new IllegalStateException("Profile logout has no verified native handoff");
        }
        // The native player must already be removed and the player list must no longer report this
        // UUID's profile owner.
        if (!binding.player.isRemoved()
                || ((PlayerListProfileAccess) server.getPlayerList())
                        .hworld$hasProfileOwner(session.playerId())) {
            throw new IllegalStateException("Native player or profile caches still own this UUID");
        }
        // The profile must equal the one recorded after the logout save; a change quarantines and
        // keeps the fence.
        if (!binding.logoutBaseline.sameProfile(
                MinecraftProfileAdapter.capture(binding.player, limits))) {
            quarantine(binding, null);
            throw new IllegalStateException(
                    "Departing MAIN baseline changed before native removal ACK");
        }
        if (binding.main != null) {
            NativeMainSaveHooks.mainRestored(server, binding.main);
            binding.main = null;
        }
        // After the lease is given back, the fence is released and the binding is removed.
        ProfileMutationFence.release(server, binding.fence);
        binding.fence = null;
        bindings.remove(session.playerId());
    }

    @Override
    public CompletionStage<Decision> resolve(ProfileTransferBridge.Ticket ticket,
            PlayerTransferState stableState) {
        thread();
        Binding binding = bound(ticket.session());
        // Denials are checked in order: quarantine, a non-login cause while a login is pending, a
        // LOGIN cause without an unplaced pending actor, then a sealed logout.
        if (binding.quarantined) {
            return CompletableFuture.completedFuture(new Denied("Player profile requires recovery"));
        }
        if (binding.loginPending
                && ticket.intent().cause() != ProfileTransferBridge.Cause.LOGIN) {
            return CompletableFuture
                    .completedFuture(new Denied("Player profile login is not complete"));
        }
        if (ticket.intent().cause() == ProfileTransferBridge.Cause.LOGIN
                && (!binding.loginPending
                        || server.getPlayerList().getPlayer(binding.player.getUUID()) != null)) {
            return CompletableFuture.completedFuture(
                    new Denied("Login routing requires an unplaced fenced actor"));
        }
        if (binding.logoutSaved) {
            return CompletableFuture
                    .completedFuture(new Denied("Player profile is sealed after final save"));
        }
        // A durable group that disagrees with the binding cannot be fixed by a transfer, so the
        // binding is quarantined and the future fails rather than being denied.
        if (!stableState.activeGroup().equals(binding.activeGroup)) {
            quarantine(binding, null);
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Player baseline does not match its durable group"));
        }
        CompletableFuture<Decision> result = new CompletableFuture<>();
        try {
            // The admission callback may run on any thread; server.execute moves the decision back
            // to the server thread, where binding and movement state may be touched.
            admission.prepare(ticket, binding.player).whenComplete((move, error) -> server.execute(() -> {
                if (error != null) {
                    try {
                        // A movement delivered with an error is closed before denying; a failure
                        // while closing completes the result exceptionally instead.
                        if (move != null) {
                            move.close();
                        }
                        result.complete(new Denied("World admission failed"));
                    } catch (Throwable cleanup) {
                        result.completeExceptionally(cleanup);
                    }
                    return;
                }
                if (move == null) {
                    result.complete(new Denied("World entry refused"));
                    return;
                }
                try {
                    // A LOGIN transfer takes its source group from the binding, since the unplaced
                    // player's world is not used; other causes derive it from the movement's
                    // source world.
                    String source = ticket.intent().cause() == ProfileTransferBridge.Cause.LOGIN
                            ? binding.activeGroup : PlayerTransferState.group(group.apply(move.source().worldId()));
                    String target = PlayerTransferState.group(group.apply(move.target().worldId()));
                    Plan plan = new Plan(ticket, source, target, move.source(), move.target());
                    result.complete(new Ready(plan, new Transfer(binding, plan, move,
                            !target.equals("main")
                                    && stableState.profileRevision(target) == 0L)));
                } catch (Throwable invalid) {
                    // If building the plan fails, the movement is closed and any close failure is
                    // attached as suppressed to the original exception.
                    try {
                        move.close();
                    } catch (Throwable cleanup) {
                        invalid.addSuppressed(cleanup);
                    }
                    result.completeExceptionally(invalid);
                }
            }));
        } catch (Exception failure) {
            result.complete(new Denied("World admission failed"));
        }
        return result;
    }

    @Override
    public ProfileCheckpointBridge.Operation prepareCheckpoint(ProfileCheckpointBridge.Ticket ticket,
            PlayerTransferState state) {
        thread();
        Binding binding = bound(ticket.session());
        // A missing resolver or a login or logout in progress refuses the capture with
        // CaptureRefused, while the states below throw IllegalStateException and are treated as
        // needing recovery.
        if (worldId == null || binding.loginPending || binding.logoutSaved) {
            throw new ProfileTransferBridge.CaptureRefused(
                    "Profile checkpoint has no current world resolver or player lifecycle is not ready");
        }
        if (binding.quarantined || state.pending() != null
                || !state.activeGroup().equals(binding.activeGroup)) {
            throw new IllegalStateException("Profile checkpoint baseline requires recovery");
        }
        // The live world must still map to the active group, otherwise the checkpoint would save
        // data under the wrong group.
        int id = worldId.applyAsInt(binding.player);
        if (!binding.activeGroup.equals(PlayerTransferState.group(group.apply(id)))) {
            throw new IllegalStateException("Live world no longer matches the active profile group");
        }
        ServerPlayer player = binding.player;
        // The current location is recorded so each later step of the Save can require the player
        // to remain exactly here.
        TransferPosition position = new TransferPosition(id,
                player.level().dimension().identifier().toString(), player.getX(), player.getY(),
                player.getZ(), player.getYRot(), player.getXRot());
        return new Save(binding, ticket, position);
    }

    @Override
    public ProfileRespawnBridge.Operation prepareRespawn(
            ProfileRespawnBridge.Ticket ticket,
            PlayerTransferState state) {
        thread();
        // Respawn logic is delegated with the current binding and the same stores, group mapper,
        // resolver and limits this bridge was built with.
        return MinecraftProfileRespawn.prepare(server, bound(ticket.session()), ticket, state,
                group, worldId, profiles, codec, nativeMain, limits);
    }

    @Override
    public void afterDurableFinish(PlayerTransferState pending, PlayerTransferState finished)
            throws Exception {
        // Retiring packages is file work and must happen off the server thread, the opposite of
        // the binding methods.
        if (server.isSameThread()) {
            throw new IllegalStateException("MAIN recovery material cannot be retired on GAME");
        }
        nativeMain.retirePackages(pending, finished);
    }

    /**
     * Checkpoint operation: freezeAndCapture on the server thread, persistAndLoad on another
     * thread, then verifySaved and finish back on the server thread; quarantine may replace any
     * later step.
     */
    private final class Save implements ProfileCheckpointBridge.Operation {
        final Binding binding;
        final ProfileCheckpointBridge.Ticket ticket;
        final TransferPosition source;
        SavedCapture snapshot;
        boolean finished;

        Save(Binding binding, ProfileCheckpointBridge.Ticket ticket, TransferPosition source) {
            this.binding = binding;
            this.ticket = ticket;
            this.source = source;
        }

        @Override
        public TransferPosition position() {
            return source;
        }

        @Override
        public ProfileTransferBridge.Snapshot freezeAndCapture() {
            current();
            // Location is rechecked before the fence is held, so a moved player fails before
            // anything is frozen.
            MinecraftProfileTransferBridge.position(binding.player, source);
            binding.fence = ProfileMutationFence.hold(binding.player);
            // An away binding must hold its MAIN lease; without it the MAIN document would be
            // unprotected during the save.
            if (!binding.activeGroup.equals("main") && binding.main == null) {
                throw new IllegalStateException("Away checkpoint lacks native MAIN protection");
            }
            boolean logout = ticket.reason() == ProfileCheckpointBridge.Reason.LOGOUT;
            // MAIN groups and every logout use captureMain; away checkpoints that are not logouts
            // use the plain profile capture.
            MinecraftProfileAdapter.Captured capture = binding.activeGroup.equals(
                    "main") || logout
                ? MinecraftProfileAdapter.captureMain(binding.player, limits)
                : MinecraftProfileAdapter.capture(binding.player, limits);
            // Only an away logout needs globals: the MAIN document protected under the binding's
            // lease, later saved by saveGlobal.
            CompoundTag globals = logout && !binding.activeGroup
                    .equals("main")
                    ? NativeMainSaveHooks.protectedDocument(server, binding.main,
                    capture.nativeDocument(), limits) : null;
            snapshot = new SavedCapture(ticket, binding.activeGroup, source, capture, globals, binding.firstNative, profiles,
                    codec, nativeMain);
            return snapshot;
        }

        @Override
        public void verifySaved(ProfileTransferBridge.LoadedProfiles value) {
            current();
            // The acknowledgement must be a Saved for this ticket's operation and a capture must
            // already exist.
            if (!(value instanceof Saved saved) || !saved.operation().equals(ticket.operationId())
                    || snapshot == null) {
                throw new IllegalStateException(
                        "Frozen checkpoint changed or save acknowledgement is foreign");
            }
            unchanged();
        }

        @Override
        public void finish() {
            current();
            if (snapshot != null) {
                unchanged();
            }
            // The flag was set off-thread by persistAndLoad after a MAIN save; it is read here
            // once the save finished.
            if (snapshot != null && snapshot.nativeFlushed) {
                binding.firstNative = false;
            }
            // A logout keeps the fence held for completeDisconnect; other checkpoints, and a
            // logout that never captured, release it.
            if (snapshot != null && ticket.reason() == ProfileCheckpointBridge.Reason.LOGOUT) {
                // An away logout has saved MAIN globals, and the decoded MAIN returned by
                // saveGlobal is written back onto the player before the logout baseline is taken.
                if (snapshot.restoredMain != null) {
                    MinecraftProfileAdapter.Prepared restored = MinecraftProfileAdapter
                            .prepare(binding.player, snapshot.restoredMain);
                    ProfileMutationFence.restore(server, binding.fence, () -> {
                        restored.apply(binding.player);
                        return null;
                    });
                    // Applying the restored MAIN must not move the player; the position is
                    // rechecked against the checkpoint source.
                    MinecraftProfileTransferBridge.position(binding.player, source);
                }
                binding.logoutBaseline = MinecraftProfileAdapter.capture(binding.player, limits);
                binding.logoutSaved = true;
            } else if (binding.fence != null) {
                ProfileMutationFence.release(server, binding.fence);
                binding.fence = null;
            }
            finished = true;
        }

        /**
         * The captured profile (or native document on logout), the live world
         * and the position must all remain unchanged.
         */
        private void unchanged() {
            boolean logout = ticket.reason() == ProfileCheckpointBridge.Reason.LOGOUT;
            // A logout compares the native MAIN document, matching what freezeAndCapture captured
            // for a logout.
            MinecraftProfileAdapter.Captured current = logout
                    ? MinecraftProfileAdapter.captureMain(binding.player, limits)
                    : MinecraftProfileAdapter.capture(binding.player, limits);
            // The world and its group must match the checkpoint source, and the chosen comparison
            // must report no change; the position is then checked as well.
            if (worldId.applyAsInt(binding.player) != source.worldId()
                    || !binding.activeGroup.equals(PlayerTransferState.group(group.apply(
                            source.worldId())))
                    || !(logout ? snapshot.capture.sameNativeDocument(current)
                            : snapshot.capture.sameProfile(current))) {
                throw new IllegalStateException("Frozen checkpoint data or inventory assignment changed");
            }
            MinecraftProfileTransferBridge.position(binding.player, source);
        }

        @Override
        public void quarantine(Throwable failure) {
            // The failure is not kept; the binding is quarantined and no movement is stored.
            MinecraftProfileTransferBridge.this.quarantine(binding, null);
        }

        private void current() {
            thread();
            // Refuses a finished Save, a binding replaced or quarantined since preparation, or one
            // already sealed by logout.
            if (finished || bound(ticket.session()) != binding || binding.quarantined
                    || binding.logoutSaved) {
                throw new IllegalStateException("Stale or quarantined checkpoint binding");
            }
        }
    }

    /**
     * Snapshot carried from the server thread to the file thread; it records the creating thread
     * so persistAndLoad can refuse to run there.
     */
    private static final class SavedCapture implements ProfileTransferBridge.Snapshot {
        final ProfileCheckpointBridge.Ticket ticket;
        final String group;
        final TransferPosition position;
        final MinecraftProfileAdapter.Captured capture;
        final boolean firstNative;
        final CompoundTag globals;
        final PlayerProfileStore profiles;
        final PlayerProfileCodec codec;
        final NativeMainFiles main;
        final Thread game = Thread.currentThread();
        /**
         * Written off-thread in persistAndLoad and read on the server thread in Save.finish, hence
         * volatile.
         */
        volatile boolean nativeFlushed;
        /**
         * Set only by an away logout save; Save.finish writes it back onto the player.
         */
        volatile MinecraftProfileAdapter.Decoded restoredMain;

        SavedCapture(ProfileCheckpointBridge.Ticket ticket, String group,
                TransferPosition position, MinecraftProfileAdapter.Captured capture,
                CompoundTag globals, boolean firstNative, PlayerProfileStore profiles,
                PlayerProfileCodec codec, NativeMainFiles main) {
            this.ticket = ticket;
            this.group = group;
            this.position = position;
            this.capture = capture;
            this.firstNative = firstNative;
            this.globals = globals;
            this.profiles = profiles;
            this.codec = codec;
            this.main = main;
        }

        @Override
        public ProfileTransferBridge.LoadedProfiles persistAndLoad(PlayerTransferState started)
                throws Exception {
            if (Thread.currentThread() == game) {
                throw new IllegalStateException("Checkpoint file operations cannot run on GAME");
            }
            PlayerTransferState.Pending pending = started.pending();
            // The STARTED journal must be a checkpoint for this player, operation, session
            // generation, group and exact source position; anything else is rejected as foreign.
            if (pending == null
                    || pending.kind() != PlayerTransferState.Kind.CHECKPOINT
                    || pending.phase() != PlayerTransferState.Phase.STARTED
                    || !started.playerId().equals(ticket.session().playerId())
                    || !pending.operationId().equals(ticket.operationId())
                    || !pending.sessionId().equals(ticket.session().generation())
                    || !pending.sourceGroup().equals(group)
                    || !pending.source().equals(position)) {
                throw new IllegalArgumentException("Foreign checkpoint journal");
            }
            // Starts from the journal's recorded revisions and updates only the checkpointed
            // group, returned as an unmodifiable copy.
            HashMap<String, Long> revisions = new HashMap<>(started.profiles());
            if (group.equals("main")) {
                main.save(capture, firstNative, started,
                        MainPublication.Role.CHECKPOINT);
                nativeFlushed = true;
            } else {
                // A secondary group must already have a revision; for example old 3 saves the
                // profile at revision 4 with 3 as the expected previous, and the map records 4.
                // incrementExact throws instead of wrapping at Long.MAX_VALUE.
                long old = started.profileRevision(group);
                if (old < 1L) {
                    throw new IllegalStateException("Checkpoint cannot initialize an unknown secondary profile");
                }
                profiles.save(capture.toProfile(codec, ProfileKey.of(group, ticket.session().playerId()),
                        Math.incrementExact(old)), old, started,
                        ProfilePublication.Role.CHECKPOINT);
                revisions.put(group, old + 1L);
                // On an away logout the MAIN globals are saved as well, and the decoded result is
                // kept for Save.finish.
                if (ticket.reason() == ProfileCheckpointBridge.Reason.LOGOUT) {
                    restoredMain = main.saveGlobal(ticket.session().playerId(),
                            Objects.requireNonNull(globals), started);
                }
            }
            return new Saved(ticket.operationId(), Map.copyOf(revisions));
        }
    }

    private record Saved(UUID operation, Map<String, Long> revisions)
            implements ProfileTransferBridge.LoadedProfiles {}

    /**
     * Cross-group transfer: freezeAndCapture, persistAndLoad off-thread, apply, then finish, with
     * rollback or quarantine on failure; mutated records that the player was changed, and conflict
     * forbids rollback after the source was found altered.
     */
    private final class Transfer implements ProfileTransferBridge.Operation {
        final Binding binding;
        final ProfileTransferBridge.Plan plan;
        final Movement move;
        CapturedSource snapshot;
        Loaded loaded;
        /**
         * True when the target group had no recorded revision at resolve time.
         */
        final boolean firstTarget;
        boolean mutated;
        boolean conflict;
        boolean finished;

        Transfer(Binding binding, ProfileTransferBridge.Plan plan, Movement move, boolean firstTarget) {
            this.binding = binding; this.plan = plan; this.move = move; this.firstTarget = firstTarget;
        }

        @Override
        public ProfileTransferBridge.Snapshot freezeAndCapture() {
            current();
            position(binding.player, plan.source());
            // A login reuses the fence held at bind time and requires it to still be current;
            // other causes take a new fence here.
            if (login()) {
                if (!binding.loginPending || binding.fence == null
                        || !binding.fence.equals(ProfileMutationFence.currentLease(binding.player))) {
                    throw new IllegalStateException("Login profile fence changed");
                }
            } else {
                binding.fence = ProfileMutationFence.hold(binding.player);
            }
            // A MAIN source is captured with captureMain, which also supplies the MAIN protection
            // taken below.
            MinecraftProfileAdapter.Captured capture = plan.sourceGroup().equals("main")
                    ? MinecraftProfileAdapter.captureMain(binding.player, limits)
                    : MinecraftProfileAdapter.capture(binding.player, limits);
            if (plan.sourceGroup().equals("main")) {
                // Outside login, a MAIN source should hold no lease yet; a login may already hold
                // one from its bind.
                if (binding.main != null && !login()) {
                    throw new IllegalStateException("Unexpected existing MAIN lease");
                }
                try {
                    if (binding.main == null) {
                        binding.main = NativeMainSaveHooks
                                .holdMain(server, capture.mainProtection(limits));
                    }
                } catch (NativeMainSaveGuard.CapacityExceeded busy) {
                    throw new ProfileTransferBridge.CaptureRefused(
                            "Native MAIN protection capacity is full; original player unchanged");
                }
            } else if (binding.main == null) {
                throw new IllegalStateException("Missing native MAIN protection while away");
            }
            MinecraftProfileAdapter.Captured first = firstTarget
                    ? MinecraftProfileAdapter.initialProfile(binding.player) : null;
            snapshot = new CapturedSource(plan, capture, first, binding.firstNative, profiles,
                    codec, nativeMain);
            return snapshot;
        }

        @Override
        public void apply(ProfileTransferBridge.LoadedProfiles value) {
            current();
            // Loaded data must belong to this plan's operation; it is stored before the checks so
            // rollback can use its source profile.
            if (!(value instanceof Loaded data) || !data.operation.equals(plan.ticket().operationId())) {
                throw new IllegalArgumentException("Foreign loaded profile operation");
            }
            this.loaded = data;
            // Any change to the profile or position since capture is a conflict; rollback then
            // refuses, leaving quarantine as the way out.
            if (!snapshot.capture.sameProfile(MinecraftProfileAdapter.capture(binding.player, limits))) {
                conflict = true;
                throw new IllegalStateException("Source profile changed despite transaction fence");
            }
            try {
                position(binding.player, plan.source());
            } catch (IllegalStateException changed) {
                conflict = true;
                throw changed;
            }
            // Both the target and the inverse source are prepared before the fence mutation, so a
            // profile that cannot be prepared fails while the player is still untouched.
            MinecraftProfileAdapter.Prepared prepared = MinecraftProfileAdapter.prepare(binding.player, data.target);
            // Prevalidate native inverse replay before the point of no return.
            MinecraftProfileAdapter.prepare(binding.player, data.source);
            ProfileMutationFence.mutate(server, binding.fence, () -> {
                // Set before applying, so a failure partway through still lets rollback restore
                // the source profile and location.
                mutated = true;
                prepared.apply(binding.player);
                if (!move.move(binding.player)) {
                    throw new IllegalStateException("Native profile movement refused");
                }
                position(binding.player, plan.target());
                // The active group changes only after the profile, the movement and the target
                // position all succeeded.
                binding.activeGroup = plan.targetGroup();
                return null;
            });
        }

        @Override
        public void rollback(ProfileTransferBridge.Snapshot source) {
            current();
            // Rollback needs the snapshot this operation produced and no conflict; otherwise it
            // throws.
            if (source != snapshot || conflict) {
                throw new IllegalStateException("Source conflict requires recovery, not stale rollback");
            }
            // If apply never reached the mutation, the player is unchanged and there is nothing to
            // restore.
            if (!mutated) {
                return;
            }
            // Reapplies the loaded source profile, restores the native location and the active
            // group, all under the fence.
            MinecraftProfileAdapter.Prepared prepared = MinecraftProfileAdapter.prepare(binding.player, loaded.source);
            ProfileMutationFence.restore(server, binding.fence, () -> {
                prepared.apply(binding.player);
                if (!move.restore(binding.player)) {
                    throw new IllegalStateException("Original profile location could not be restored");
                }
                position(binding.player, plan.source());
                binding.activeGroup = plan.sourceGroup();
                return null;
            });
        }

        @Override
        public boolean moveWithinGroup() {
            current();
            position(binding.player, plan.source());
            try {
                if (move.move(binding.player)) {
                    position(binding.player, plan.target());
                    return true;
                }
            } catch (Exception failure) {
                // After an exception the player is restored; a failed restore throws with the
                // original failure as cause.
                if (!move.restore(binding.player)) {
                    throw new IllegalStateException("Same-group rollback failed", failure);
                }
                position(binding.player, plan.source());
                return false;
            }
            if (!move.restore(binding.player)) {
                throw new IllegalStateException("Same-group rollback failed");
            }
            position(binding.player, plan.source());
            return false;
        }

        @Override
        public void finish() {
            thread();
            if (finished) {
                throw new IllegalStateException("Profile operation finished twice");
            }
            if (snapshot != null && snapshot.nativeFlushed) {
                binding.firstNative = false;
            }
            // A login keeps its fence and lease for completeLogin, refreshing the baseline to the
            // profile the player now has.
            if (login()) {
                binding.loginBaseline = MinecraftProfileAdapter.capture(binding.player, limits);
                move.close(); finished = true; return;
            }
            // Arriving on MAIN gives the MAIN lease back; a player now away keeps it.
            if (binding.activeGroup.equals("main") && binding.main != null) {
                NativeMainSaveHooks.mainRestored(server, binding.main);
                binding.main = null;
            }
            move.close();
            if (binding.fence != null) {
                ProfileMutationFence.release(server, binding.fence);
                binding.fence = null;
            }
            finished = true;
        }

        @Override
        public void quarantine(Throwable failure) {
            // The movement is stored on the binding so discardDetached can discard it later.
            MinecraftProfileTransferBridge.this.quarantine(binding, move);
        }

        private boolean login() {
            return plan.ticket().intent().cause() == ProfileTransferBridge.Cause.LOGIN;
        }

        private void current() {
            thread();
            // Refuses a finished operation, a replaced or quarantined binding, and a disconnected
            // or dead player.
            if (finished || bound(plan.ticket().session()) != binding || binding.quarantined
                    || binding.player.hasDisconnected() || !binding.player.isAlive()) {
                throw new IllegalStateException("Stale, dead or disconnected player profile operation");
            }
        }
    }

    /**
     * Transfer snapshot built on the server thread; persistAndLoad saves the source group and
     * loads or creates the target group on another thread.
     */
    private static final class CapturedSource implements ProfileTransferBridge.Snapshot {
        final ProfileTransferBridge.Plan plan;
        final MinecraftProfileAdapter.Captured capture; final MinecraftProfileAdapter.Captured first;
        final boolean firstNative;
        final Thread gameThread = Thread.currentThread();
        final PlayerProfileStore profiles;
        final PlayerProfileCodec codec;
        final NativeMainFiles nativeMain;
        volatile boolean nativeFlushed;

        CapturedSource(ProfileTransferBridge.Plan plan, MinecraftProfileAdapter.Captured capture,
                MinecraftProfileAdapter.Captured first, boolean firstNative,
                PlayerProfileStore profiles, PlayerProfileCodec codec,
                NativeMainFiles nativeMain) {
            this.plan = plan; this.capture = capture; this.first = first; this.firstNative = firstNative; this.profiles = profiles;
            this.codec = codec; this.nativeMain = nativeMain;
        }

        @Override
        public ProfileTransferBridge.LoadedProfiles persistAndLoad(PlayerTransferState started) throws Exception {
            if (Thread.currentThread() == gameThread) {
                throw new IllegalStateException("Profile file operations cannot run on GAME");
            }
            PlayerTransferState.Pending pending = started.pending();
            // The STARTED journal must match this plan's operation, session generation, player and
            // both groups.
            if (pending == null || pending.phase() != PlayerTransferState.Phase.STARTED
                    || !pending.operationId().equals(plan.ticket().operationId())
                    || !pending.sessionId().equals(plan.ticket().session().generation())
                    || !started.playerId().equals(plan.ticket().session().playerId())
                    || !pending.sourceGroup().equals(plan.sourceGroup())
                    || !pending.targetGroup().equals(plan.targetGroup())) {
                throw new IllegalArgumentException("Foreign or invalid STARTED journal");
            }
            HashMap<String, Long> revisions = new HashMap<>(started.profiles());
            UUID player = plan.ticket().session().playerId();
            // A MAIN source is saved natively; a secondary source is saved at previous plus one,
            // for example 5 becomes 6 with 5 as the expected previous.
            if (plan.sourceGroup().equals("main")) {
                nativeMain.save(capture, firstNative, started,
                        MainPublication.Role.SOURCE_SNAPSHOT);
                nativeFlushed = true;
            } else {
                long previous = started.profileRevision(plan.sourceGroup());
                if (previous < 1L) {
                    throw new IllegalStateException("Source secondary profile has no recorded revision");
                }
                profiles.save(capture.toProfile(codec, ProfileKey.of(
                                plan.sourceGroup(), player), previous + 1L),
                        previous, started,
                        ProfilePublication.Role.SOURCE_SNAPSHOT);
                revisions.put(plan.sourceGroup(), previous + 1L);
            }
            // The source is decoded from the capture, which is what rollback reapplies.
            MinecraftProfileAdapter.Decoded source = capture.decoded(codec);
            MinecraftProfileAdapter.Decoded target;
            if (plan.targetGroup().equals("main")) {
                target = nativeMain.load(player);
            } else {
                ProfileKey key = ProfileKey.of(plan.targetGroup(), player);
                long previous = started.profileRevision(plan.targetGroup());
                // A missing target revision needs the first-use profile captured on the server
                // thread; it is saved at revision 1 against an expected 0, otherwise the recorded
                // revision is loaded.
                if (previous == 0L && first == null) {
                    throw new IllegalStateException("Missing explicitly prepared first-use profile");
                }
                PlayerProfile profile = previous == 0L
                        ? profiles.save(first.toProfile(codec, key, 1L), 0L, started,
                        ProfilePublication.Role.FIRST_TARGET)
                        : profiles.load(key, previous);
                revisions.put(plan.targetGroup(), profile.revision());
                target = MinecraftProfileAdapter.decode(profile);
            }
            return new Loaded(plan.ticket().operationId(), Map.copyOf(revisions), source, target);
        }
    }

    /**
     * Carries the updated revisions, the decoded source for rollback and the decoded target for
     * apply.
     */
    private record Loaded(UUID operation, Map<String, Long> revisions, MinecraftProfileAdapter.Decoded source,
            MinecraftProfileAdapter.Decoded target) implements ProfileTransferBridge.LoadedProfiles {}

    private Binding bound(ProfileTransferBridge.Session session) {
        Binding binding = bindings.get(session.playerId());
        // Session equality rejects a binding left by an older session of the same player.
        if (binding == null || !binding.session.equals(session)) {
            throw new IllegalStateException("Missing or stale profile binding");
        }
        return binding;
    }

    private void available(ProfileTransferBridge.Session session, ServerPlayer player) {
        // The session must name this player, the player must be on this server, no binding may
        // exist for the UUID, and fewer than 256 bindings may be live.
        if (!session.playerId().equals(player.getUUID())
                || player.level().getServer() != server
                || bindings.containsKey(player.getUUID()) || bindings.size() >= 256) {
            throw new IllegalStateException("Foreign, duplicate or overloaded profile binding");
        }
    }

    private void quarantine(Binding binding, Movement reservation) {
        thread();
        // The binding stays in the map and keeps or gains a fence, so the player remains frozen
        // and later operations see quarantined.
        binding.quarantined = true;
        binding.recoveryReservation = reservation;
        if (binding.fence == null) {
            binding.fence = ProfileMutationFence.hold(binding.player);
        }
    }

    private static void position(ServerPlayer player, TransferPosition expected) {
        // Comparison is exact on dimension, coordinates and rotation; any drift, even a tiny float
        // difference, fails the transaction step.
        if (!player.level().dimension().identifier().toString().equals(expected.dimension())
                || player.getX() != expected.x() || player.getY() != expected.y()
                || player.getZ() != expected.z() || player.getYRot() != expected.yaw()
                || player.getXRot() != expected.pitch()) {
            throw new IllegalStateException("Player profile location does not match transaction plan");
        }
    }

    private void thread() {
        // Binding state and the player are touched only on the server thread.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Player profile bridge requires GAME");
        }
    }
}
