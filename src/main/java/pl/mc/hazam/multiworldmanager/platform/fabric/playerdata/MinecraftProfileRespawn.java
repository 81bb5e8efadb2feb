/*
 * Runs one profile-aware respawn of a player on the game thread, as a fixed sequence of steps.
 * prepare checks that the player is ready. freezeAndCapture fences the player and captures it, and
 * verifySource checks the first save. replaceAndCapture runs the native respawn and applies the
 * target group's profile. verifyResult checks the second save, and finish releases the holds. The
 * Save snapshots do the file work on another thread and report the stored revisions back in a
 * Saved record. The shared binding carries the mutable state that the steps update: the player,
 * active group, fence and MAIN lease. Any drift throws, and quarantine leaves the binding marked
 * and fenced.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfile;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileCodec;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfilePublication;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.MainPublication;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileRespawnBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.ProfileTransferBridge;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.NativeMainSaveHooks;

final class MinecraftProfileRespawn implements ProfileRespawnBridge.Operation {
    private final MinecraftServer server;
    private final MinecraftProfileTransferBridge.Binding binding;
    private final ProfileRespawnBridge.Ticket ticket;
    private final TransferPosition source;
    private final ServerLevel destination;
    /**
     * Maps a world id to the raw group name, which is then normalised through
     * PlayerTransferState.group.
     */
    private final IntFunction<String> groups;
    /**
     * Maps a player to the id of the world it is currently in.
     */
    private final ToIntFunction<ServerPlayer> worlds;
    private final PlayerProfileStore profiles;
    private final PlayerProfileCodec codec;
    private final NativeMainFiles main;
    private final ProfileStorageLimits limits;
    private final ServerPlayer previous;
    private final String sourceGroup, targetGroup;
    /**
     * True only when the target group is not "main" and the journal holds revision 0 for it, so
     * Save must create that profile from initialTarget.
     */
    private final boolean firstTarget;
    /**
     * before is taken before the respawn and after once the target is applied. sourceReset is the
     * replacement's state before the target profile is applied, and initialTarget is a first-use
     * profile; the last two are set only for cross-group respawns.
     */
    private MinecraftProfileAdapter.Captured before, after, sourceReset, initialTarget;
    private MinecraftProfileAdapter.Decoded loadedTarget;
    /**
     * replaced is set by the handoff callback inside the native respawn, and finished makes every
     * later step fail in current().
     */
    private boolean replaced, finished;

    /**
     * Lifecycle or world conditions that are not ready raise CaptureRefused, while a journal or
     * binding inconsistency raises IllegalStateException.
     */
    static MinecraftProfileRespawn prepare(MinecraftServer server,
                                           MinecraftProfileTransferBridge.Binding binding,
                                           ProfileRespawnBridge.Ticket ticket,
                                           PlayerTransferState stable,
                                           IntFunction<String> groups,
                                           ToIntFunction<ServerPlayer> worlds,
                                           PlayerProfileStore profiles,
                                           PlayerProfileCodec codec,
                                           NativeMainFiles main,
                                           ProfileStorageLimits limits) {
        if (worlds == null || binding.loginPending || binding.logoutSaved || binding.player.hasDisconnected())
            throw new ProfileTransferBridge.CaptureRefused("Player lifecycle is not ready for respawn");
        // The binding must agree with a settled journal: no fence, no quarantine, no pending
        // operation, and the same active group.
        if (binding.quarantined || binding.fence != null || stable.pending() != null || !stable.activeGroup().equals(binding.activeGroup))
            throw new IllegalStateException("Respawn baseline requires recovery");
        int sourceId = worlds.applyAsInt(binding.player);
        // The player's current world must still map to the group the binding believes is active.
        if (!binding.activeGroup.equals(PlayerTransferState.group(groups.apply(sourceId))))
            throw new IllegalStateException("Respawn source group changed");
        TransferPosition target = ticket.request().destination();
        String targetGroup = PlayerTransferState.group(groups.apply(target.worldId()));
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(target.dimension())));
        // Besides an existing level and the player list owning this exact object, keepAll must
        // match liveness: a living player respawns with keepAll, a dead one without.
        if (level == null || binding.player.isRemoved()
                || server.getPlayerList().getPlayer(binding.player.getUUID()) != binding.player
                || ticket.request().keepAll() != binding.player.isAlive()) throw new ProfileTransferBridge.CaptureRefused(
                "Respawn world, death mode or exact native player ownership is not ready");
        // For example, a target group "nether" with journal revision 0 gives firstTarget true, and
        // a target of "main" always gives false.
        return new MinecraftProfileRespawn(server, binding, ticket, position(binding.player, sourceId),
                level, groups, worlds, profiles, codec, main, limits, targetGroup,
                !targetGroup.equals("main") && stable.profileRevision(targetGroup) == 0L);
    }

    private MinecraftProfileRespawn(MinecraftServer server,
                                    MinecraftProfileTransferBridge.Binding binding,
                                    ProfileRespawnBridge.Ticket ticket,
                                    TransferPosition source,
                                    ServerLevel destination,
                                    IntFunction<String> groups,
                                    ToIntFunction<ServerPlayer> worlds,
                                    PlayerProfileStore profiles,
                                    PlayerProfileCodec codec,
                                    NativeMainFiles main,
                                    ProfileStorageLimits limits,
                                    String targetGroup,
                                    boolean firstTarget) {
        this.server = server;
        this.binding = binding;
        this.ticket = ticket;
        this.source = source;
        this.destination = destination;
        this.groups = groups;
        this.worlds = worlds;
        this.profiles = profiles;
        this.codec = codec;
        this.main = main;
        this.limits = limits;
        // previous and sourceGroup are fixed here because binding.player and binding.activeGroup
        // are overwritten during replaceAndCapture.
        previous = binding.player;
        sourceGroup = binding.activeGroup;
        this.targetGroup = targetGroup;
        this.firstTarget = firstTarget;
    }

    @Override
    public TransferPosition source() {
        return source;
    }

    @Override
    public String targetGroup() {
        return targetGroup;
    }

    @Override
    public ProfileTransferBridge.Snapshot freezeAndCapture() {
        current();
        // The fence is held before capturing, so the captured document is taken from a fenced
        // player.
        binding.fence = ProfileMutationFence.hold(previous);
        // A player outside "main" must already hold a MAIN lease before its respawn may start.
        if (!binding.activeGroup.equals("main") && binding.main == null)
            throw new IllegalStateException("Away respawn has no MAIN protection");
        before = MinecraftProfileAdapter.captureMain(previous, limits);
        // The first-use profile is built from the pre-respawn player; Save consumes it only when
        // the target revision is still 0.
        if (crossGroup() && firstTarget) initialTarget = MinecraftProfileAdapter.initialProfile(previous);
        return snapshot(before, false);
    }

    @Override
    public void verifySource(ProfileTransferBridge.LoadedProfiles saved) {
        current();
        checkAck(saved, false);
        unchanged(before, source, sourceGroup);
        if (crossGroup()) {
            // A cross-group respawn needs the target loaded by the first save. Preparing it
            // against the old player here means a bad target fails before any native replacement,
            // and it is prepared again on the replacement later.
            loadedTarget = Objects.requireNonNull(((Saved) saved).target(), "Missing complete respawn target");
            MinecraftProfileAdapter.prepare(previous, loadedTarget);
        }
    }

    @Override
    public ProfileTransferBridge.Snapshot replaceAndCapture() {
        current();
        unchanged(before, source, sourceGroup);
        // The destination world must still map to the admitted group and resolve to the same level
        // object chosen in prepare.
        if (!targetGroup.equals(PlayerTransferState.group(groups.apply(ticket.request().destination().worldId())))
                || server.getLevel(destination.dimension()) != destination)
            throw new IllegalStateException("Admitted respawn destination changed before native replacement");
        // The native respawn runs under the fence. MinecraftRespawnScope calls the callback when
        // the replacement is being copied, which moves the fence and binding.player to the new
        // object.
        ServerPlayer result = ProfileMutationFence.restore(server, binding.fence,
                () -> MinecraftRespawnScope.replace(server, previous, ticket.request(), destination, replacement -> {
                    if (replaced || binding.player != previous)
                        throw new IllegalStateException("Duplicate native respawn replacement");
                    ProfileMutationFence.handoff(server, binding.fence, previous, replacement);
                    binding.player = replacement;
                    replaced = true;
                }));
        // After the call, exactly one handoff must have happened, the old player must be removed,
        // and the new one must be alive and registered under its UUID.
        if (!replaced || result != binding.player || result == previous || !previous.isRemoved()
                || result.isRemoved() || !result.isAlive() || server.getPlayerList().getPlayer(result.getUUID()) != result)
            throw new IllegalStateException("Native respawn ownership handoff failed");
        ProfileMutationFence.refreshContainers(server, binding.fence);
        result.connection.player = result;
        // The comparison is exact and includes rotation, so the native respawn must land precisely
        // on the requested TransferPosition.
        if (!position(result, worlds.applyAsInt(result)).equals(ticket.request().destination())
                || !targetGroup.equals(PlayerTransferState.group(groups.apply(worlds.applyAsInt(result)))))
            throw new IllegalStateException("Native respawn departed from admitted destination/group");
        if (crossGroup()) {
            // sourceReset records what the source group keeps after the respawn, taken before the
            // target is applied. Leaving "main" then takes a MAIN lease built from that capture.
            sourceReset = sourceGroup.equals("main")
                    ? MinecraftProfileAdapter.captureMain(result, limits)
                    : MinecraftProfileAdapter.capture(result, limits);
            if (sourceGroup.equals("main")) {
                if (binding.main != null) throw new IllegalStateException("Unexpected MAIN lease on respawn source");
                binding.main = NativeMainSaveHooks.holdMain(server, sourceReset.mainProtection(limits));
            }
            MinecraftProfileAdapter.Prepared target = MinecraftProfileAdapter.prepare(result, Objects.requireNonNull(loadedTarget));
            // The target is applied under the fence, and only then is the active group switched.
            ProfileMutationFence.restore(server, binding.fence, () -> {
                target.apply(result);
                return null;
            });
            binding.activeGroup = targetGroup;
        }
        // after is always captured from the replacement, even for a same-group respawn, and is
        // what the second save writes.
        after = MinecraftProfileAdapter.captureMain(result, limits);
        return snapshot(after, true);
    }

    @Override
    public void verifyResult(ProfileTransferBridge.LoadedProfiles saved) {
        current();
        checkAck(saved, true);
        unchanged(after, ticket.request().destination(), targetGroup);
    }

    /**
     * Accepts an operation that was never frozen (before null), which only releases any fence.
     * Once frozen, both the replacement and the second capture are required.
     */
    @Override
    public void finish() {
        current();
        if (before != null && after == null)
            throw new IllegalStateException("Cannot finish before the replacement bundle was saved");
        if (after != null) unchanged(after, ticket.request().destination(), targetGroup);
        if (before != null && !replaced)
            throw new IllegalStateException("Cannot finish an unsaved player replacement");
        // Returning to "main" ends the MAIN lease, which is released only after the second save
        // has been captured.
        if (after != null && targetGroup.equals("main") && binding.main != null) {
            NativeMainSaveHooks.mainRestored(server, binding.main);
            binding.main = null;
        }
        if (binding.fence != null) {
            ProfileMutationFence.release(server, binding.fence);
            binding.fence = null;
        }
        // firstNative is cleared only when a completed respawn touched "main" as source or target.
        if (before != null && (sourceGroup.equals("main")
                || targetGroup.equals("main"))) binding.firstNative = false;
        finished = true;
    }

    @Override
    public void quarantine(Throwable failure) {
        // Only thread() is checked, not current(), so quarantine also works on finished or stale
        // operations. It fences whichever player the binding owns now, which is the replacement if
        // the handoff already happened.
        thread();
        binding.quarantined = true;
        if (binding.fence == null) binding.fence = ProfileMutationFence.hold(binding.player);
        else ProfileMutationFence.refreshContainers(server, binding.fence);
    }

    private ProfileTransferBridge.Snapshot snapshot(MinecraftProfileAdapter.Captured capture, boolean post) {
        // Globals are produced only for the post-replacement snapshot of a non-main target, using
        // the held MAIN lease.
        CompoundTag globals = post && !targetGroup.equals("main")
                ? NativeMainSaveHooks.protectedDocument(server, binding.main, capture.nativeDocument(), limits) : null;
        return new Save(ticket, source, Thread.currentThread(), sourceGroup, targetGroup, capture, sourceReset,
                initialTarget, globals, post, binding.firstNative, profiles, codec, main);
    }

    private record Saved(UUID operation, boolean post, Map<String, Long> revisions, MinecraftProfileAdapter.Decoded target)
            implements ProfileTransferBridge.LoadedProfiles {
    }

    /**
     * Carries everything the file step needs, including the game thread, so that persistAndLoad
     * can refuse to run on it.
     */
    private record Save(ProfileRespawnBridge.Ticket ticket, TransferPosition source, Thread game, String from, String to,
                        MinecraftProfileAdapter.Captured capture, MinecraftProfileAdapter.Captured reset,
                        MinecraftProfileAdapter.Captured initial, CompoundTag globals, boolean post,
                        boolean firstNative, PlayerProfileStore profiles, PlayerProfileCodec codec, NativeMainFiles main)
            implements ProfileTransferBridge.Snapshot {
        @Override
        public ProfileTransferBridge.LoadedProfiles persistAndLoad(PlayerTransferState state) throws Exception {
            if (Thread.currentThread() == game) throw new IllegalStateException("Respawn file operations cannot run on GAME");
            PlayerTransferState.Pending p = state.pending();
            // The journal's pending entry must describe this exact respawn, and its phase must be
            // STARTED for the first save or APPLYING for the second.
            if (p == null || p.kind() != PlayerTransferState.Kind.RESPAWN
                    || !p.operationId().equals(ticket.operationId()) || !p.sessionId().equals(ticket.session().generation())
                    || !state.playerId().equals(ticket.session().playerId()) || !state.activeGroup().equals(from)
                    || !p.sourceGroup().equals(from) || !p.targetGroup().equals(to) || !p.source().equals(source)
                    || !p.target().equals(ticket.request().destination())
                    || p.phase() != (post ? PlayerTransferState.Phase.APPLYING : PlayerTransferState.Phase.STARTED))
                throw new IllegalArgumentException("Foreign respawn journal");
            HashMap<String, Long> revisions = new HashMap<>(state.profiles());
            boolean cross = !from.equals(to);
            MinecraftProfileAdapter.Decoded target = null;
            if (!post) {
                // First save: the source group gets the frozen snapshot, with the firstNative flag
                // passed only here.
                save(from, capture, state, revisions, firstNative, ProfilePublication.Role.SOURCE_SNAPSHOT);
                if (cross) {
                    if (to.equals("main")) {
                        target = main.load(ticket.session().playerId());
                    } else {
                        // A target revision of 0 creates the profile at revision 1 from
                        // initialTarget, expecting 0. Any other revision loads the profile stored
                        // at that revision.
                        long old = state.profileRevision(to);
                        ProfileKey key = ProfileKey.of(to, ticket.session().playerId());
                        PlayerProfile profile = old == 0L
                                ? profiles.save(Objects.requireNonNull(initial, "No explicit first-use target")
                                .toProfile(codec, key, 1L), 0L, state, ProfilePublication.Role.FIRST_TARGET)
                                : profiles.load(key, old);
                        revisions.put(to, profile.revision());
                        target = MinecraftProfileAdapter.decode(profile);
                    }
                }
            } else {
                // Second save, cross-group: the source group gets its reset state, then the target
                // gets the result. In a same-group respawn, the single result is written to that
                // group as a reset.
                if (cross) save(from, Objects.requireNonNull(reset), state, revisions, false,
                        ProfilePublication.Role.RESPAWN_SOURCE_RESET);
                save(to, capture, state, revisions, false, cross
                        ? ProfilePublication.Role.RESPAWN_TARGET_RESULT
                        : ProfilePublication.Role.RESPAWN_SOURCE_RESET);
                if (!to.equals("main"))
                    main.saveGlobal(ticket.session().playerId(), Objects.requireNonNull(globals), state);
            }
            // The returned revisions start from the journal's map and include every profile
            // written or created here.
            return new Saved(ticket.operationId(), post, Map.copyOf(revisions), target);
        }

        private void save(String group,
                          MinecraftProfileAdapter.Captured body,
                          PlayerTransferState state,
                          Map<String, Long> revisions,
                          boolean first,
                          ProfilePublication.Role role) throws Exception {
            // Profile roles map to MAIN roles by constant name, so each role used here needs a
            // same-named MainPublication.Role.
            if (group.equals("main")) main.save(body, first, state, MainPublication.Role.valueOf(role.name()));
            else {
                long old = state.profileRevision(group);
                // A non-main profile is written as the next revision, with the old one as the
                // expected value. For example, old 4 stores revision 5 and records 5;
                // Long.MAX_VALUE makes incrementExact throw.
                if (old < 1L) throw new IllegalStateException("Respawn cannot initialize a missing source profile");
                profiles.save(body.toProfile(codec, ProfileKey.of(group, ticket.session().playerId()),
                        Math.incrementExact(old)), old, state, role);
                revisions.put(group, old + 1L);
            }
        }
    }

    private void checkAck(ProfileTransferBridge.LoadedProfiles data, boolean post) {
        // The ack must come from this class, for this operation id, and for the same phase (post)
        // the caller expects.
        if (!(data instanceof Saved saved) || !saved.operation().equals(ticket.operationId()) || saved.post() != post)
            throw new IllegalStateException("Foreign respawn save ACK");
    }

    private void unchanged(MinecraftProfileAdapter.Captured capture, TransferPosition expected, String expectedGroup) {
        // Compares a fresh main capture of the current player with the stored one, then its exact
        // position and active group, and checks that the group mapping of the expected, source and
        // destination worlds is unchanged.
        if (capture == null || !capture.sameNativeDocument(MinecraftProfileAdapter.captureMain(binding.player, limits))
                || !position(binding.player, worlds.applyAsInt(binding.player)).equals(expected)
                || !binding.activeGroup.equals(expectedGroup) || !expectedGroup.equals(
                PlayerTransferState.group(groups.apply(expected.worldId())))
                || !sourceGroup.equals(PlayerTransferState.group(groups.apply(source.worldId())))
                || !targetGroup.equals(PlayerTransferState.group(groups.apply(ticket.request().destination().worldId()))))
            throw new IllegalStateException("Frozen respawn state changed");
    }

    private static TransferPosition position(ServerPlayer player, int world) {
        return new TransferPosition(world, player.level().dimension().identifier().toString(), player.getX(),
                player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    private void current() {
        thread();
        // Every step except quarantine goes through this check, so after finish, quarantine or a
        // saved logout, nothing more can run.
        if (finished || binding.quarantined || binding.logoutSaved)
            throw new IllegalStateException("Stale respawn operation");
    }

    private boolean crossGroup() {
        return !sourceGroup.equals(targetGroup);
    }

    private void thread() {
        if (!server.isSameThread()) throw new IllegalStateException("Respawn bridge requires GAME");
    }
}
