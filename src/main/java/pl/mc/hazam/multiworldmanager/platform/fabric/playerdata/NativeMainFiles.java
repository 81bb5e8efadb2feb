package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSnapshot;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.MainPublication;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.NativeMainPackageStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryCleanupStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryDecision;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryExecutionStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryHandoffStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntent;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryPlan;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/**
 * Reads and writes Minecraft's own player files, which hold the MAIN inventory group:
 * players/data/&lt;uuid&gt;.dat, players/stats/&lt;uuid&gt;.json and
 * players/advancements/&lt;uuid&gt;.json. Every write is preceded by a durable MAIN recovery
 * package, and each file is replaced through a staged temporary file, forced, read back and moved
 * atomically over the old one, in the order data, stats, advancements.
 */
public final class NativeMainFiles {
    /**
     * Index i of every three-file array refers to this order, which is also the order files are
     * replaced in and the order the recovery resolver assumes.
     */
    private static final List<String> COMPONENTS = List.of("data", "stats", "advancements");
    private static final int BUFFER = 64 * 1024;

    private final Path root;
    private final ProfileStorageLimits limits;
    private final int version;
    private final TransferLedgerStore ledger;
    private final NativeMainPackageStore packages;
    private final ProfileRecoveryCleanupStore cleanup;
    private final Semaphore operations;

    /** The native files of a player that passed every read check. */
    public record VerifiedMain(MinecraftProfileAdapter.Decoded profile, NativeMainSnapshot protection) {
        public VerifiedMain {
            Objects.requireNonNull(profile);
            Objects.requireNonNull(protection);
        }
    }

    /**
     * The MAIN baseline a vanilla player is enrolled from, with the stamps of the three files it
     * was read from, in component order.
     */
    public record InitialMain(VerifiedMain baseline, List<NativeMainPackageStore.Stamp> files) {
        public InitialMain {
            Objects.requireNonNull(baseline);
            files = List.copyOf(files);
            if (files.size() != 3) throw new IllegalArgumentException("Initial MAIN needs three native stamps");
        }
    }

    /** Native restore progress together with the position handoff state it was verified with. */
    public record HandoffCheck(ProfileRecoveryExecutionStore.Progress progress,
            ProfileRecoveryHandoffStore.State state) {
        public HandoffCheck {
            Objects.requireNonNull(progress);
            Objects.requireNonNull(state);
        }
    }

    private record Native(byte[] data, byte[] stats, byte[] advancements) {
        byte[] get(int index) {
            return index == 0 ? data : index == 1 ? stats : advancements;
        }
    }

    /**
     * The save may be given unresolved; it is resolved to its real path here so that safe() can
     * compare components against real paths. Permits come from concurrentOperations.
     */
    public NativeMainFiles(Path save, ProfileStorageLimits limits) throws IOException {
        this.root = Objects.requireNonNull(save).toRealPath();
        if (!Files.isDirectory(root)) throw new IOException("Active save is not a directory");
        this.limits = Objects.requireNonNull(limits);
        this.version = SharedConstants.getCurrentVersion().dataVersion().version();
        this.ledger = new TransferLedgerStore(root);
        this.packages = new NativeMainPackageStore(root, limits, version);
        this.cleanup = new ProfileRecoveryCleanupStore(root, limits, version);
        this.operations = new Semaphore(limits.concurrentOperations());
    }

    /**
     * Refuses a player that has any native file (including the vanilla .dat_old backup) or any
     * recovery material, so a first save never overwrites earlier data.
     */
    public void requireNeverSaved(UUID player) throws IOException {
        acquire();
        try {
            ArrayList<Path> files = new ArrayList<>();
            for (int index = 0; index < 3; index++) files.add(file(player, index));
            files.add(file(player, 0).resolveSibling(player + ".dat_old"));
            for (Path path : files) {
                safe(path);
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw error(ProfileStorageException.Code.CONFLICT, "Player already has native MAIN files");
                }
            }
        } finally {
            operations.release();
        }
        requireRetiredRecovery(player);
    }

    /** No recovery material may exist and the cleanup writer must be idle or unused. */
    public void requireRetiredRecovery(UUID player) throws IOException {
        cleanup.requireIdleOrUnused(Objects.requireNonNull(player));
    }

    /** Reads and verifies the native files of a vanilla player about to be enrolled. */
    public InitialMain initialMain(UUID player) throws IOException {
        acquire();
        try {
            Native files = complete(player);
            List<NativeMainPackageStore.Stamp> stamps = new ArrayList<>();
            for (int index = 0; index < 3; index++) stamps.add(stamp(files.get(index)));
            return new InitialMain(verified(player, files), stamps);
        } finally {
            operations.release();
        }
    }

    /** The three native files must still be byte for byte the ones the enrollment read. */
    public void verifyInitialMain(UUID player, InitialMain initial) throws IOException {
        Objects.requireNonNull(initial);
        acquire();
        try {
            if (!stamps(player).equals(initial.files())) {
                throw error(ProfileStorageException.Code.CONFLICT, "Native MAIN files changed during first profile enrollment");
            }
        } finally {
            operations.release();
        }
    }

    /** The MAIN profile and the save protection snapshot taken from the current native files. */
    public VerifiedMain loadForLogin(UUID player) throws IOException {
        acquire();
        try {
            return verified(player, complete(player));
        } finally {
            operations.release();
        }
    }

    /** The MAIN profile held by the current native files. */
    public MinecraftProfileAdapter.Decoded load(UUID player) throws IOException {
        acquire();
        try {
            Native files = complete(player);
            return decode(player, document(files.data()), files.stats(), files.advancements());
        } finally {
            operations.release();
        }
    }

    /**
     * Publishes a MAIN capture. Before-images are the current files (none on first use), the
     * after-images are the capture's native document and its statistics and advancements JSON.
     */
    public void save(MinecraftProfileAdapter.Captured capture, boolean firstUse, PlayerTransferState started,
            MainPublication.Role role) throws IOException {
        MainPublication identity = MainPublication.from(started, role);
        if (!capture.playerId().equals(identity.playerId())) {
            throw new IllegalArgumentException("Captured player identity mismatch");
        }
        byte[] data = encode(capture.nativeDocument());
        acquire();
        try {
            Native before = current(identity.playerId());
            publish(identity, before, new Native(data, capture.statisticsBytes(), capture.advancementsBytes()), firstUse);
        } finally {
            operations.release();
        }
    }

    /** First native save of a never-saved player: a CHECKPOINT package with no before-images. */
    public void saveNewPlayer(MinecraftProfileAdapter.Captured capture, PlayerTransferState started) throws IOException {
        save(capture, true, started, MainPublication.Role.CHECKPOINT);
    }

    /**
     * Replaces only players/data with the given document, which keeps the frozen MAIN fields with
     * the live globals (position and the like), as a GLOBAL_POSITION package. Statistics and
     * advancements are left exactly as they are. Returns the MAIN profile the written files hold.
     */
    public MinecraftProfileAdapter.Decoded saveGlobal(UUID player, CompoundTag globals, PlayerTransferState state)
            throws IOException {
        MainPublication identity = MainPublication.from(state, MainPublication.Role.GLOBAL_POSITION);
        if (!identity.playerId().equals(player)) throw new IllegalArgumentException("Global MAIN player identity mismatch");
        byte[] data = encode(globals);
        acquire();
        try {
            Native before = current(player);
            if (before.stats() == null || before.advancements() == null) {
                throw error(ProfileStorageException.Code.MISSING, "Native MAIN files are incomplete");
            }
            MinecraftProfileAdapter.Decoded restored = decode(player, globals, before.stats(), before.advancements());
            // The same arrays as before and after make the package keep both JSON stamps.
            publish(identity, before, new Native(data, before.stats(), before.advancements()), false);
            return restored;
        } finally {
            operations.release();
        }
    }

    /** Retires the MAIN packages of a journal transition that is durably finished. */
    public void retirePackages(PlayerTransferState pending, PlayerTransferState finished) throws IOException {
        packages.retire(pending, finished);
    }

    /**
     * The MAIN payload a recovery decision selects: the last package of its chain, or the current
     * native files when the chain is empty, which must then still be the pinned ones.
     */
    public MinecraftProfileAdapter.Decoded loadForRecovery(ProfileRecoveryDecision decision) throws IOException {
        UUID player = decision.intent().basis().playerId();
        List<MainPublication.Role> chain = decision.main().chain();
        acquire();
        try {
            if (chain.isEmpty()) {
                Native files = complete(player);
                for (int index = 0; index < 3; index++) {
                    if (!stamp(files.get(index)).equals(decision.main().desired().get(index))) {
                        throw error(ProfileStorageException.Code.CONFLICT, "Native MAIN files differ from the recovery intent");
                    }
                }
                return decode(player, document(files.data()), files.stats(), files.advancements());
            }
            MainPublication.Role role = chain.getLast();
            return packages.readAfterImages(player, role, pinned(decision, role), (manifest, data, stats, advancements) -> {
                if (!manifest.after().equals(decision.main().desired())) {
                    throw error(ProfileStorageException.Code.CONFLICT, "MAIN package differs from the recovery plan");
                }
                return decode(player, document(data), stats, advancements);
            });
        } finally {
            operations.release();
        }
    }

    /**
     * Execution journal verifier: the ledger must still be the recovery basis and every native
     * file must hold a stamp the progress allows.
     */
    public void verifyRecoveryState(ProfileRecoveryPlan plan, ProfileRecoveryExecutionStore.Progress progress)
            throws IOException {
        acquire();
        try {
            PlayerTransferState basis = plan.decision().intent().basis();
            requireLedger(basis);
            Map<String, Set<NativeMainPackageStore.Stamp>> allowed;
            try {
                allowed = progress.allowedNative(plan);
            } catch (IllegalArgumentException foreign) {
                throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                        "Execution progress belongs to another plan", foreign);
            }
            requireNative(basis.playerId(), allowed);
            requireLedger(basis);
        } finally {
            operations.release();
        }
    }

    /**
     * Restores the native files the plan changes from the after-images of its last MAIN package,
     * one component at a time: BEGIN, stage .hmm-recovery-&lt;uuid&gt;-&lt;planId&gt;.tmp, check it
     * against the planned stamp, move it over the native file, ACK. A publication left in flight
     * by an earlier run is redone without a second BEGIN.
     */
    public ProfileRecoveryExecutionStore.Progress restoreRecovery(ProfileRecoveryPlan plan,
            ProfileRecoveryExecutionStore.Progress progress, ProfileRecoveryExecutionStore executions,
            ProfileRecoveryIntentStore intents) throws IOException {
        Objects.requireNonNull(intents);
        List<ProfileRecoveryPlan.NativeChange> changes = plan.nativeChanges();
        acquire();
        try {
            return executions.execute(plan, progress, state -> intents.verifyForExecution(plan, state), session -> {
                while (!session.state().nativeReady()) {
                    ProfileRecoveryExecutionStore.Progress state = session.state();
                    if (!state.publishing()) session.begin();
                    restore(plan, changes.get(state.completed()));
                    session.acknowledge();
                }
                return session.state();
            });
        } finally {
            operations.release();
        }
    }

    /** Read-only handoff inspection against the recovery basis. */
    public HandoffCheck inspectRecoveryHandoff(ProfileRecoveryPlan plan, ProfileRecoveryExecutionStore executions,
            ProfileRecoveryHandoffStore handoffs, ProfileRecoveryIntentStore intents) throws IOException {
        return inspectRecoveryCommitHandoff(plan, executions, handoffs, intents, plan.decision().intent().basis());
    }

    /**
     * Read-only handoff inspection with the ledger expected at {@code expectedLedger}: the basis
     * before the recovery commit and the proposed commit after it. A missing execution journal
     * surfaces as NoSuchFileException or MISSING.
     */
    public HandoffCheck inspectRecoveryCommitHandoff(ProfileRecoveryPlan plan, ProfileRecoveryExecutionStore executions,
            ProfileRecoveryHandoffStore handoffs, ProfileRecoveryIntentStore intents, PlayerTransferState expectedLedger)
            throws IOException {
        Objects.requireNonNull(expectedLedger);
        acquire();
        try {
            ProfileRecoveryExecutionStore.Progress progress = executions.inspect(plan, state -> requireLedger(expectedLedger));
            return handoffs.inspect(plan, state -> verifyHandoff(plan, progress, state, expectedLedger, intents),
                    session -> new HandoffCheck(progress, session.state()));
        } finally {
            operations.release();
        }
    }

    /**
     * Publishes the durable position handoff: the restored players/data document placed at the
     * decision's position becomes the handoff image, is written to players/data through
     * .hmm-handoff-&lt;uuid&gt;-&lt;planId&gt;.tmp and is then marked READY.
     */
    public HandoffCheck publishRecoveryHandoff(ProfileRecoveryPlan plan, HandoffCheck expected,
            ProfileRecoveryExecutionStore executions, ProfileRecoveryHandoffStore handoffs,
            ProfileRecoveryIntentStore intents) throws IOException {
        Objects.requireNonNull(expected);
        PlayerTransferState basis = plan.decision().intent().basis();
        UUID player = basis.playerId();
        acquire();
        try {
            ProfileRecoveryExecutionStore.Progress progress = executions.inspect(plan, state -> requireLedger(basis));
            if (!progress.equals(expected.progress())) {
                throw error(ProfileStorageException.Code.CONFLICT, "Recovery native progress changed since handoff preflight");
            }
            if (!progress.nativeReady()) {
                throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery handoff requires restored native MAIN files");
            }
            return handoffs.execute(plan, expected.state(), state -> verifyHandoff(plan, progress, state, basis, intents),
                    session -> {
                        if (session.state().receipt() == null) session.begin(image(plan));
                        if (!session.state().ready()) {
                            Path target = file(player, 0);
                            Path staged = target.resolveSibling(".hmm-handoff-" + player + "-" + plan.planId() + ".tmp");
                            replace(target, staged, () -> write(staged, new ByteArrayInputStream(session.image())),
                                    session.state().receipt().image());
                            session.acknowledge();
                        }
                        return new HandoffCheck(progress, session.state());
                    });
        } finally {
            operations.release();
        }
    }

    /**
     * Before a handoff receipt exists the intent store checks the whole pinned evidence, with the
     * native files as the execution progress allows. Once it exists, native restoration must be
     * complete and the native files must hold what the handoff state allows.
     */
    private void verifyHandoff(ProfileRecoveryPlan plan, ProfileRecoveryExecutionStore.Progress progress,
            ProfileRecoveryHandoffStore.State state, PlayerTransferState expectedLedger,
            ProfileRecoveryIntentStore intents) throws IOException {
        requireLedger(expectedLedger);
        if (state.receipt() == null) {
            intents.verifyForExecution(plan, progress);
            return;
        }
        if (!progress.nativeReady()) {
            throw error(ProfileStorageException.Code.CONFLICT, "Position handoff exists before native restoration completed");
        }
        Map<String, Set<NativeMainPackageStore.Stamp>> allowed;
        try {
            allowed = state.allowedNative(plan);
        } catch (IllegalArgumentException foreign) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Foreign position handoff", foreign);
        }
        requireNative(expectedLedger.playerId(), allowed);
        requireLedger(expectedLedger);
    }

    /**
     * The restored data document with Pos, Rotation and Dimension set to the recovery position.
     * The current file must hold exactly the planned data.
     */
    private byte[] image(ProfileRecoveryPlan plan) throws IOException {
        UUID player = plan.decision().intent().basis().playerId();
        byte[] data = read(file(player, 0), limits.compressedBytes());
        if (!stamp(data).equals(plan.decision().main().desired().get(0))) {
            throw error(ProfileStorageException.Code.CONFLICT, "Native MAIN data differs from the restored generation");
        }
        CompoundTag document = document(data);
        TransferPosition position = plan.decision().position();
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(position.x()));
        pos.add(DoubleTag.valueOf(position.y()));
        pos.add(DoubleTag.valueOf(position.z()));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(position.yaw()));
        rotation.add(FloatTag.valueOf(position.pitch()));
        document.put("Pos", pos);
        document.put("Rotation", rotation);
        document.putString("Dimension", position.dimension());
        return encode(document);
    }

    /** Stages one component from the selected package and moves it over the native file. */
    private void restore(ProfileRecoveryPlan plan, ProfileRecoveryPlan.NativeChange change) throws IOException {
        UUID player = plan.decision().intent().basis().playerId();
        int index = COMPONENTS.indexOf(change.component());
        MainPublication.Role role = plan.decision().main().chain().getLast();
        Path target = file(player, index);
        Path staged = target.resolveSibling(".hmm-recovery-" + player + "-" + plan.planId() + ".tmp");
        replace(target, staged, () -> packages.streamAfterImages(player, role, pinned(plan.decision(), role),
                (manifest, component, payload) -> {
                    if (component == index) write(staged, payload);
                }), change.after());
    }

    /**
     * Order matters. The package is durable before any native file changes, the journal is checked
     * again, and the files are replaced in component order, each only while it still holds its
     * before-image. Unchanged components are not rewritten.
     */
    private void publish(MainPublication identity, Native before, Native after, boolean firstUse) throws IOException {
        UUID player = identity.playerId();
        for (int index = 0; index < 3; index++) {
            if (firstUse && before.get(index) != null) {
                throw error(ProfileStorageException.Code.CONFLICT, "First MAIN save found existing native files");
            }
            if (!firstUse && before.get(index) == null) {
                throw error(ProfileStorageException.Code.MISSING, "Native MAIN file is missing: " + COMPONENTS.get(index));
            }
        }
        byte[][] beforeFiles = {before.data(), before.stats(), before.advancements()};
        byte[][] afterFiles = {after.data(), after.stats(), after.advancements()};
        NativeMainPackageStore.Manifest manifest = packages.prepare(identity, beforeFiles, afterFiles, firstUse);
        if (!identity.matchesWrite(ledger.load(player)) || !packages.load(identity).equals(manifest)) {
            throw error(ProfileStorageException.Code.CONFLICT, "MAIN publication changed before native replacement");
        }
        for (int index = 0; index < 3; index++) {
            byte[] previous = before.get(index);
            byte[] next = after.get(index);
            if (previous != null && Arrays.equals(previous, next)) continue;
            Path target = file(player, index);
            if (!Arrays.equals(read(target, limit(index)), previous)) {
                throw error(ProfileStorageException.Code.CONFLICT, "Native MAIN file changed before replacement: "
                        + COMPONENTS.get(index));
            }
            Path staged = target.resolveSibling(".hmm-main-" + player + ".tmp");
            replace(target, staged, () -> write(staged, new ByteArrayInputStream(next)), manifest.after().get(index));
        }
    }

    @FunctionalInterface
    private interface Stage {
        void run() throws IOException;
    }

    /**
     * Stages beside the target, then checks and moves the stage over it. A stage left by a crash
     * is overwritten on the next run; one left by a failure here is removed, because the payload
     * may not have been verified yet.
     */
    private void replace(Path target, Path staged, Stage stage, NativeMainPackageStore.Stamp expected)
            throws IOException {
        safe(target);
        safe(staged);
        Files.createDirectories(target.getParent());
        safe(staged);
        try {
            stage.run();
            move(staged, target, expected);
        } catch (IOException | RuntimeException failure) {
            try {
                Files.deleteIfExists(staged);
            } catch (IOException leftover) {
                failure.addSuppressed(leftover);
            }
            throw failure;
        }
    }

    /**
     * CREATE with TRUNCATE_EXISTING overwrites a stage left by an interrupted earlier run; the
     * content is forced before the caller reads it back.
     */
    private void write(Path staged, InputStream payload) throws IOException {
        safe(staged);
        try (FileChannel output = FileChannel.open(staged, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[BUFFER];
            for (int read; (read = payload.read(buffer)) != -1; ) {
                ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
                while (chunk.hasRemaining()) output.write(chunk);
            }
            output.force(true);
        }
    }

    /** The staged file is read back and must carry the expected stamp before the atomic move. */
    private void move(Path staged, Path target, NativeMainPackageStore.Stamp expected) throws IOException {
        safe(staged);
        safe(target);
        if (!stamp(read(staged, limits.uncompressedBytes())).equals(expected)) {
            throw error(ProfileStorageException.Code.CORRUPT, "Staged native MAIN file readback mismatch");
        }
        Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private VerifiedMain verified(UUID player, Native files) throws IOException {
        CompoundTag document = document(files.data());
        MinecraftProfileAdapter.Decoded profile = decode(player, document, files.stats(), files.advancements());
        try {
            return new VerifiedMain(profile, NativeMainSnapshot.capture(player, document, version, limits));
        } catch (IllegalArgumentException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid native MAIN document", invalid);
        }
    }

    /**
     * A data version other than the running game's is UNSUPPORTED_VERSION, because nothing here
     * migrates native files. Any other rejection is CORRUPT.
     */
    private MinecraftProfileAdapter.Decoded decode(UUID player, CompoundTag document, byte[] stats, byte[] advancements)
            throws IOException {
        if (document.getInt("DataVersion").orElse(-1) != version) {
            throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Native MAIN files need data-version migration");
        }
        try {
            return MinecraftProfileAdapter.decodeMain(player, document, stats, advancements, limits);
        } catch (RuntimeException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid native MAIN files", invalid);
        }
    }

    /** Gzip NBT as vanilla writes it, read within the uncompressed budget and depth limit. */
    private CompoundTag document(byte[] data) throws IOException {
        try {
            return NbtIo.readCompressed(new ByteArrayInputStream(data),
                    new NbtAccounter(limits.uncompressedBytes(), limits.depth()));
        } catch (IOException | RuntimeException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid native MAIN player data", invalid);
        }
    }

    private byte[] encode(CompoundTag document) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(document, bytes);
        if (bytes.size() > limits.compressedBytes()) {
            throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Native MAIN player data exceeds storage limit");
        }
        return bytes.toByteArray();
    }

    /** All three files must exist. */
    private Native complete(UUID player) throws IOException {
        Native files = current(player);
        for (int index = 0; index < 3; index++) {
            if (files.get(index) == null) {
                throw error(ProfileStorageException.Code.MISSING, "Native MAIN file is missing: " + COMPONENTS.get(index));
            }
        }
        return files;
    }

    private Native current(UUID player) throws IOException {
        return new Native(read(file(player, 0), limit(0)), read(file(player, 1), limit(1)), read(file(player, 2), limit(2)));
    }

    private List<NativeMainPackageStore.Stamp> stamps(UUID player) throws IOException {
        Native files = current(player);
        return List.of(stamp(files.data()), stamp(files.stats()), stamp(files.advancements()));
    }

    /** Every native component must hold one of the stamps allowed for its slot. */
    private void requireNative(UUID player, Map<String, Set<NativeMainPackageStore.Stamp>> allowed) throws IOException {
        for (int index = 0; index < 3; index++) {
            Set<NativeMainPackageStore.Stamp> stamps = allowed.get(COMPONENTS.get(index));
            if (stamps == null || !stamps.contains(stamp(read(file(player, index), limit(index))))) {
                throw error(ProfileStorageException.Code.CONFLICT, "Native MAIN file is outside the recovery state: "
                        + COMPONENTS.get(index));
            }
        }
    }

    private void requireLedger(PlayerTransferState expected) throws IOException {
        if (!ledger.load(expected.playerId()).equals(expected)) {
            throw error(ProfileStorageException.Code.CONFLICT, "Player ledger changed during native MAIN recovery");
        }
    }

    /** The whole-file stamp the intent pinned for a MAIN package role. */
    private static NativeMainPackageStore.Stamp pinned(ProfileRecoveryDecision decision, MainPublication.Role role) {
        return decision.intent().files().stream()
                .filter(ref -> ref.kind() == ProfileRecoveryIntent.Kind.MAIN_PACKAGE && ref.slot().equals(role.name()))
                .findFirst().orElseThrow().stamp();
    }

    /**
     * data is players/data/&lt;id&gt;.dat, stats and advancements are players/&lt;slot&gt;/&lt;id&gt;.json,
     * as the recovery inspector and the cleanup store name them.
     */
    private Path file(UUID player, int index) {
        String slot = COMPONENTS.get(index);
        return root.resolve("players/" + slot + "/" + player + (index == 0 ? ".dat" : ".json"));
    }

    /** The data file is bounded by the compressed limit and the JSON files by the uncompressed one. */
    private int limit(int index) {
        return index == 0 ? limits.compressedBytes() : limits.uncompressedBytes();
    }

    /**
     * An absent file is null. Reading limit + 1 bytes catches a file that grew after the size
     * check.
     */
    private byte[] read(Path path, int limit) throws IOException {
        safe(path);
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null;
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw error(ProfileStorageException.Code.IO_FAILURE, "Native MAIN file is not a regular file");
        }
        if (Files.size(path) > limit) {
            throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Native MAIN file exceeds its limit");
        }
        try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) {
                throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Native MAIN file grew past its limit");
            }
            return bytes;
        }
    }

    /** A null payload is an absent stamp; a present one carries its length and lowercase SHA-256. */
    private static NativeMainPackageStore.Stamp stamp(byte[] payload) {
        if (payload == null) return new NativeMainPackageStore.Stamp(false, 0, null);
        try {
            return new NativeMainPackageStore.Stamp(true, payload.length,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(payload)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * This never blocks; it fails with BUSY when all permits are taken. Every successful acquire
     * is released in a finally block.
     */
    private void acquire() throws IOException {
        if (!operations.tryAcquire()) throw error(ProfileStorageException.Code.BUSY, "Native MAIN file IO limit reached");
    }

    /**
     * The path must sit under the real root, and every existing component must equal its own real
     * path, so a link anywhere on the way is rejected. Components that do not exist yet are
     * skipped, which is why callers run this again after creating directories.
     */
    private void safe(Path path) throws IOException {
        if (!path.startsWith(root)) throw error(ProfileStorageException.Code.IO_FAILURE, "Native MAIN path escapes the selected save");
        Path current = root;
        for (Path part : root.relativize(path)) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && !current.toRealPath().equals(current)) {
                throw error(ProfileStorageException.Code.IO_FAILURE, "Linked native MAIN paths are not supported");
            }
        }
    }

    private static ProfileStorageException error(ProfileStorageException.Code code, String message) {
        return new ProfileStorageException(code, message);
    }
}
