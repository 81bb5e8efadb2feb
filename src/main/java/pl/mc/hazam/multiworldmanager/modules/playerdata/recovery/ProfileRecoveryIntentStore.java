package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;

/**
 * Pins the evidence a pending journal left behind (secondary profiles, MAIN packages and the three
 * native files) as one immutable intent per player under recovery/intents. The intent is staged as
 * .part, forced, read back and published by an atomic move; a one-byte .lck marker guards the
 * writer. This store never deletes its files; cleanup retires them.
 */
public final class ProfileRecoveryIntentStore {
    /**
     * LIMIT is 196,608 bytes for a whole encoded intent; 44 of them are framing.
     */
    private static final int MAGIC = 0x484D5249, FORMAT = 1, LIMIT = 192 * 1024, BUFFER = 64 * 1024;
    private static final List<String> NATIVE = List.of("data", "stats", "advancements");
    private final Path root;
    private final ProfileStorageLimits limits;
    private final int version;
    private final TransferLedgerStore ledger;
    private final PlayerProfileStore profiles;
    private final NativeMainPackageStore packages;
    private final Semaphore operations;

    /**
     * The save may be given unresolved; it is resolved to its real path here so that safe() can
     * compare components against real paths.
     */
    public ProfileRecoveryIntentStore(Path save, ProfileStorageLimits limits, int dataVersion) throws IOException {
        root = Objects.requireNonNull(save).toRealPath();
        this.limits = Objects.requireNonNull(limits);
        version = dataVersion;
        ledger = new TransferLedgerStore(root);
        profiles = new PlayerProfileStore(root, limits, dataVersion);
        packages = new NativeMainPackageStore(root, limits, dataVersion);
        operations = new Semaphore(limits.concurrentOperations());
    }

    /**
     * Pins the evidence of the current pending ledger. A retry for the same basis returns the
     * published intent while its evidence is unchanged; a foreign basis needs recovery and changed
     * evidence is a CONFLICT. A staged .part is published only when it pins exactly what is on
     * disk now.
     */
    public ProfileRecoveryIntent prepare(PlayerTransferState pendingState) throws IOException {
        Objects.requireNonNull(pendingState);
        if (pendingState.pending() == null) throw error(ProfileStorageException.Code.CONFLICT, "Recovery intent needs a pending journal");
        acquire();
        try {
            UUID player = pendingState.playerId();
            Path target = file(player, ".intent"), part = file(player, ".part"), marker = file(player, ".lck");
            safe(target); safe(part); safe(marker);
            // A published or staged intent without its marker means the writer history was lost;
            // a fresh marker is never created beside old material.
            if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS) && (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    || Files.exists(part, LinkOption.NOFOLLOW_LINKS)))
                throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery intent lost its historical writer marker");
            Files.createDirectories(target.getParent()); safe(target);
            boolean fresh = true;
            FileChannel opened;
            try {
                opened = FileChannel.open(marker, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            } catch (FileAlreadyExistsException exists) {
                opened = FileChannel.open(marker, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                fresh = false;
            }
            try (FileChannel writer = opened; FileLock ignored = lock(writer)) {
                if (fresh) {
                    writer.write(ByteBuffer.wrap(new byte[] {1}));
                    writer.force(true);
                } else {
                    ByteBuffer value = ByteBuffer.allocate(1);
                    if (writer.size() != 1L || writer.read(value, 0L) != 1 || value.get(0) != 1)
                        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Invalid recovery intent writer marker");
                }
                // The ledger is read before and after the evidence, so the pinned files belong to
                // one unchanged pending journal.
                requireLedger(pendingState);
                List<ProfileRecoveryIntent.FileRef> evidence = evidence(pendingState);
                requireLedger(pendingState);
                boolean published = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
                boolean staged = Files.exists(part, LinkOption.NOFOLLOW_LINKS);
                if (published && staged) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery intent staging beside a published intent");
                if (published || staged) {
                    ProfileRecoveryIntent existing = read(published ? target : part, player);
                    if (!existing.basis().equals(pendingState))
                        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery intent belongs to another journal state");
                    if (!existing.files().equals(evidence))
                        throw error(ProfileStorageException.Code.CONFLICT, "Recovery evidence changed since the intent was pinned");
                    if (staged) publish(part, target);
                    return existing;
                }
                ProfileRecoveryIntent intent = new ProfileRecoveryIntent(UUID.randomUUID(), version, pendingState, evidence);
                write(part, intent);
                requireLedger(pendingState);
                publish(part, target);
                return intent;
            }
        } catch (IllegalArgumentException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Recovery evidence does not form a valid intent", invalid);
        } finally { operations.release(); }
    }

    /**
     * Resolves the published intent against the verified secondary profiles and MAIN packages. The
     * ledger must still equal the intent's basis; a mismatch between the pinned and the present
     * evidence yields a quarantine decision, not an exception.
     */
    public ProfileRecoveryDecision resolve(UUID player) throws IOException {
        acquire();
        try {
            ProfileRecoveryIntent intent = read(file(player, ".intent"), player);
            requireLedger(intent.basis());
            HashMap<String, PlayerProfileStore.RecoveryEvidence> secondary = new HashMap<>();
            for (ProfileRecoveryIntent.FileRef ref : intent.files()) {
                if (ref.kind() != ProfileRecoveryIntent.Kind.SECONDARY) continue;
                profiles.inspectForRecovery(ProfileKey.of(ref.slot(), player)).ifPresent(found -> secondary.put(ref.slot(), found));
            }
            return ProfileRecoveryResolver.resolve(intent, secondary, packages.inspectPending(intent.basis()));
        } finally { operations.release(); }
    }

    /** The published intent, the ledger and every evidence file must still be exactly as pinned. */
    public void verifyUnchanged(ProfileRecoveryIntent intent) throws IOException {
        Objects.requireNonNull(intent);
        verify(intent, Map.of());
    }

    /**
     * As verifyUnchanged, except that each native file may hold any stamp the execution progress
     * allows for it, since native restoration replaces them one by one.
     */
    public void verifyForExecution(ProfileRecoveryPlan plan, ProfileRecoveryExecutionStore.Progress progress) throws IOException {
        Objects.requireNonNull(plan); Objects.requireNonNull(progress);
        Map<String, Set<NativeMainPackageStore.Stamp>> allowed;
        try {
            allowed = progress.allowedNative(plan);
        } catch (IllegalArgumentException foreign) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Execution progress belongs to another plan", foreign);
        }
        verify(plan.decision().intent(), allowed);
    }

    /**
     * A native slot named in {@code allowedNative} is checked against that set; every other file
     * must match its pinned reference exactly.
     */
    private void verify(ProfileRecoveryIntent intent, Map<String, Set<NativeMainPackageStore.Stamp>> allowedNative) throws IOException {
        acquire();
        try {
            UUID player = intent.basis().playerId();
            if (!read(file(player, ".intent"), player).equals(intent))
                throw error(ProfileStorageException.Code.CONFLICT, "Recovery intent changed or belongs to another recovery");
            requireLedger(intent.basis());
            List<ProfileRecoveryIntent.FileRef> current = evidence(intent.basis());
            requireLedger(intent.basis());
            for (int i = 0; i < current.size(); i++) {
                ProfileRecoveryIntent.FileRef now = current.get(i), pinned = intent.files().get(i);
                Set<NativeMainPackageStore.Stamp> allowed = now.kind() == ProfileRecoveryIntent.Kind.NATIVE
                        ? allowedNative.get(now.slot()) : null;
                if (allowed != null ? !allowed.contains(now.stamp()) : !now.equals(pinned))
                    throw error(ProfileStorageException.Code.CONFLICT, "Recovery evidence changed: " + now.kind() + ":" + now.slot());
            }
        } finally { operations.release(); }
    }

    /**
     * One reference per non-main pending group, per MAIN role and per native file, in the sorted
     * order ProfileRecoveryIntent keeps.
     */
    private List<ProfileRecoveryIntent.FileRef> evidence(PlayerTransferState basis) throws IOException {
        UUID player = basis.playerId();
        NativeMainPackageStore.Stamp absent = new NativeMainPackageStore.Stamp(false, 0, null);
        ArrayList<ProfileRecoveryIntent.FileRef> files = new ArrayList<>();
        for (String group : new LinkedHashSet<>(List.of(basis.pending().sourceGroup(), basis.pending().targetGroup()))) {
            if (group.equals("main")) continue;
            Optional<PlayerProfileStore.RecoveryEvidence> found = profiles.inspectForRecovery(ProfileKey.of(group, player));
            files.add(found.map(ev -> new ProfileRecoveryIntent.FileRef(ProfileRecoveryIntent.Kind.SECONDARY, group, ev.revision(),
                    new NativeMainPackageStore.Stamp(true, ev.length(), ev.sha256())))
                    .orElseGet(() -> new ProfileRecoveryIntent.FileRef(ProfileRecoveryIntent.Kind.SECONDARY, group, 0, absent)));
        }
        EnumMap<MainPublication.Role, NativeMainPackageStore.VerifiedPackage> main = new EnumMap<>(MainPublication.Role.class);
        for (NativeMainPackageStore.VerifiedPackage found : packages.inspectPending(basis))
            main.put(found.manifest().publication().role(), found);
        for (MainPublication.Role role : MainPublication.Role.values()) {
            NativeMainPackageStore.VerifiedPackage found = main.get(role);
            files.add(found == null ? new ProfileRecoveryIntent.FileRef(ProfileRecoveryIntent.Kind.MAIN_PACKAGE, role.name(), 0, absent)
                    : new ProfileRecoveryIntent.FileRef(ProfileRecoveryIntent.Kind.MAIN_PACKAGE, role.name(),
                            found.manifest().publication().ledgerRevision(),
                            new NativeMainPackageStore.Stamp(true, found.length(), found.sha256())));
        }
        files.add(nativeRef("data", root.resolve("players/data/" + player + ".dat"), limits.compressedBytes()));
        files.add(nativeRef("stats", root.resolve("players/stats/" + player + ".json"), limits.uncompressedBytes()));
        files.add(nativeRef("advancements", root.resolve("players/advancements/" + player + ".json"), limits.uncompressedBytes()));
        files.sort(Comparator.comparing(ProfileRecoveryIntent.FileRef::id));
        return List.copyOf(files);
    }

    /**
     * Raw fingerprint of one native file: absent, or its exact length and SHA-256. Only
     * {@code limit} + 1 bytes are ever read, so a file that grows past the limit fails.
     */
    private ProfileRecoveryIntent.FileRef nativeRef(String slot, Path path, long limit) throws IOException {
        safe(path);
        NativeMainPackageStore.Stamp stamp;
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            stamp = new NativeMainPackageStore.Stamp(false, 0, null);
        } else {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                throw error(ProfileStorageException.Code.IO_FAILURE, "Native player file is not a regular file: " + slot);
            MessageDigest digest = digest();
            long length = 0;
            try (InputStream input = new DigestInputStream(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS), digest)) {
                byte[] buffer = new byte[BUFFER];
                for (int read; (read = input.readNBytes(buffer, 0, (int) Math.min(buffer.length, limit + 1 - length))) > 0; ) {
                    length += read;
                    if (length > limit) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Native player file exceeds its limit: " + slot);
                }
            }
            stamp = new NativeMainPackageStore.Stamp(true, length, HexFormat.of().formatHex(digest.digest()));
        }
        return new ProfileRecoveryIntent.FileRef(ProfileRecoveryIntent.Kind.NATIVE, slot, 0, stamp);
    }

    private void requireLedger(PlayerTransferState expected) throws IOException {
        if (!ledger.load(expected.playerId()).equals(expected))
            throw error(ProfileStorageException.Code.CONFLICT, "Player ledger changed during recovery preparation");
    }

    private Path file(UUID player, String suffix) {
        return root.resolve("hworld/player-profiles/recovery/intents/" + Objects.requireNonNull(player) + suffix);
    }

    /**
     * CREATE_NEW refuses to overwrite a leftover part. The forced bytes are read back and must
     * decode to the same intent before anything is published.
     */
    private void write(Path part, ProfileRecoveryIntent intent) throws IOException {
        safe(part);
        byte[] bytes = encodeIntentMetadata(intent);
        try (FileChannel output = FileChannel.open(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) output.write(buffer);
            output.force(true);
        }
        if (!read(part, intent.basis().playerId()).equals(intent))
            throw error(ProfileStorageException.Code.CORRUPT, "Recovery intent readback mismatch");
    }

    private ProfileRecoveryIntent read(Path path, UUID player) throws IOException {
        safe(path);
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.MISSING, "Recovery intent is missing");
        if (Files.size(path) > LIMIT) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Recovery intent exceeds metadata limit");
        // Reading LIMIT + 1 bytes lets a file that grew after the size check fail the exact
        // length test in decode.
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            ProfileRecoveryIntent intent = decodeIntentMetadata(input.readNBytes(LIMIT + 1), player);
            if (intent.dataVersion() != version)
                throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Recovery intent needs data-version migration");
            return intent;
        }
    }

    private void publish(Path from, Path to) throws IOException {
        safe(from); safe(to);
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Layout: magic, format, body length, body, SHA-256 of the body (44 bytes of framing). The body
     * holds the player, recovery id, data version, the ledger basis and every file reference.
     */
    static byte[] encodeIntentMetadata(ProfileRecoveryIntent intent) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(body)) {
            out.writeUTF(intent.basis().playerId().toString());
            out.writeUTF(intent.recoveryId().toString());
            out.writeInt(intent.dataVersion());
            byte[] basis = TransferLedgerStore.encodeRecoveryBasis(intent.basis());
            out.writeInt(basis.length); out.write(basis);
            out.writeInt(intent.files().size());
            for (ProfileRecoveryIntent.FileRef ref : intent.files()) {
                out.writeUTF(ref.kind().name()); out.writeUTF(ref.slot()); out.writeLong(ref.revision());
                stamp(out, ref.stamp());
            }
        }
        if (body.size() > LIMIT - 44) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Encoded recovery intent is too large");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(all)) {
            out.writeInt(MAGIC); out.writeInt(FORMAT); out.writeInt(body.size()); body.writeTo(out);
            out.write(digest().digest(body.toByteArray()));
        }
        return all.toByteArray();
    }

    /**
     * The record constructors re-validate the decoded intent; their failures, like any other parse
     * failure, are reported as CORRUPT while codes already set are kept.
     */
    static ProfileRecoveryIntent decodeIntentMetadata(byte[] bytes, UUID player) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC || in.readInt() != FORMAT)
                throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported recovery intent");
            int size = in.readInt();
            if (size < 1 || size > LIMIT - 44 || bytes.length != size + 44)
                throw error(ProfileStorageException.Code.CORRUPT, "Incomplete/trailing recovery intent");
            byte[] body = in.readNBytes(size), sum = in.readNBytes(32);
            if (!MessageDigest.isEqual(sum, digest().digest(body)))
                throw error(ProfileStorageException.Code.CORRUPT, "Recovery intent checksum mismatch");
            try (DataInputStream value = new DataInputStream(new ByteArrayInputStream(body))) {
                if (!uuid(value).equals(player)) throw error(ProfileStorageException.Code.CORRUPT, "Recovery intent player mismatch");
                UUID recovery = uuid(value);
                int dataVersion = value.readInt();
                int basisLength = value.readInt();
                if (basisLength < 1 || basisLength > value.available())
                    throw error(ProfileStorageException.Code.CORRUPT, "Invalid recovery intent basis length");
                PlayerTransferState basis = TransferLedgerStore.decodeRecoveryBasis(value.readNBytes(basisLength), player);
                int count = value.readInt();
                if (count < 0 || count > 10) throw error(ProfileStorageException.Code.CORRUPT, "Invalid recovery evidence count");
                ArrayList<ProfileRecoveryIntent.FileRef> files = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    files.add(new ProfileRecoveryIntent.FileRef(ProfileRecoveryIntent.Kind.valueOf(value.readUTF()),
                            value.readUTF(), value.readLong(), stamp(value)));
                if (value.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Unexpected recovery intent fields");
                return new ProfileRecoveryIntent(recovery, dataVersion, basis, files);
            }
        } catch (ProfileStorageException failure) {
            throw failure;
        } catch (IOException | RuntimeException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid recovery intent", invalid);
        }
    }

    /** An absent stamp stores its flag and length only; a present one adds the hex digest. */
    static void stamp(DataOutput out, NativeMainPackageStore.Stamp stamp) throws IOException {
        out.writeBoolean(stamp.exists()); out.writeLong(stamp.length());
        if (stamp.exists()) out.writeUTF(stamp.sha256());
    }

    static NativeMainPackageStore.Stamp stamp(DataInput in) throws IOException {
        int present = in.readUnsignedByte();
        if (present > 1) throw error(ProfileStorageException.Code.CORRUPT, "Invalid recovery presence flag");
        long length = in.readLong();
        return new NativeMainPackageStore.Stamp(present == 1, length, present == 1 ? in.readUTF() : null);
    }

    /** Only the canonical UUID text is accepted, so every id has exactly one encoding. */
    static UUID uuid(DataInput in) throws IOException {
        String text = in.readUTF();
        UUID id = UUID.fromString(text);
        if (!id.toString().equals(text)) throw error(ProfileStorageException.Code.CORRUPT, "Noncanonical recovery UUID");
        return id;
    }

    static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /** Never waits: when every permit is taken the call fails with BUSY. */
    private void acquire() throws IOException {
        if (!operations.tryAcquire()) throw error(ProfileStorageException.Code.BUSY, "Recovery intent IO limit reached");
    }

    /**
     * A null lock means another process holds the marker and OverlappingFileLockException means
     * this JVM does; both are BUSY.
     */
    private static FileLock lock(FileChannel channel) throws IOException {
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) throw error(ProfileStorageException.Code.BUSY, "Recovery intent writer is busy");
            return lock;
        } catch (OverlappingFileLockException busy) {
            throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Recovery intent writer is busy", busy);
        }
    }

    /**
     * Every existing component below the root must equal its own real path, so a link anywhere on
     * the way is rejected.
     */
    private void safe(Path path) throws IOException {
        if (!path.startsWith(root)) throw error(ProfileStorageException.Code.IO_FAILURE, "Recovery intent path escapes save root");
        Path current = root;
        for (Path part : root.relativize(path)) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && !current.toRealPath().equals(current))
                throw error(ProfileStorageException.Code.IO_FAILURE, "Linked recovery intent paths are not supported");
        }
    }

    static ProfileStorageException error(ProfileStorageException.Code code, String message) {
        return new ProfileStorageException(code, message);
    }
}
