/*
 * Stores one transfer ledger per player under the save root and reads it back under strict checks.
 * On disk each ledger is a gzip-wrapped NBT document: an outer compound holds the schema number,
 * the payload bytes and a SHA-256 of those bytes, and decode checks sizes, exact key sets, tag
 * types, schema rules and player identity. Writes go through the private save, which takes a
 * non-blocking lock on a per-player marker file and checks the on-disk revision, or the whole
 * expected state, against the caller's. It then copies the previous bytes to a backup and
 * atomically moves a verified temp file over the primary. committedPosition and findForEnrollment
 * read the primary, backup and marker without taking that lock.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;

/** Checksummed compare-and-swap store for per-player transfer ledgers. */
public final class TransferLedgerStore {
    /**
     * Cap on compressed ledger bytes (128 KiB), applied on read, on encode and to recovery bases;
     * RAW_LIMIT caps the decompressed and NBT bytes at twice that.
     */
    private static final int FILE_LIMIT = 131072;
    private static final int RAW_LIMIT = 262144;

    /**
     * Resolved once to its real path; safe() requires every ledger path to start with it and to
     * contain no linked component below it.
     */
    private final Path root;

    public TransferLedgerStore(Path activeSave) throws IOException {
        root = activeSave.toRealPath();
    }

    /**
     * This succeeds only if initial(player) has revision 1, active group "main", no profiles and
     * no pending step, because save with expected revision 0 rejects anything else. It also fails
     * with RECOVERY_REQUIRED if the marker, primary or backup already exists.
     */
    public PlayerTransferState initialize(UUID player) throws IOException {
        return save(PlayerTransferState.initial(player), 0L);
    }

    /**
     * A missing file surfaces as MISSING, never as a fresh state. decode also rejects a ledger
     * whose stored player differs from the requested one.
     */
    public PlayerTransferState load(UUID player) throws IOException {
        return decode(read(file(player)), player);
    }

    /**
     * Verifies the current stable ledger immediately before a derived position is trusted.
     * The writer lock is not acquired here.
     */
    public Optional<TransferPosition> committedPosition(PlayerTransferState stable) throws IOException {
        // An open pending step has no committed outcome yet, and revision 1 has no earlier
        // revision in the backup to prove against.
        if (stable.pending() != null || stable.revision() == 1L) return Optional.empty();
        // Full-value equality with the current primary, so a stale caller copy gets CONFLICT
        // rather than a position.
        if (!load(stable.playerId()).equals(stable)) {
            throw error(ProfileStorageException.Code.CONFLICT, "Player ledger changed before position proof");
        }
        Path primary = file(stable.playerId());
        // The backup is "<uuid>.dat_old", which save fills with the previous primary bytes just
        // before replacing the primary.
        Path backup = primary.resolveSibling(primary.getFileName() + "_old");
        PlayerTransferState previous = decode(read(backup), stable.playerId());
        PlayerTransferState.Pending pending = previous.pending();
        // The proof needs the backup to be exactly one revision older and to carry a pending step.
        // For example, stable revision 7 needs backup revision 6 with a pending step.
        if (previous.revision() + 1L != stable.revision() || pending == null) return Optional.empty();
        // Tries the success outcome first, then failure. Whichever finish of the backup's pending
        // step reproduces the stable state exactly decides the answer: success yields the pending
        // target, failure the source.
        for (boolean success : new boolean[]{true, false}) {
            try {
                if (!previous.finish(success).equals(stable)) continue;
                // Re-reads after the backup was decoded because no lock is held, so a write in
                // between shows up here.
                if (!load(stable.playerId()).equals(stable)) {
                    throw error(ProfileStorageException.Code.CONFLICT, "Player ledger changed during position proof");
                }
                return Optional.of(success ? pending.target() : pending.source());
            } catch (IllegalStateException | IllegalArgumentException ignored) {
                // This outcome is not a valid finish of the previous pending step; try the other one.
            }
        }
        return Optional.empty();
    }

    /**
     * Enrolls only a player that the manager itself has previously owned. Histories without the
     * historical writer marker require explicit recovery.
     */
    public Optional<PlayerTransferState> findForEnrollment(UUID player) throws IOException {
        // Decision table. With no primary, marker or backup the player was never enrolled (empty).
        // With no primary but a marker or backup, the result is RECOVERY_REQUIRED. With a primary,
        // a marker holding exactly the byte 1 is required before loading.
        Path primary = file(player);
        Path marker = primary.resolveSibling(player + ".lck");
        Path backup = primary.resolveSibling(player + ".dat_old");
        // Each probe also rejects a link or other non-regular entry, so a directory named like the
        // marker cannot pass as history.
        boolean present = regularOrAbsent(primary);
        boolean writer = regularOrAbsent(marker);
        boolean old = regularOrAbsent(backup);
        if (!present) {
            if (!writer && !old) return Optional.empty();
            throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,
                "Player ledger is missing but enrollment history exists; do not initialize MAIN");
        }
        // The size check comes first, so a large marker is refused without reading it.
        if (!writer || Files.size(marker) != 1L) {
            throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,
                "Existing player ledger has no valid historical writer marker");
        }
        try (InputStream input = Files.newInputStream(marker, StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS)) {
            // The first read must return 1 and the second must hit end of file. This matches the
            // single byte that save writes into a freshly created marker.
            if (input.read() != 1 || input.read() != -1) {
                throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Invalid player ledger writer marker");
            }
        }
        return Optional.of(load(player));
    }

    /** Returns whether the path exists; anything present that is not a regular file is rejected. */
    private boolean regularOrAbsent(Path path) throws IOException {
        // The path check runs before the stat, so paths outside the root or through links fail
        // with IO_FAILURE before their existence is reported.
        safe(path);
        try {
            // NOFOLLOW_LINKS makes a symlink report as non-regular instead of its target's type.
            if (!Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS).isRegularFile()) {
                throw error(ProfileStorageException.Code.IO_FAILURE, "Enrollment metadata is not a regular file");
            }
            return true;
        } catch (NoSuchFileException absent) {
            return false;
        }
    }

    /** Encodes a state as a recovery compare basis. */
    public static byte[] encodeRecoveryBasis(PlayerTransferState state) throws IOException {
        // Produces the same bytes save writes to disk, schema 4 with checksum, so a basis can be
        // stored and later decoded back to an equal state.
        return encode(state);
    }

    /** Decodes a recovery basis; callers must still compare entire values. */
    public static PlayerTransferState decodeRecoveryBasis(byte[] bytes, UUID player)
            throws IOException {
        // The length is checked before decompressing, with the same cap read() applies to files,
        // so an oversized basis fails as LIMIT_EXCEEDED rather than CORRUPT.
        if (bytes.length > FILE_LIMIT) {
            throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Recovery ledger basis is too large");
        }
        return decode(bytes, player);
    }

    public PlayerTransferState save(PlayerTransferState next, long expectedRevision)
            throws IOException {
        // Passing no exact state means only the stored revision number is compared, not the rest
        // of the ledger.
        return save(next, expectedRevision, null);
    }

    /** Saves only when the whole current ledger equals the expected state. */
    public PlayerTransferState saveExact(PlayerTransferState next,
                                         PlayerTransferState expected) throws IOException {
        Objects.requireNonNull(expected);
        // Rejects cross-player recovery up front with a clear code, before any file of either
        // player is opened.
        if (!next.playerId().equals(expected.playerId())) {
            throw error(ProfileStorageException.Code.CONFLICT, "Recovery ledger player mismatch");
        }
        return save(next, expected.revision(), expected);
    }

    private PlayerTransferState save(PlayerTransferState next, long expectedRevision,
                                     PlayerTransferState exactExpected) throws IOException {
        // The revision must advance by exactly one; excluding Long.MAX_VALUE keeps
        // expectedRevision + 1 from overflowing. Example: expected 5 requires next revision 6,
        // while a next revision of 7 is a CONFLICT.
        if (expectedRevision < 0L || expectedRevision == Long.MAX_VALUE
            || next.revision() != expectedRevision + 1L) {
            throw error(ProfileStorageException.Code.CONFLICT, "Invalid ledger revision");
        }
        // Revision 0 means "no ledger yet", so the first write must be the clean main state with
        // no profile bindings and no pending step.
        if (expectedRevision == 0L && (!next.activeGroup().equals("main") || !next.profiles().isEmpty()
            || next.pending() != null)) {
            throw error(ProfileStorageException.Code.CONFLICT,
                "Initial ledger must be an explicitly verified clean main state");
        }
        // Encoding happens before any file is touched, so a too-large state fails without creating
        // directories or a marker.
        byte[] encoded = encode(next);
        Path primary = file(next.playerId());
        safe(primary);
        Files.createDirectories(primary.getParent());
        // Checked again after createDirectories, because the parent chain may only now exist and
        // must still contain no links.
        safe(primary);
        Path marker = primary.resolveSibling(next.playerId() + ".lck");
        safe(marker);
        // CREATE_NEW lets only one caller create the marker atomically; fresh records whether that
        // was this call.
        boolean fresh = false;
        FileChannel opened;
        try {
            opened = FileChannel.open(marker, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            fresh = true;
        } catch (FileAlreadyExistsException exists) {
            opened = FileChannel.open(marker, StandardOpenOption.READ, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS);
        }
        // tryLock either succeeds or throws BUSY, so concurrent writers fail fast instead of
        // waiting. The lock is released before the channel closes.
        try (FileChannel channel = opened; FileLock lock = lock(channel)) {
            if (fresh) {
                // The single byte 1 is what findForEnrollment later accepts as proof that this
                // store wrote the ledger.
                channel.write(ByteBuffer.wrap(new byte[]{1}));
                channel.force(true);
            }
            // The marker byte is written under the per-player lock; enrollment later requires it.
            Path backup = primary.resolveSibling(primary.getFileName() + "_old");
            safe(backup);
            // Creation is only allowed when this call made the marker and neither primary nor
            // backup exists. An earlier marker means a previous creation started; if it crashed
            // before the primary landed, this raises RECOVERY_REQUIRED instead of silently
            // starting over.
            if (expectedRevision == 0L && (!fresh || Files.exists(primary, LinkOption.NOFOLLOW_LINKS)
                || Files.exists(backup, LinkOption.NOFOLLOW_LINKS))) {
                throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,
                    "Ledger already existed or initial creation was interrupted");
            }
            // For an update, the current primary must exist; read() turns absence into MISSING.
            byte[] previous = expectedRevision == 0L ? null : read(primary);
            if (previous != null) {
                PlayerTransferState actual = decode(previous, next.playerId());
                // The plain save compares only revision numbers, while saveExact also compares the
                // whole decoded state, including profiles and pending step.
                if (actual.revision() != expectedRevision
                    || exactExpected != null && !actual.equals(exactExpected)) {
                    throw error(ProfileStorageException.Code.CONFLICT, "Ledger changed since read");
                }
            }
            // The new bytes are staged and verified in a temp file before anything visible
            // changes.
            Path pending = writeVerified(primary, encoded, next.playerId());
            try {
                if (previous != null) {
                    // Makes sure nobody rewrote the primary since it was read, before the backup
                    // is overwritten with those bytes.
                    unchanged(primary, previous);
                    // The backup is also staged through a verified temp file and moved atomically,
                    // so it is never partial. Once the move succeeds, the finally delete finds
                    // nothing.
                    Path old = writeVerified(backup, previous, next.playerId());
                    try {
                        // The backup is rotated before the primary, so a reader that sees revision
                        // N+1 in the primary finds revision N in the backup, which is what
                        // committedPosition relies on.
                        replace(old, backup);
                    } finally {
                        Files.deleteIfExists(old);
                    }
                }
                if (previous == null) {
                    // For a creation, the primary must still be absent right before the move,
                    // which would otherwise silently replace it.
                    if (Files.exists(primary, LinkOption.NOFOLLOW_LINKS)) {
                        throw error(ProfileStorageException.Code.CONFLICT, "Ledger appeared during creation");
                    }
                } else {
                    // Repeated just before the final move to narrow the window in which an outside
                    // change could be overwritten.
                    unchanged(primary, previous);
                }
                // After the move the temp path no longer exists, so the finally delete only cleans
                // up on failure.
                replace(pending, primary);
                return next;
            } finally {
                Files.deleteIfExists(pending);
            }
        }
    }

    private Path file(UUID player) {
        // Layout: <root>/hworld/player-profiles/state/<uuid>.dat. A null player fails here with
        // NullPointerException.
        return root.resolve("hworld/player-profiles/state").resolve(Objects.requireNonNull(player) + ".dat");
    }

    private void unchanged(Path file, byte[] expected) throws IOException {
        // Compares raw bytes, so even a rewrite with identical content but different encoding
        // counts as a change.
        if (!Arrays.equals(expected, read(file))) {
            throw error(ProfileStorageException.Code.CONFLICT, "Ledger changed during write");
        }
    }

    private byte[] read(Path file) throws IOException {
        safe(file);
        try {
            // The size pre-check refuses obviously large files without reading them.
            if (Files.size(file) > FILE_LIMIT) {
                throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Ledger file is too large");
            }
            try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                // Reading one byte past the cap catches a file that grew after the size check.
                byte[] bytes = in.readNBytes(FILE_LIMIT + 1);
                if (bytes.length > FILE_LIMIT) {
                    throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Ledger grew beyond its limit");
                }
                return bytes;
            }
        } catch (NoSuchFileException missing) {
            // Keeps the cause and uses MISSING so callers can tell absence apart from corruption.
            throw new ProfileStorageException(ProfileStorageException.Code.MISSING,
                "Player ledger is missing; never infer an empty main profile", missing);
        }
    }

    private Path writeVerified(Path target, byte[] bytes, UUID player) throws IOException {
        // The temp file is created in the target's own directory so the later ATOMIC_MOVE stays
        // within one file store.
        Path tmp = Files.createTempFile(target.getParent(), ".ledger-", ".tmp");
        try {
            try (FileChannel output = FileChannel.open(tmp, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
                var buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) output.write(buffer);
                // Forced to storage before verification, so the bytes read back are the ones the
                // rename will publish.
                output.force(true);
            }
            // The read-back must both decode for this player and match byte for byte. On any
            // failure the temp file is removed and the original exception propagates.
            byte[] actual = read(tmp);
            decode(actual, player);
            if (!Arrays.equals(bytes, actual)) {
                throw error(ProfileStorageException.Code.CORRUPT, "Ledger temporary-file verification failed");
            }
            return tmp;
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(tmp);
            throw failure;
        }
    }

    private void replace(Path from, Path to) throws IOException {
        safe(from);
        safe(to);
        // If the file system cannot rename atomically, Files.move throws instead of falling back
        // to copy and delete.
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static FileLock lock(FileChannel file) throws IOException {
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both become BUSY.
            FileLock lock = file.tryLock();
            if (lock == null) {
                throw error(ProfileStorageException.Code.BUSY, "Another writer owns this player ledger");
            }
            return lock;
        } catch (OverlappingFileLockException busy) {
            throw new ProfileStorageException(ProfileStorageException.Code.BUSY,
                "Another writer owns this player ledger", busy);
        }
    }

    private void safe(Path path) throws IOException {
        // Path.startsWith compares whole name elements, so a sibling whose name only begins with
        // the root's name does not pass.
        if (!path.startsWith(root)) {
            throw error(ProfileStorageException.Code.IO_FAILURE, "Ledger path escapes save root");
        }
        Path current = root;
        // Walks each prefix below the root. Any existing component whose real path differs from
        // itself, such as a symlink, is refused; components that do not exist yet are skipped.
        for (Path part : root.relativize(path)) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                && !current.toRealPath().equals(current)) {
                throw error(ProfileStorageException.Code.IO_FAILURE, "Linked ledger paths are not supported");
            }
        }
    }

    /**
     * Always writes schema 4, the newest format decode accepts; profiles are stored as a compound
     * of long revisions keyed by profile id.
     */
    private static byte[] encode(PlayerTransferState state) throws IOException {
        CompoundTag payload = new CompoundTag();
        payload.putString("player", state.playerId().toString());
        payload.putLong("revision", state.revision());
        payload.putString("active", state.activeGroup());
        CompoundTag revisions = new CompoundTag();
        state.profiles().forEach(revisions::putLong);
        payload.put("profiles", revisions);
        if (state.pending() != null) {
            var value = state.pending();
            CompoundTag pending = new CompoundTag();
            pending.putString("operation", value.operationId().toString());
            pending.putString("session", value.sessionId().toString());
            pending.putString("from", value.sourceGroup());
            pending.putString("to", value.targetGroup());
            pending.putString("phase", value.phase().name());
            pending.putString("kind", value.kind().name());
            pending.put("source", position(value.source()));
            pending.put("target", position(value.target()));
            payload.put("pending", pending);
        }
        // The checksum covers the serialized payload bytes, so decode can verify them before
        // parsing the inner document.
        byte[] body = nbt(payload);
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 4);
        root.putByteArray("payload", body);
        root.putByteArray("sha256", hash(body));
        byte[] raw = nbt(root);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(raw);
        }
        // The size check runs on compressed output, matching the cap read() and
        // decodeRecoveryBasis enforce.
        if (output.size() > FILE_LIMIT) {
            throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Encoded ledger too large");
        }
        return output.toByteArray();
    }

    private static PlayerTransferState decode(byte[] bytes, UUID player) throws IOException {
        try {
            byte[] raw;
            try (GZIPInputStream gzip = new GZIPInputStream(
                new ByteArrayInputStream(bytes))) {
                // Decompression stops one byte past RAW_LIMIT, so a small compressed file that
                // expands hugely is refused without inflating it fully.
                raw = gzip.readNBytes(RAW_LIMIT + 1);
                if (raw.length > RAW_LIMIT) {
                    throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Decompressed ledger too large");
                }
                if (gzip.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Trailing ledger data");
            }
            CompoundTag root = parseNbt(raw);
            keys(root, Set.of("schema", "payload", "sha256"));
            // orElse(-1) turns a missing schema into a rejected value, and the instanceof test
            // refuses a schema stored under another tag type.
            int schema = root.getInt("schema").orElse(-1);
            if (!(root.get("schema") instanceof IntTag) || schema < 1
                    || schema > 4) {
                throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported ledger format");
            }
            byte[] payload = root.getByteArray("payload").orElseThrow();
            // MessageDigest.isEqual compares the stored and recomputed digests in constant time.
            if (!MessageDigest.isEqual(root.getByteArray("sha256").orElseThrow(), hash(payload))) {
                throw error(ProfileStorageException.Code.CORRUPT, "Ledger checksum mismatch");
            }
            CompoundTag body = parseNbt(payload);
            var expected = new HashSet<>(Set.of("player", "revision", "active", "profiles"));
            // The pending section is optional, but once present it must join an otherwise exact
            // key set.
            if (body.contains("pending")) expected.add("pending");
            keys(body, expected);
            if (!uuid(body, "player").equals(player)) {
                throw error(ProfileStorageException.Code.CORRUPT, "Ledger player identity mismatch");
            }
            CompoundTag revs = body.getCompound("profiles").orElseThrow();
            // Bounds the binding count at 1024; each value must be a long tag, and the TreeMap
            // keeps the bindings sorted by id.
            if (revs.size() > 1024) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Too many profile bindings");
            var revisions = new TreeMap<String, Long>();
            for (String id : revs.keySet()) revisions.put(id, number(revs, id));
            PlayerTransferState.Pending pending = null;
            if (body.contains("pending")) {
                CompoundTag p = body.getCompound("pending").orElseThrow();
                var fields = new HashSet<>(Set.of("operation", "session", "from", "to", "phase",
                    "source", "target"));
                // Schema 1 had no kind field, and its pending steps decode as TRANSFER.
                if (schema >= 2) fields.add("kind");
                keys(p, fields);
                pending = new PlayerTransferState.Pending(uuid(p, "operation"), uuid(p, "session"),
                    text(p, "from"), text(p, "to"), position(p.getCompound("source").orElseThrow()),
                    position(p.getCompound("target").orElseThrow()),
                    PlayerTransferState.Phase.valueOf(text(p, "phase")),
                    schema == 1 ? PlayerTransferState.Kind.TRANSFER
                        : PlayerTransferState.Kind.valueOf(text(p, "kind")));
                // Schemas 1 and 2 cannot hold RESPAWN or APPLIED. For example, a schema 2 ledger
                // with kind RESPAWN is rejected as CORRUPT.
                if (schema < 3 && (pending.kind() == PlayerTransferState.Kind.RESPAWN
                        || pending.phase() == PlayerTransferState.Phase.APPLIED)) {
                    throw error(ProfileStorageException.Code.CORRUPT, "Respawn state requires ledger schema 3");
                }
                // Schema 3 allows RESPAWN only within a single group; respawns that change group
                // need schema 4.
                if (schema < 4 && pending.kind() == PlayerTransferState.Kind.RESPAWN
                        && !pending.sourceGroup().equals(pending.targetGroup())) {
                    throw error(ProfileStorageException.Code.CORRUPT,
                        "Cross-group respawn state requires ledger schema 4");
                }
            }
            return new PlayerTransferState(player, number(body, "revision"), text(body, "active"),
                revisions, pending);
        } catch (ProfileStorageException failure) {
            throw failure;
        } catch (IOException | RuntimeException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT,
                "Invalid or incomplete player ledger", invalid);
        }
    }

    private static byte[] nbt(CompoundTag value) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Written as an unnamed root tag, which is the form NbtIo.read in parseNbt reads back.
            NbtIo.writeUnnamedTag(value, out);
        }
        if (bytes.size() > RAW_LIMIT) {
            throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Ledger NBT too large");
        }
        return bytes.toByteArray();
    }
    private static CompoundTag parseNbt(byte[] value) throws IOException {
        if (value.length > RAW_LIMIT) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Ledger NBT too large");
        try (DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(value))) {
            // The accounter allows 512 KiB and nesting depth 32. The trailing-byte check then
            // rejects a second document appended after the first.
            CompoundTag tag = NbtIo.read(in, new NbtAccounter(512 * 1024, 32));
            if (in.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Trailing NBT document");
            return tag;
        }
    }
    private static CompoundTag position(TransferPosition value) {
        CompoundTag p = new CompoundTag();
        // The key set and tag types written here are exactly what the decoder below requires.
        p.putInt("world", value.worldId());
        p.putString("dimension", value.dimension());
        p.putDouble("x", value.x());
        p.putDouble("y", value.y());
        p.putDouble("z", value.z());
        p.putFloat("yaw", value.yaw());
        p.putFloat("pitch", value.pitch());
        return p;
    }
    private static TransferPosition position(CompoundTag value) throws IOException {
        keys(value, Set.of("world", "dimension", "x", "y", "z", "yaw", "pitch"));
        // The tag types must match exactly, so, for example, an int x or a double yaw is refused
        // instead of converted.
        if (!(value.get("world") instanceof IntTag) || !(value.get("x") instanceof DoubleTag)
            || !(value.get("y") instanceof DoubleTag) || !(value.get("z") instanceof DoubleTag)
            || !(value.get("yaw") instanceof FloatTag) || !(value.get("pitch") instanceof FloatTag)) {
            throw error(ProfileStorageException.Code.CORRUPT, "Invalid location types");
        }
        return new TransferPosition(value.getInt("world").orElseThrow(), text(value, "dimension"),
            value.getDouble("x").orElseThrow(), value.getDouble("y").orElseThrow(),
            value.getDouble("z").orElseThrow(), value.getFloat("yaw").orElseThrow(),
            value.getFloat("pitch").orElseThrow());
    }
    private static void keys(CompoundTag value, Set<String> expected) throws IOException {
        // Set equality rejects both missing and extra keys.
        if (!value.keySet().equals(expected)) throw error(ProfileStorageException.Code.CORRUPT, "Incomplete/unexpected ledger sections");
    }
    private static String text(CompoundTag value, String key) throws IOException {
        // Only a real string tag is accepted; other tag types are not converted to text.
        if (!(value.get(key) instanceof StringTag)) throw error(ProfileStorageException.Code.CORRUPT, "Invalid ledger string");
        return value.getString(key).orElseThrow();
    }
    private static UUID uuid(CompoundTag value, String key) throws IOException {
        // Requires the canonical form: an uppercase UUID parses, but toString yields lowercase, so
        // it is refused.
        String text = text(value, key); UUID id = UUID.fromString(text);
        if (!id.toString().equals(text)) throw error(ProfileStorageException.Code.CORRUPT, "Noncanonical ledger UUID");
        return id;
    }
    private static long number(CompoundTag value, String key) throws IOException {
        // Only long tags pass, so an int-typed revision is CORRUPT rather than widened.
        if (!(value.get(key) instanceof LongTag)) {
            throw error(ProfileStorageException.Code.CORRUPT, "Invalid ledger integer");
        }
        return value.getLong(key).orElseThrow();
    }
    /**
     * Every Java platform must provide SHA-256, so the missing-algorithm branch ends in
     * AssertionError.
     */
    private static byte[] hash(byte[] bytes) { try { return MessageDigest.getInstance("SHA-256").digest(bytes); } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); } }
    /**
     * Builds an exception without a cause; callers that wrap a lower-level failure construct
     * ProfileStorageException directly.
     */
    private static ProfileStorageException error(ProfileStorageException.Code code, String message) { return new ProfileStorageException(code, message); }
}
