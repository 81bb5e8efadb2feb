/*
 * Keeps per-group player profiles as files under the active save and serializes writers to each
 * profile through a locked ".lck" marker file. A semaphore bounds store-wide concurrency, and
 * calls over the limit fail fast with BUSY. load and inspectForRecovery read and decode the
 * primary file. Both save overloads end in publish, which encodes and checks the expected revision
 * against disk, then writes and verifies a temporary copy, refreshes the "_old" backup from the
 * previous bytes, and atomically moves the copy over the primary. Paths pass through safe before
 * they are read or replaced.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;

public final class PlayerProfileStore {

    private final Path saveRoot;
    private final ProfileStorageLimits limits;
    private final PlayerProfileCodec codec;
    /**
     * Has limits.concurrentOperations() permits (1 to 8); acquire uses tryAcquire, and each
     * successful acquire is released in a finally block.
     */
    private final Semaphore operations;

    public PlayerProfileStore(Path activeSave, ProfileStorageLimits limits,
                              int currentProfileDataVersion) throws IOException {
        // The real path resolves links, so safe can compare each component's real path with its
        // lexical form; a missing save fails here with IOException.
        this.saveRoot = Objects.requireNonNull(activeSave).toRealPath();
        if (!Files.isDirectory(this.saveRoot)) throw new IOException("Active save is not a directory");
        this.limits = Objects.requireNonNull(limits);
        this.codec = new PlayerProfileCodec(limits, currentProfileDataVersion);
        this.operations = new Semaphore(limits.concurrentOperations());
    }

    /**
     * Revision 0 means "no profile yet" in publish, so a load must expect at least 1; an absent
     * file surfaces from read as MISSING and a different stored revision as CONFLICT.
     */
    public PlayerProfile load(ProfileKey key, long expectedRevision) throws IOException {
        if (expectedRevision < 1) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Expected revision must be positive");
        }
        acquire();
        try {
            PlayerProfile profile = codec.decode(read(profilePath(key)), key);
            if (profile.revision() != expectedRevision) {
                throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Profile revision changed");
            }
            return profile;
        } finally { operations.release(); }
    }
    /**
     * Length and SHA-256 hex describe the raw stored bytes, not a re-encoding, so they identify
     * the exact file on disk; publication is whatever the decoded profile carries.
     */
    public record RecoveryEvidence(long revision, long length, String sha256,
                                   ProfilePublication publication) {}

    /** Recovery may verify a primary, but never restore its backup or marker automatically. */
    public Optional<RecoveryEvidence> inspectForRecovery(ProfileKey key) throws IOException {
        acquire();
        try {
            Path primary = profilePath(key); safe(primary);
            // publish creates the marker before any profile write and keeps the backup beside it,
            // so a missing primary with either of them left over means an earlier save ran and
            // needs recovery; only a clean absence yields empty.
            if (!Files.exists(primary, LinkOption.NOFOLLOW_LINKS)) {
                Path old = primary.resolveSibling(primary.getFileName() + "_old");
                Path marker = primary.resolveSibling(key.playerId() + ".lck");
                safe(old); safe(marker);
                if (Files.exists(old, LinkOption.NOFOLLOW_LINKS)
                        || Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ProfileStorageException(
                            ProfileStorageException.Code.RECOVERY_REQUIRED,
                            "Missing secondary primary has publication history");
                }
                return Optional.empty();
            }
            byte[] bytes = read(primary);
            PlayerProfile profile = codec.decode(bytes, key);
            String hash;
            try {
                hash = HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(bytes));
            } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
            return Optional.of(new RecoveryEvidence(
                    profile.revision(), bytes.length, hash, profile.publication()));
        } finally { operations.release(); }
    }

    /**
     * Only profiles without a publication are accepted here; attributed ones must come through the
     * journal overload so a proof is always rebuilt from the current ledger.
     */
    public PlayerProfile save(PlayerProfile candidate, long expectedRevision) throws IOException {
        Objects.requireNonNull(candidate);
        if (candidate.publication() != null) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                    "Attributed profile requires its current durable journal; never replay an old proof");
        }
        return publish(candidate, expectedRevision);
    }

    /** Validate and bind one secondary publication to the current durable ledger before opening a profile
     *  marker or deleting/replacing a backup. The same proof may be embedded inside the profile itself. */
    public PlayerProfile save(PlayerProfile candidate, long expectedRevision,
                              PlayerTransferState journal,
                              ProfilePublication.Role role) throws IOException {
        Objects.requireNonNull(candidate);
        // forWrite builds the proof from the journal; a candidate that already carries an equal
        // proof is accepted, a different one is rejected, and both that rejection and revision
        // overflow become CONFLICT.
        try {
            ProfilePublication proof = ProfilePublication.forWrite(
                    journal, role, candidate.key(), expectedRevision);
            if (candidate.publication() != null && !candidate.publication().equals(proof)) {
                throw new IllegalArgumentException("Candidate carries a foreign publication proof");
            }
            return publish(candidate.withPublication(proof), expectedRevision);
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT,
                    "Profile publication does not match the durable journal", invalid);
        }
    }

    private PlayerProfile publish(PlayerProfile candidate, long expectedRevision) throws IOException {
        Objects.requireNonNull(candidate);
        // The candidate must be exactly one past the expected revision, e.g. expected 4 needs
        // candidate 5 and expected 0 means a first save; MAX_VALUE is refused so the +1 cannot
        // overflow.
        if (expectedRevision < 0 || expectedRevision == Long.MAX_VALUE
                || candidate.revision() != expectedRevision + 1) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Candidate must advance the expected revision by one");
        }
        acquire();
        try {
            byte[] encoded = codec.encode(candidate);
            // Decoding the fresh encoding yields the profile a later read would return, and bad
            // encodings fail before any file is touched.
            PlayerProfile verified = codec.decode(encoded, candidate.key());
            Path primary = profilePath(candidate.key()); safe(primary);
            // Checked again because createDirectories may have just created path components that
            // did not exist during the first check.
            Files.createDirectories(primary.getParent()); safe(primary);
            Path marker = primary.resolveSibling(candidate.key().playerId() + ".lck"); safe(marker);
            boolean newMarker = false;
            FileChannel channel;
            // CREATE_NEW tells whether this call created the marker; that flag drives the
            // first-save check below.
            try {
                channel = FileChannel.open(marker, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                newMarker = true;
            } catch (FileAlreadyExistsException exists) {
                channel = FileChannel.open(marker, StandardOpenOption.READ,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            }
            // The marker lock is held until publication finishes; channel and lock close together
            // on every exit path.
            try (FileChannel writer = channel; FileLock ignored = lock(writer)) {
                if (newMarker) {
                    // One byte is written and forced so the marker is durable before any profile
                    // data is written.
                    writer.write(java.nio.ByteBuffer.wrap(new byte[] {1}));
                    writer.force(true);
                }
                Path oldPath = primary.resolveSibling(primary.getFileName()+"_old"); safe(oldPath);
                boolean primaryExists = Files.exists(primary, LinkOption.NOFOLLOW_LINKS);
                // A missing profile plus pre-existing marker/backup is an interrupted first
                // save, not an invitation to initialize.
                if (expectedRevision == 0 && (!newMarker || primaryExists
                        || Files.exists(oldPath, LinkOption.NOFOLLOW_LINKS))) {
                    throw new ProfileStorageException(
                            ProfileStorageException.Code.RECOVERY_REQUIRED,
                            "Profile already existed or its first save was interrupted");
                }
                // previous keeps the exact primary bytes; they are compared byte-for-byte to
                // detect concurrent edits and later become the backup content.
                byte[] previous = null;
                if (expectedRevision > 0) {
                    previous = read(primary);
                    if (codec.decode(previous, candidate.key()).revision() != expectedRevision) {
                        throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "A newer profile must not be overwritten");
                    }
                }
                // The temporary file sits in the primary's directory, so the atomic move stays
                // within one file system; the finally below removes it if publication does not
                // happen.
                Path pending = writeVerified(primary, encoded, candidate.key());
                try {
                    if (previous != null) {
                        if (!Arrays.equals(previous, read(primary))) {
                            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Profile changed during save");
                        }
                        // The backup is replaced only after the new primary's temporary copy and
                        // the backup copy have both been verified.
                        Path oldPending = writeVerified(oldPath, previous, candidate.key());
                        // The verified backup copy replaces "_old" atomically; the finally removes
                        // the copy if that move fails.
                        try { replace(oldPending, oldPath); } finally { Files.deleteIfExists(oldPending); }
                    }
                    // A first save still requires an absent primary, and a later save requires the
                    // primary to equal previous; either change in between aborts with CONFLICT and
                    // leaves the primary untouched.
                    boolean stillAbsent = previous == null && !Files.exists(primary, LinkOption.NOFOLLOW_LINKS);
                    if (!stillAbsent && (previous == null || !Arrays.equals(previous, read(primary)))) {
                        throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Profile changed before publication");
                    }
                    replace(pending, primary);
                    return verified;
                } finally { Files.deleteIfExists(pending); }
            }
        } catch (ProfileStorageException failure) {
            // Storage exceptions keep their code; any other IOException is wrapped as IO_FAILURE
            // below.
            throw failure;
        } catch (IOException failure) {
            throw new ProfileStorageException(ProfileStorageException.Code.IO_FAILURE, "Profile save failed; existing primary was not replaced with partial data", failure);
        } finally { operations.release(); }
    }

    /**
     * Layout is <save>/hworld/player-profiles/groups/<groupId>/<playerId>.dat, with
     * <playerId>.dat_old and <playerId>.lck as siblings.
     */
    private Path profilePath(ProfileKey key) {
        Objects.requireNonNull(key);
        return saveRoot.resolve("hworld/player-profiles/groups")
                .resolve(key.groupId().toString()).resolve(key.playerId() + ".dat");
    }

    private void acquire() throws ProfileStorageException {
        if (!operations.tryAcquire()) throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Profile IO concurrency limit reached; retry through the bounded coordinator");
    }

    private static FileLock lock(FileChannel channel) throws IOException {
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already does; both report BUSY.
            FileLock lock = channel.tryLock();
            if (lock == null) throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Another writer owns this profile");
            return lock;
        } catch (OverlappingFileLockException busy) {
            throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Another writer owns this profile", busy);
        }
    }

    private byte[] read(Path path) throws IOException {
        safe(path);
        // The size is checked first, then readNBytes(limit + 1) catches growth after that check,
        // e.g. with an 8 MiB limit, getting 8 MiB + 1 bytes proves the file is too large; an
        // absent file becomes MISSING.
        try {
            if (Files.size(path) > limits.compressedBytes()) {
                throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "Compressed profile is too large");
            }
            try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                byte[] data = input.readNBytes(limits.compressedBytes() + 1);
                if (data.length > limits.compressedBytes()) {
                    throw new ProfileStorageException(ProfileStorageException.Code.LIMIT_EXCEEDED, "Compressed profile grew beyond its limit");
                }
                return data;
            }
        } catch (NoSuchFileException absent) {
            throw new ProfileStorageException(ProfileStorageException.Code.MISSING, "Known profile is missing; recovery is required", absent);
        }
    }

    private Path writeVerified(Path target, byte[] data, ProfileKey key) throws IOException {
        safe(target);
        // The data is written and forced, then read back through read's size limit, decoded, and
        // compared byte-for-byte. On success the caller owns the returned file and must delete or
        // move it. On failure it is deleted here.
        Path pending = Files.createTempFile(target.getParent(), ".profile-", ".tmp");
        try {
            try (FileChannel output = FileChannel.open(pending, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS)) {
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) output.write(buffer);
                output.force(true);
            }
            byte[] readBack = read(pending);
            codec.decode(readBack, key);
            if (!Arrays.equals(data, readBack)) throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Profile temporary-file verification failed");
            return pending;
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(pending);
            throw failure;
        }
    }

    private void replace(Path source, Path target) throws IOException {
        safe(source); safe(target);
        // ATOMIC_MOVE means readers see either the old or the new file, never a partial one; the
        // move fails rather than falling back to copying.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * After a lexical prefix check, each component is resolved from the root, and any existing one
     * whose real path differs, such as a symbolic link, is rejected; components that do not exist
     * yet pass so directories can be created.
     */
    private void safe(Path path) throws IOException {
        if (!path.startsWith(saveRoot)) throw new ProfileStorageException(ProfileStorageException.Code.IO_FAILURE, "Profile path escapes the active save");
        Path cursor = saveRoot;
        for (Path part : saveRoot.relativize(path)) {
            cursor = cursor.resolve(part);
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)
                    && !cursor.toRealPath().equals(cursor)) {
                throw new ProfileStorageException(ProfileStorageException.Code.IO_FAILURE, "Linked profile paths are not supported");
            }
        }
    }
}
