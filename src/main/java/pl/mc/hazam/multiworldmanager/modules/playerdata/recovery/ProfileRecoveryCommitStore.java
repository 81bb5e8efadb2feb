/*
 * Commits a profile recovery plan to a player's transfer journal so that a crash at any point can
 * be resumed. It keeps per-player files under the save root: a one-byte writer marker, a BEGIN
 * receipt and a DONE receipt, and each receipt is staged as a .part file and moved atomically into
 * place. open serves both inspect and commit. It rebuilds progress from whichever files exist and
 * finishes any staged step that matches the same plan; in commit mode it then publishes BEGIN,
 * swaps the ledger from the plan's basis to its proposed commit, and publishes DONE. Between steps
 * it re-reads the ledger and receipts and re-runs the caller's Verifier, failing with a
 * ProfileStorageException if anything moved.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

public final class ProfileRecoveryCommitStore {
    /**
     * MAGIC tags every encoded receipt. LIMIT (196,608 bytes) caps a whole encoded receipt, so the
     * body may use at most LIMIT minus the 44 framing bytes.
     */
    private static final int MAGIC = 0x484D5243, FORMAT = 1, LIMIT = 192 * 1024;
    /**
     * root is the resolved real path, which lets safe() compare fully resolved paths against it.
     * imageLimit is the largest native image length a verifier may report.
     */
    private final Path root; private final int version, imageLimit;
    private final ProfileRecoveryPlanStore plans; private final TransferLedgerStore ledger;
    /**
     * operations has one permit per allowed concurrent open call. probe is called at named points
     * during a commit.
     */
    private final Semaphore operations; private final Probe probe;

    /**
     * One value describes a commit and is stored identically in BEGIN and DONE: the plan and its
     * file stamp, the attempt and fence it started under, the native image stamp, and the state
     * and position it installs.
     */
    public record Receipt(UUID playerId, UUID recoveryId, UUID planId, NativeMainPackageStore.Stamp planFile,
        UUID operationId, UUID attemptId, UUID fenceGeneration, int dataVersion, NativeMainPackageStore.Stamp nativeImage,
        TransferPosition position, PlayerTransferState result) {
        public Receipt { for (UUID id : List.of(playerId, recoveryId, planId, operationId, attemptId, fenceGeneration))
            Objects.requireNonNull(id); Objects.requireNonNull(planFile); Objects.requireNonNull(nativeImage);
            Objects.requireNonNull(position); Objects.requireNonNull(result);
            // Rejects a missing or over-256 KiB plan file, a missing or empty image, a dataVersion
            // below 1, a result that still has a pending transfer, or a result belonging to
            // another player. decode relies on this check to reject bad field values.
            if (!planFile.exists() || planFile.length() > 256L * 1024L || !nativeImage.exists()
                || nativeImage.length() < 1L || dataVersion < 1 || result.pending() != null || !playerId.equals(result.playerId()))
                throw new IllegalArgumentException("Invalid recovery commit receipt"); }
        public String diagnostic() { return "Recovery commit receipt: player=" + playerId + " plan=" + planId
            + " group=" + result.activeGroup() + " revision=" + result.revision()
            + "; cleanup/runtime protection handover still required; not live approval"; }
    }
    public record State(Receipt receipt, boolean ledgerCommitted, boolean acknowledged) {
        /**
         * The allowed combinations are nothing started (no receipt, both flags false), BEGIN only,
         * BEGIN plus ledger commit, or all three. DONE without a ledger commit is rejected.
         */
        public State { if ((ledgerCommitted || acknowledged) && receipt == null
            || (acknowledged && !ledgerCommitted)) throw new IllegalArgumentException("Invalid recovery commit state"); }
    }
    /**
     * Given the ledger state expected right now, returns the stamp of the native image to hand
     * off. verify requires that stamp to exist, be 1..imageLimit bytes long and, once a receipt
     * exists, equal the receipt's image.
     */
    @FunctionalInterface public interface Verifier { NativeMainPackageStore.Stamp verify(PlayerTransferState state) throws IOException; }
    /**
     * An exception thrown from a probe propagates from open at that point, exactly like an IO
     * failure there.
     */
    @FunctionalInterface interface Probe { void at(String name) throws IOException; }

    public ProfileRecoveryCommitStore(Path saveRoot, ProfileStorageLimits limits, int metadataVersion) throws IOException {
        // The public constructor uses a probe that does nothing.
        this(saveRoot, limits, metadataVersion, boundary -> {}); }
    ProfileRecoveryCommitStore(Path saveRoot, ProfileStorageLimits limits, int metadataVersion, Probe probe) throws IOException {
        // toRealPath fails if the save root does not exist, and it resolves links so that later
        // startsWith checks see the real root.
        root = saveRoot.toRealPath(); version = metadataVersion; imageLimit = limits.compressedBytes(); this.probe = Objects.requireNonNull(probe);
        plans = new ProfileRecoveryPlanStore(root, limits, metadataVersion); ledger = new TransferLedgerStore(root);
        // tryAcquire never waits, so when the limit is zero every call fails as BUSY.
        operations = new Semaphore(limits.concurrentOperations()); }

    /**
     * A null attempt and fence select inspect mode. That mode never writes the ledger or starts a
     * commit, but it may still finish staged BEGIN or DONE files it finds.
     */
    public State inspect(ProfileRecoveryPlan plan, Verifier verifier) throws IOException { return open(plan, null, null, verifier); }
    /**
     * Both ids go into a new BEGIN receipt. When a receipt already exists it keeps its own attempt
     * and fence, since requirePlan doesn't compare them.
     */
    public State commit(ProfileRecoveryPlan plan, UUID attemptId, UUID fenceGeneration, Verifier verifier) throws IOException {
        return open(plan, Objects.requireNonNull(attemptId), Objects.requireNonNull(fenceGeneration), verifier); }

    private State open(ProfileRecoveryPlan plan, UUID attemptId, UUID fenceGeneration, Verifier verifier) throws IOException {
        Objects.requireNonNull(plan); Objects.requireNonNull(verifier);
        // The call fails at once as BUSY rather than queueing for a permit.
        if (!operations.tryAcquire()) throw error(ProfileStorageException.Code.BUSY, "Recovery commit IO limit reached");
        try {
            // The plan file's stamp taken here is matched against receipts, and it is recomputed
            // at the end to catch the plan file changing during the call.
            var stamp = plans.fingerprint(plan); UUID player = plan.decision().intent().basis().playerId();
            Path begin = file(player, ".begin"), beginPart = file(player, ".begin.part"), done = file(player, ".done");
            Path donePart = file(player, ".done.part"), marker = file(player, ".lck"); boolean historical = false;
            // historical becomes true if any of the five files exists, even a lone .part file.
            // safe() runs first, so links along the path are rejected before existence is checked.
            for (Path path : List.of(begin, beginPart, done, donePart, marker)) { safe(path); historical |= Files.exists(path, LinkOption.NOFOLLOW_LINKS); }
            // For a fresh inspect, the ledger must hold the basis both before and after the
            // verifier runs, so the verifier saw a stable journal. No files are created.
            if (!historical && attemptId == null) { requireLedger(plan.decision().intent().basis()); verify(verifier, plan.decision().intent().basis(), null);
                requireLedger(plan.decision().intent().basis()); return new State(null, false, false); }
            // The marker is created before any receipt and is removed only by abandonFresh, and
            // only when BEGIN is absent. Receipts without a marker therefore cannot be resumed.
            if (historical && !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery commit lost its historical writer marker");
            // A fresh commit runs the same checks before creating any file, so a moved journal
            // leaves nothing behind.
            if (!historical) { requireLedger(plan.decision().intent().basis()); verify(verifier, plan.decision().intent().basis(), null);
                requireLedger(plan.decision().intent().basis()); }
            Files.createDirectories(begin.getParent()); safe(begin);
            // CREATE_NEW makes a second fresh writer fail on the existing marker instead of
            // sharing it. The lock is then held until the call ends.
            try (FileChannel channel = FileChannel.open(marker, historical ? Set.of(StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
                    : Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS));
                 FileLock ignored = lock(channel)) {
                // The marker holds the single byte 1, forced to disk. A resuming writer rejects
                // any other size or content as CORRUPT.
                if (!historical) { channel.write(ByteBuffer.wrap(new byte[]{1})); channel.force(true); }
                else { ByteBuffer buffer = ByteBuffer.allocate(1); if (channel.size() != 1L || channel.read(buffer, 0L) != 1 || buffer.get(0) != 1)
                    throw error(ProfileStorageException.Code.CORRUPT, "Invalid recovery commit writer marker"); }
                // A published BEGIN must match this plan before any later step is resumed.
                Receipt receipt = Files.exists(begin, LinkOption.NOFOLLOW_LINKS) ? read(begin) : null;
                if (receipt != null) requirePlan(plan, stamp, receipt);
                // A staged BEGIN is valid only on its own. Next to a published BEGIN or any DONE
                // file it is a CONFLICT.
                if (Files.exists(beginPart, LinkOption.NOFOLLOW_LINKS)) {
                    if (receipt != null || Files.exists(done, LinkOption.NOFOLLOW_LINKS) || Files.exists(donePart, LinkOption.NOFOLLOW_LINKS))
                        throw error(ProfileStorageException.Code.CONFLICT, "Duplicate recovery commit BEGIN staging");
                    // The staged BEGIN is checked against the plan, the basis ledger and the
                    // verifier image, then re-read to prove it didn't change while the verifier
                    // ran, and only then published.
                    Receipt staged = read(beginPart); requirePlan(plan, stamp, staged); requireLedger(plan.decision().intent().basis());
                    verify(verifier, plan.decision().intent().basis(), staged); if (!read(beginPart).equals(staged)) throw error(ProfileStorageException.Code.CONFLICT, "Staged recovery commit BEGIN changed");
                    publish(beginPart, begin); receipt = staged;
                }
                // A marker with no BEGIN of either kind cannot be tied to a plan, so the call
                // fails instead of guessing.
                if (historical && receipt == null) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Historical recovery commit BEGIN is missing");
                // Only commit mode reaches here: a fresh inspect has already returned, and a
                // historical call either has a receipt by now or has failed.
                if (receipt == null) {
                    if (Files.exists(done, LinkOption.NOFOLLOW_LINKS) || Files.exists(donePart, LinkOption.NOFOLLOW_LINKS))
                        throw error(ProfileStorageException.Code.CONFLICT, "Orphan recovery commit DONE");
                    // Any failure before BEGIN is published removes the staged BEGIN and the
                    // marker through abandonFresh. The next call then starts fresh instead of
                    // hitting RECOVERY_REQUIRED.
                    try { requireLedger(plan.decision().intent().basis()); NativeMainPackageStore.Stamp image = verify(verifier, plan.decision().intent().basis(), null);
                    // The image stamp comes from the verification just done, and the result is the
                    // plan's proposed commit.
                    receipt = new Receipt(player, plan.decision().intent().recoveryId(), plan.planId(), stamp, plan.decision().intent().basis().pending().operationId(),
                        attemptId, fenceGeneration, version, image, plan.decision().position(), plan.proposedCommit());
                    // After staging, the ledger and the verifier are checked again, now against
                    // the receipt, so the image still equals the stamp just stored.
                    write(beginPart, receipt); probe.at("begin-staged"); requireLedger(plan.decision().intent().basis()); verify(verifier, plan.decision().intent().basis(), receipt);
                    if (!read(beginPart).equals(receipt)) throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit BEGIN staging changed");
                    publish(beginPart, begin); } catch (IOException | RuntimeException failure) { abandonFresh(begin, beginPart, marker, failure); throw failure; } probe.at("begin-published");
                }
                // The whole stored state is compared. The only other acceptable value is the
                // untouched basis; a ledger advanced by some other transfer is a CONFLICT.
                PlayerTransferState current = ledger.load(player); boolean committed = current.equals(plan.proposedCommit());
                if (!committed && !current.equals(plan.decision().intent().basis())) throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit observed a foreign journal state");
                boolean acknowledged = Files.exists(done, LinkOption.NOFOLLOW_LINKS);
                // A published DONE is accepted only after the ledger commit, and only when it is
                // identical to BEGIN.
                if (acknowledged && (!committed || !receipt.equals(read(done)))) throw error(ProfileStorageException.Code.CONFLICT, "Foreign or premature recovery commit DONE");
                // From here on the verifier gets current, which is either the basis or the
                // proposed commit.
                verify(verifier, current, receipt);
                // A staged DONE is published even in inspect mode, but only when the ledger is
                // committed, no DONE exists yet, and it equals BEGIN.
                if (Files.exists(donePart, LinkOption.NOFOLLOW_LINKS)) {
                    if (acknowledged || !committed || !receipt.equals(read(donePart))) throw error(ProfileStorageException.Code.CONFLICT, "Invalid recovery commit DONE staging");
                    requireLedger(current); verify(verifier, current, receipt); if (!read(begin).equals(receipt) || !read(donePart).equals(receipt))
                        throw error(ProfileStorageException.Code.CONFLICT, "Staged recovery commit DONE changed");
                    publish(donePart, done); acknowledged = true;
                }
                // The ledger step. saveExact receives the basis along with the new state.
                // Afterwards current becomes the proposed commit and the verifier is run against
                // it.
                if (attemptId != null && !committed) { probe.at("before-ledger"); verify(verifier, current, receipt);
                    if (!read(begin).equals(receipt)) throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit BEGIN changed before WAL publication");
                    ledger.saveExact(plan.proposedCommit(), plan.decision().intent().basis()); committed = true; probe.at("ledger-published"); current = plan.proposedCommit(); verify(verifier, current, receipt); }
                // DONE is written only once the ledger holds the commit, so a DONE file implies
                // the journal change happened.
                if (attemptId != null && !acknowledged && committed) { write(donePart, receipt); probe.at("done-staged");
                    requireLedger(current); verify(verifier, current, receipt); if (!read(begin).equals(receipt) || !read(donePart).equals(receipt))
                        throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit receipt changed before DONE");
                    publish(donePart, done); acknowledged = true; probe.at("done-published"); }
                // The final checks recompute the plan fingerprint, so a plan file rewritten during
                // the call fails here even if every earlier step matched.
                requireLedger(current); verify(verifier, current, receipt); requirePlan(plan, plans.fingerprint(plan), receipt);
                // Because && binds tighter than ||, DONE is re-read only when acknowledged is
                // true.
                if (!read(begin).equals(receipt) || acknowledged && !read(done).equals(receipt)) throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit receipt changed before completion");
                return new State(receipt, committed, acknowledged);
            }
        } finally { operations.release(); }
    }

    private void requireLedger(PlayerTransferState expected) throws IOException {
        // Compares the entire stored state, not just its revision.
        if (!ledger.load(expected.playerId()).equals(expected)) throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit journal changed"); }

    private NativeMainPackageStore.Stamp verify(Verifier verifier, PlayerTransferState expected, Receipt receipt) throws IOException {
        NativeMainPackageStore.Stamp result = verifier.verify(expected);
        // When receipt is null, as in a fresh check against the basis, any existing image within
        // the size limits passes.
        if (result == null || !result.exists() || result.length() < 1L || result.length() > imageLimit
            || receipt != null && !receipt.nativeImage().equals(result)) throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit native handoff image changed");
        return result; }

    private void requirePlan(ProfileRecoveryPlan plan, NativeMainPackageStore.Stamp stamp, Receipt receipt) throws IOException {
        ProfileRecoveryIntent intent = plan.decision().intent();
        // This compares every receipt field except attemptId and fenceGeneration, and also
        // re-applies the image size limit to stamps read from disk.
        if (receipt.dataVersion() != version || !receipt.playerId().equals(intent.basis().playerId()) || !receipt.recoveryId().equals(intent.recoveryId())
            || !receipt.planId().equals(plan.planId()) || !receipt.planFile().equals(stamp) || !receipt.operationId().equals(intent.basis().pending().operationId())
            || !receipt.result().equals(plan.proposedCommit()) || !receipt.position().equals(plan.decision().position()) || receipt.nativeImage().length() > imageLimit)
            throw error(ProfileStorageException.Code.CONFLICT, "Recovery commit receipt belongs to another plan or version"); }

    /**
     * For player id u and ".begin" this gives root/hworld/player-profiles/recovery/commit/u.begin.
     * All five files share one directory, so publish moves stay inside it.
     */
    private Path file(UUID playerId, String suffix) { return root.resolve("hworld/player-profiles/recovery/commit/" + playerId + suffix); }
    /**
     * CREATE_NEW makes a leftover staging file cause a failure rather than an overwrite. The loop
     * is there because a single channel write may write only part of the buffer.
     */
    private void write(Path path, Receipt receipt) throws IOException { safe(path); byte[] data = encode(receipt);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(data); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true); }
        // The file is read back through read and decoded, so a receipt that cannot round-trip is
        // caught before anything relies on it.
        if (!read(path).equals(receipt)) throw error(ProfileStorageException.Code.CORRUPT, "Recovery commit receipt readback mismatch"); }
    private Receipt read(Path path) throws IOException {
        safe(path); if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.MISSING, "Recovery commit receipt is missing");
        // The size is checked before reading so an oversized file is never loaded whole.
        if (Files.size(path) > LIMIT) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Recovery commit receipt exceeds metadata limit");
        // Reading at most LIMIT + 1 bytes means a file that grew after the size check fails
        // decode's exact-length rule.
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) { return decode(input.readNBytes(LIMIT + 1)); } }
    // Layout: magic, format, body length, body, SHA-256 of body (44 bytes of framing in total).
    private static byte[] encode(Receipt receipt) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(output)) {
            // Each UUID is written as text: 36 characters with a 2-byte length prefix, 38 bytes in
            // all.
            for (UUID id : List.of(receipt.playerId(), receipt.recoveryId(), receipt.planId(), receipt.operationId(), receipt.attemptId(), receipt.fenceGeneration())) data.writeUTF(id.toString());
            data.writeLong(receipt.planFile().length()); data.writeUTF(receipt.planFile().sha256()); data.writeInt(receipt.dataVersion());
            data.writeLong(receipt.nativeImage().length()); data.writeUTF(receipt.nativeImage().sha256());
            TransferPosition p = receipt.position(); data.writeInt(p.worldId()); data.writeUTF(p.dimension()); data.writeDouble(p.x()); data.writeDouble(p.y()); data.writeDouble(p.z()); data.writeFloat(p.yaw()); data.writeFloat(p.pitch());
            // The result uses the ledger's own recovery-basis encoding, prefixed by its length.
            byte[] state = TransferLedgerStore.encodeRecoveryBasis(receipt.result()); data.writeInt(state.length); data.write(state); }
        // LIMIT - 44 is 196,564 bytes, the largest body the framing allows.
        byte[] body = output.toByteArray(); if (body.length > LIMIT - 44) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Encoded recovery commit receipt is too large");
        ByteArrayOutputStream full = new ByteArrayOutputStream(); try (DataOutputStream data = new DataOutputStream(full)) {
            // The SHA-256 covers only the body. The magic, format and length are checked
            // separately on decode.
            data.writeInt(MAGIC); data.writeInt(FORMAT); data.writeInt(body.length); data.write(body); data.write(digest().digest(body)); }
        return full.toByteArray(); }
    /**
     * These expose the same framing so a receipt can be nested inside other metadata.
     */
    static byte[] encodeReceiptMetadata(Receipt receipt) throws IOException { return encode(receipt); }
    static Receipt decodeReceiptMetadata(byte[] data) throws IOException {
        // The size is checked before any parsing work is done.
        if (data.length > LIMIT) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Nested recovery receipt exceeds metadata limit");
        return decode(data); }
    /**
     * Any parse failure that is not already a ProfileStorageException, such as EOF, bad UUID text
     * or rejection by the Receipt constructor, is rethrown as CORRUPT.
     */
    private static Receipt decode(byte[] data) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            if (input.readInt() != MAGIC || input.readInt() != FORMAT) throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported recovery commit receipt");
            // The exact-length rule rejects both truncation and trailing bytes. For example, a
            // body length of 500 needs an array of exactly 544 bytes.
            int length = input.readInt(); if (length < 1 || length > LIMIT - 44 || data.length != 44 + length) throw error(ProfileStorageException.Code.CORRUPT, "Incomplete/trailing recovery commit receipt");
            byte[] body = input.readNBytes(length), sum = input.readNBytes(32);
            // MessageDigest.isEqual compares in constant time. A sum cut short by truncation
            // simply fails the comparison.
            if (!MessageDigest.isEqual(sum, digest().digest(body))) throw error(ProfileStorageException.Code.CORRUPT, "Recovery commit receipt checksum mismatch");
            try (DataInputStream b = new DataInputStream(new ByteArrayInputStream(body))) {
                UUID player = uuid(b), recovery = uuid(b), plan = uuid(b), operation = uuid(b), attempt = uuid(b), fence = uuid(b);
                // Stamps are rebuilt with exists set to true, because the Receipt constructor
                // requires stamps that exist.
                var planStamp = new NativeMainPackageStore.Stamp(true, b.readLong(), b.readUTF()); int version = b.readInt();
                var image = new NativeMainPackageStore.Stamp(true, b.readLong(), b.readUTF());
                TransferPosition position = new TransferPosition(b.readInt(), b.readUTF(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat());
                // stateLength must be between 1 and 128 KiB and must fit in the bytes that remain.
                int stateLength = b.readInt(); if (stateLength < 1 || stateLength > 128 * 1024 || stateLength > b.available()) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Invalid recovery commit result length");
                PlayerTransferState result = TransferLedgerStore.decodeRecoveryBasis(b.readNBytes(stateLength), player);
                // Any byte left after the result means an unknown field, which is CORRUPT.
                if (b.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Unexpected recovery commit receipt fields");
                // The Receipt constructor re-checks its invariants here.
                return new Receipt(player, recovery, plan, planStamp, operation, attempt, fence, version, image, position, result); } }
        catch (ProfileStorageException storage) { throw storage; } catch (IOException | RuntimeException invalid) { throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid recovery commit receipt", invalid); } }
    /**
     * UUID.fromString also accepts forms such as uppercase hex, while toString always prints the
     * lowercase padded form. The round trip leaves each id with one accepted spelling.
     */
    private static UUID uuid(DataInput in) throws IOException { String text = in.readUTF(); UUID id = UUID.fromString(text); if (!id.toString().equals(text)) throw error(ProfileStorageException.Code.CORRUPT, "Noncanonical recovery commit UUID"); return id; }
    /** Removes a marker and staged BEGIN left by a first writer that never published its BEGIN. */
    private static void abandonFresh(Path begin, Path beginPart, Path marker, Exception failure) { try { if (!Files.exists(begin, LinkOption.NOFOLLOW_LINKS)) { Files.deleteIfExists(beginPart); Files.deleteIfExists(marker); } } catch (IOException cleanup) { failure.addSuppressed(cleanup); } }
    /**
     * Callers have already checked that the target is absent, and ATOMIC_MOVE means a reader sees
     * either the whole file or none of it.
     */
    private void publish(Path from, Path to) throws IOException { safe(from); safe(to); Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
    /**
     * Each existing component from the root down must equal its own real path. If hworld were a
     * link, for example, its real path would differ and the call would fail as IO_FAILURE.
     */
    private void safe(Path path) throws IOException { if (!path.startsWith(root)) throw error(ProfileStorageException.Code.IO_FAILURE, "Recovery commit path escapes save root");
        Path current = root; for (Path part : root.relativize(path)) { current = current.resolve(part); if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && !current.toRealPath().equals(current)) throw error(ProfileStorageException.Code.IO_FAILURE, "Linked recovery commit paths are not supported"); } }
    /**
     * tryLock returns null when another program holds the lock, and throws
     * OverlappingFileLockException when this JVM already does. Both are reported as BUSY.
     */
    private static FileLock lock(FileChannel channel) throws IOException { try { FileLock lock = channel.tryLock(); if (lock == null) throw error(ProfileStorageException.Code.BUSY, "Recovery commit writer is busy"); return lock; } catch (OverlappingFileLockException busy) { throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Recovery commit writer is busy", busy); } }
    /**
     * A new instance is made for each call, so none is shared. SHA-256 is required on every Java
     * platform, so its absence is treated as impossible.
     */
    private static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); } }
    /**
     * This only builds the exception, which lets call sites read "throw error(...)".
     */
    private static ProfileStorageException error(ProfileStorageException.Code code, String message) { return new ProfileStorageException(code, message); }
}
