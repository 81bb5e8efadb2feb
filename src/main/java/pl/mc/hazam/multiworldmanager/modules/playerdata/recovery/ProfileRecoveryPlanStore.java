/*
 * Keeps one durable, checksummed recovery plan per player under the save root and hands back the
 * same plan on every retry of the same decision. prepare turns a decision into a plan, takes a
 * permit from the shared semaphore, then creates or validates a one-byte marker file and holds a
 * non-blocking OS lock on it. While holding that lock it checks the transfer ledger, stages the
 * encoded plan as .part, reads it back and moves it onto .plan. load and fingerprint take only a
 * permit, read the published file and decode it against the expected player and data version.
 * Every file path first passes the link and containment check against the real root.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import static pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore.digest;
import static pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore.error;
import static pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore.stamp;
import static pl.mc.hazam.multiworldmanager.modules.playerdata.recovery.ProfileRecoveryIntentStore.uuid;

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
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/**
 * Durable, write-once recovery plan per player under recovery/plans. A plan is staged as .part,
 * forced, read back and published by an atomic move under a one-byte .lck writer marker; it is
 * never replaced, only retired by cleanup. Reads take no file lock.
 */
public final class ProfileRecoveryPlanStore {
    /**
     * LIMIT is 262,144 bytes for a whole encoded plan, the bound the execution, handoff and commit
     * receipts accept for a plan file.
     */
    private static final int MAGIC = 0x484D5250, FORMAT = 1, LIMIT = 256 * 1024;
    /**
     * Real path of the save root; safe() compares every resolved path against it component by
     * component.
     */
    private final Path root;
    private final int version;
    private final TransferLedgerStore ledger;
    /**
     * Bounds concurrent calls of this instance only, because each instance builds its own
     * semaphore from the limits.
     */
    private final Semaphore operations;

    /** Cheap: sibling stores each build their own instance. */
    public ProfileRecoveryPlanStore(Path root, ProfileStorageLimits limits, int dataVersion) throws IOException {
        // toRealPath resolves links and fails when the root does not exist, so the containment
        // checks start from a canonical prefix.
        this.root = Objects.requireNonNull(root).toRealPath();
        version = dataVersion;
        ledger = new TransferLedgerStore(this.root);
        operations = new Semaphore(limits.concurrentOperations());
    }

    /**
     * Publishes the plan for a resolved candidate decision. A retry returns the plan already
     * published, or rolls a staged .part forward, when it was made for the same decision; any other
     * existing plan is a CONFLICT. The ledger must still equal the decision's basis.
     */
    public ProfileRecoveryPlan prepare(ProfileRecoveryDecision decision) throws IOException {
        Objects.requireNonNull(decision);
        ProfileRecoveryPlan candidate;
        try {
            // Building the plan happens before a permit is taken, so a decision that cannot become
            // a plan is rejected as CONFLICT without touching the disk.
            candidate = ProfileRecoveryPlan.create(decision);
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CONFLICT, "Recovery decision cannot become a plan", invalid);
        }
        // Checked up front because decode rejects any body whose data version differs from this
        // store's, so a plan for another version could never be read back.
        if (decision.intent().dataVersion() != version)
            throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Recovery plan needs data-version migration");
        // acquire sits outside the try, so the finally only releases a permit that was actually
        // obtained.
        acquire();
        try {
            PlayerTransferState basis = decision.intent().basis();
            UUID player = basis.playerId();
            Path target = file(player, ".plan"), part = file(player, ".part"), marker = file(player, ".lck");
            safe(target); safe(part); safe(marker);
            // The marker is always created before any .part or .plan, so either file without a
            // marker means the marker disappeared; the store refuses instead of recreating it.
            if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS) && (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    || Files.exists(part, LinkOption.NOFOLLOW_LINKS)))
                throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery plan lost its historical writer marker");
            // Checked again because the parent directories may only now exist.
            Files.createDirectories(target.getParent()); safe(target);
            boolean fresh = true;
            FileChannel opened;
            try {
                // CREATE_NEW makes creation atomic: exactly one caller sees fresh and writes the
                // marker, and any other caller opens the existing file.
                opened = FileChannel.open(marker, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            } catch (FileAlreadyExistsException exists) {
                opened = FileChannel.open(marker, StandardOpenOption.READ, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                fresh = false;
            }
            // The lock and channel stay held until the plan is published or the call fails; a held
            // lock ends in BUSY at once rather than waiting.
            try (FileChannel writer = opened; FileLock ignored = lock(writer)) {
                if (fresh) {
                    // The byte is forced to disk before any plan file can exist, which is what the
                    // marker check above relies on.
                    writer.write(ByteBuffer.wrap(new byte[] {1}));
                    writer.force(true);
                } else {
                    ByteBuffer value = ByteBuffer.allocate(1);
                    // For example, a marker left empty by a creator that stopped before writing
                    // has size 0 and yields RECOVERY_REQUIRED.
                    if (writer.size() != 1L || writer.read(value, 0L) != 1 || value.get(0) != 1)
                        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Invalid recovery plan writer marker");
                }
                // Runs before the files are inspected, so even a matching plan that is already
                // published is not returned once the ledger has moved past the decision's basis.
                requireLedger(basis);
                boolean published = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
                boolean staged = Files.exists(part, LinkOption.NOFOLLOW_LINKS);
                if (published && staged) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery plan staging beside a published plan");
                if (published || staged) {
                    // A retry returns the stored plan, including its own plan id, rather than the
                    // freshly built candidate, whose id may differ.
                    ProfileRecoveryPlan existing = read(published ? target : part, player);
                    if (!existing.decision().equals(decision))
                        throw error(ProfileStorageException.Code.CONFLICT, "Another recovery plan is already prepared");
                    // The .part was just decoded in full, so moving it completes the publication
                    // that an earlier call left unfinished.
                    if (staged) publish(part, target);
                    return existing;
                }
                write(part, candidate);
                // Rechecked after the staging write. If this throws, the .part stays behind, and
                // load then reports RECOVERY_REQUIRED.
                requireLedger(basis);
                publish(part, target);
                return candidate;
            }
        } finally { operations.release(); }
    }

    /**
     * MISSING when no plan was ever staged; RECOVERY_REQUIRED when only a staged .part exists,
     * which prepare resolves.
     */
    public ProfileRecoveryPlan load(UUID player) throws IOException {
        acquire();
        try {
            Path target = file(player, ".plan"), part = file(player, ".part");
            safe(target); safe(part);
            // With neither file present, read falls through to bytes(), which reports MISSING.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS) && Files.exists(part, LinkOption.NOFOLLOW_LINKS))
                throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery plan was staged but not published");
            return read(target, player);
        } finally { operations.release(); }
    }

    /**
     * Whole-file stamp of the published plan, which must decode to exactly {@code plan}.
     */
    public NativeMainPackageStore.Stamp fingerprint(ProfileRecoveryPlan plan) throws IOException {
        Objects.requireNonNull(plan);
        acquire();
        try {
            UUID player = plan.decision().intent().basis().playerId();
            // The bytes are decoded and hashed from one read, so the stamp describes exactly the
            // content that matched the plan.
            byte[] bytes = bytes(file(player, ".plan"));
            if (!decode(bytes, player).equals(plan))
                throw error(ProfileStorageException.Code.CONFLICT, "Published recovery plan differs from the expected plan");
            // The digest covers the whole file, including the header and trailing checksum,
            // whereas the embedded checksum covers only the body.
            return new NativeMainPackageStore.Stamp(true, bytes.length, HexFormat.of().formatHex(digest().digest(bytes)));
        } finally { operations.release(); }
    }

    private void requireLedger(PlayerTransferState expected) throws IOException {
        // Compares the whole stored state, not only a revision, so any ledger change after the
        // decision's basis counts as a conflict.
        if (!ledger.load(expected.playerId()).equals(expected))
            throw error(ProfileStorageException.Code.CONFLICT, "Player ledger changed before the recovery plan");
    }

    private Path file(UUID player, String suffix) {
        // A UUID string contains no separators, so each player gets its own three files (.plan,
        // .part and .lck) in one directory.
        return root.resolve("hworld/player-profiles/recovery/plans/" + Objects.requireNonNull(player) + suffix);
    }

    private void write(Path part, ProfileRecoveryPlan plan) throws IOException {
        safe(part);
        byte[] bytes = encode(plan);
        // CREATE_NEW never overwrites an existing .part. The write loops because a channel write
        // may be partial, and force(true) flushes data and metadata before the readback.
        try (FileChannel output = FileChannel.open(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) output.write(buffer);
            output.force(true);
        }
        // The readback decodes from disk and requires record equality, so any value that does not
        // survive encoding fails here as CORRUPT before it is published.
        if (!read(part, plan.decision().intent().basis().playerId()).equals(plan))
            throw error(ProfileStorageException.Code.CORRUPT, "Recovery plan readback mismatch");
    }

    private ProfileRecoveryPlan read(Path path, UUID player) throws IOException {
        return decode(bytes(path), player);
    }

    /** Reads at most LIMIT + 1 bytes, so a file that grew after the size check fails decode. */
    private byte[] bytes(Path path) throws IOException {
        safe(path);
        // NOFOLLOW_LINKS makes a link or directory count as not a regular file, so both report
        // MISSING.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.MISSING, "Recovery plan is missing");
        if (Files.size(path) > LIMIT) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Recovery plan exceeds metadata limit");
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            return input.readNBytes(LIMIT + 1);
        }
    }

    private void publish(Path from, Path to) throws IOException {
        safe(from); safe(to);
        // Both callers in prepare reach this only when .plan is absent, and the atomic move means
        // readers see either no plan or a complete one.
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Layout: magic, format, body length, body, SHA-256 of the body. The body holds the data
     * version, player, plan id, the nested intent, the decision and the steps.
     */
    private static byte[] encode(ProfileRecoveryPlan plan) throws IOException {
        ProfileRecoveryDecision decision = plan.decision();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(body)) {
            // Field order here must match decode exactly, because the format carries no field
            // tags.
            out.writeInt(decision.intent().dataVersion());
            out.writeUTF(decision.intent().basis().playerId().toString());
            out.writeUTF(plan.planId().toString());
            byte[] intent = ProfileRecoveryIntentStore.encodeIntentMetadata(decision.intent());
            out.writeInt(intent.length); out.write(intent);
            out.writeUTF(decision.action().name()); out.writeUTF(decision.reason().name());
            out.writeUTF(decision.selectedGroup());
            TransferPosition p = decision.position();
            out.writeInt(p.worldId()); out.writeUTF(p.dimension()); out.writeDouble(p.x()); out.writeDouble(p.y());
            out.writeDouble(p.z()); out.writeFloat(p.yaw()); out.writeFloat(p.pitch());
            out.writeInt(decision.profileRevisions().size());
            // decode accepts at most 1024 entries and encode does not check that count, so a
            // larger map encodes but fails the readback as CORRUPT.
            for (Map.Entry<String, Long> entry : decision.profileRevisions().entrySet()) {
                out.writeUTF(entry.getKey()); out.writeLong(entry.getValue());
            }
            out.writeInt(decision.main().chain().size());
            // decode accepts at most three roles.
            for (MainPublication.Role role : decision.main().chain()) out.writeUTF(role.name());
            out.writeUTF(decision.main().observed().name());
            // No count is written; decode reads exactly three stamps, so only a three-entry list
            // round-trips.
            for (NativeMainPackageStore.Stamp desired : decision.main().desired()) stamp(out, desired);
            out.writeInt(plan.steps().size());
            for (ProfileRecoveryPlan.Step step : plan.steps()) {
                // A boolean flag precedes the optional component, so a null component is stored as
                // false with nothing after it.
                out.writeUTF(step.kind().name()); out.writeBoolean(step.component() != null);
                if (step.component() != null) out.writeUTF(step.component());
            }
        }
        // 44 is the 12-byte header of three ints plus the 32-byte checksum. The largest allowed
        // body, 262,100 bytes, gives a file of exactly 262,144 bytes.
        if (body.size() > LIMIT - 44) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Encoded recovery plan is too large");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(all)) {
            out.writeInt(MAGIC); out.writeInt(FORMAT); out.writeInt(body.size()); body.writeTo(out);
            // The checksum covers only the body; decode validates the magic, format and length
            // fields separately.
            out.write(digest().digest(body.toByteArray()));
        }
        return all.toByteArray();
    }

    /**
     * Rebuilt through the record constructors, which re-derive and compare the steps and the
     * commit state. Parse and validation failures are CORRUPT; a foreign data version is
     * UNSUPPORTED_VERSION.
     */
    private ProfileRecoveryPlan decode(byte[] bytes, UUID player) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Foreign magic or format reports UNSUPPORTED_VERSION rather than CORRUPT. Input
            // shorter than the three ints hits end of stream and becomes CORRUPT in the catch
            // below.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT)
                throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported recovery plan");
            int size = in.readInt();
            // The exact length match rejects both truncated files and trailing bytes; for example,
            // a 1,000-byte body requires a file of exactly 1,044 bytes.
            if (size < 1 || size > LIMIT - 44 || bytes.length != size + 44)
                throw error(ProfileStorageException.Code.CORRUPT, "Incomplete/trailing recovery plan");
            byte[] body = in.readNBytes(size), sum = in.readNBytes(32);
            // Only after the checksum matches are the body fields trusted enough to parse.
            if (!MessageDigest.isEqual(sum, digest().digest(body)))
                throw error(ProfileStorageException.Code.CORRUPT, "Recovery plan checksum mismatch");
            try (DataInputStream value = new DataInputStream(new ByteArrayInputStream(body))) {
                if (value.readInt() != version)
                    throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Recovery plan needs data-version migration");
                if (!uuid(value).equals(player)) throw error(ProfileStorageException.Code.CORRUPT, "Recovery plan player mismatch");
                UUID planId = uuid(value);
                int intentLength = value.readInt();
                // On a byte-array stream available() is the exact remaining count, so the nested
                // length cannot reach past the body.
                if (intentLength < 1 || intentLength > value.available())
                    throw error(ProfileStorageException.Code.CORRUPT, "Invalid nested recovery intent length");
                ProfileRecoveryIntent intent = ProfileRecoveryIntentStore.decodeIntentMetadata(value.readNBytes(intentLength), player);
                // An unknown constant name makes valueOf throw IllegalArgumentException, which the
                // outer catch turns into CORRUPT.
                var action = ProfileRecoveryDecision.Action.valueOf(value.readUTF());
                var reason = ProfileRecoveryDecision.Reason.valueOf(value.readUTF());
                String group = value.readUTF();
                TransferPosition position = new TransferPosition(value.readInt(), value.readUTF(), value.readDouble(),
                        value.readDouble(), value.readDouble(), value.readFloat(), value.readFloat());
                int revisionCount = value.readInt();
                if (revisionCount < 0 || revisionCount > 1024) throw error(ProfileStorageException.Code.CORRUPT, "Invalid recovery revision count");
                TreeMap<String, Long> revisions = new TreeMap<>();
                // A repeated key collapses in the map, so the rebuilt decision then differs from
                // one whose revisions had distinct keys.
                for (int i = 0; i < revisionCount; i++) revisions.put(value.readUTF(), value.readLong());
                int chainLength = value.readInt();
                if (chainLength < 0 || chainLength > 3) throw error(ProfileStorageException.Code.CORRUPT, "Invalid MAIN recovery chain");
                ArrayList<MainPublication.Role> chain = new ArrayList<>();
                for (int i = 0; i < chainLength; i++) chain.add(MainPublication.Role.valueOf(value.readUTF()));
                var observed = ProfileRecoveryDecision.NativeState.valueOf(value.readUTF());
                ArrayList<NativeMainPackageStore.Stamp> desired = new ArrayList<>();
                for (int i = 0; i < 3; i++) desired.add(stamp(value));
                int stepCount = value.readInt();
                // The upper bound is the number of step kinds plus two.
                if (stepCount < 0 || stepCount > ProfileRecoveryPlan.Kind.values().length + 2)
                    throw error(ProfileStorageException.Code.CORRUPT, "Invalid recovery step count");
                ArrayList<ProfileRecoveryPlan.Step> steps = new ArrayList<>();
                for (int i = 0; i < stepCount; i++)
                    steps.add(new ProfileRecoveryPlan.Step(ProfileRecoveryPlan.Kind.valueOf(value.readUTF()),
                            value.readBoolean() ? value.readUTF() : null));
                // Any byte left in the body after the last step means the layout does not match
                // this format.
                if (value.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Unexpected recovery plan fields");
                return new ProfileRecoveryPlan(planId, new ProfileRecoveryDecision(intent, action, reason, group, position,
                        revisions, new ProfileRecoveryDecision.MainPlan(chain, observed, desired)), steps);
            }
        } catch (ProfileStorageException failure) {
            // Caught first so that codes such as UNSUPPORTED_VERSION pass through unchanged
            // instead of being rewrapped as CORRUPT below.
            throw failure;
        } catch (IOException | RuntimeException invalid) {
            throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid recovery plan", invalid);
        }
    }

    /** Never waits: when every permit is taken the call fails with BUSY. */
    private void acquire() throws IOException {
        // A permit is taken per call and released in each caller's finally.
        if (!operations.tryAcquire()) throw error(ProfileStorageException.Code.BUSY, "Recovery plan IO limit reached");
    }

    private static FileLock lock(FileChannel channel) throws IOException {
        try {
            // tryLock returns null when another process holds the marker lock. Inside this JVM an
            // overlapping hold throws instead, and both cases map to BUSY.
            FileLock lock = channel.tryLock();
            if (lock == null) throw error(ProfileStorageException.Code.BUSY, "Recovery plan writer is busy");
            return lock;
        } catch (OverlappingFileLockException busy) {
            throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Recovery plan writer is busy", busy);
        }
    }

    /** Every existing component below the root must equal its own real path (no links). */
    private void safe(Path path) throws IOException {
        // Path.startsWith compares whole name components, not string prefixes.
        if (!path.startsWith(root)) throw error(ProfileStorageException.Code.IO_FAILURE, "Recovery plan path escapes save root");
        Path current = root;
        for (Path part : root.relativize(path)) {
            current = current.resolve(part);
            // Components that do not exist yet are skipped. For example, if hworld is a symbolic
            // link its real path differs from root/hworld, and the call fails with IO_FAILURE.
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) && !current.toRealPath().equals(current))
                throw error(ProfileStorageException.Code.IO_FAILURE, "Linked recovery plan paths are not supported");
        }
    }
}
