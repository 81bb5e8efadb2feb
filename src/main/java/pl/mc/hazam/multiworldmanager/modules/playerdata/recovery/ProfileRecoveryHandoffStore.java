/*
 * Stores a per-player recovery position handoff under the save root as a bundle file (a
 * checksummed receipt header plus image bytes) and a ready file (the same header with no image).
 * Each file is first written to a staged ".part" path and then atomically moved into place; open()
 * finishes any staged move left behind before the caller runs. A ".lck" marker file is created on
 * the first writable open and stays locked while the caller works. Once any handoff file exists,
 * the marker must exist too. The caller's Verifier is checked against each state before and after
 * every transition, and Work runs inside a Session tied to one thread and one open call.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

public final class ProfileRecoveryHandoffStore {
  /**
   * Each file starts with the magic int, the format int and the header length. HEADER_LIMIT caps
   * the encoded receipt at 4096 bytes.
   */
  private static final int MAGIC = 0x484D4850,
    FORMAT = 1,
    HEADER_LIMIT = 4096;

  /**
   * Real path of the save, so that safe() can compare each resolved component against it.
   */
  private final @NotNull Path root;
  private final @NotNull ProfileStorageLimits limits;
  /**
   * Written into every receipt as dataVersion; a receipt carrying another version fails
   * requirePlan.
   */
  private final int version;
  private final @NotNull ProfileRecoveryPlanStore plans;
  /**
   * Permits come from limits.concurrentOperations(); open() uses tryAcquire, so calls beyond the
   * limit fail with BUSY instead of waiting.
   */
  private final @NotNull Semaphore operations;
  /**
   * Called after staging a file and before re-verifying and publishing it; the public constructor
   * passes a no-op.
   */
  private final @NotNull Probe probe;

  /**
   * Receipts are compared with record equality, which is how the bundle, ready and staged files
   * are matched to each other and to the plan.
   */
  public record Receipt(
    @NotNull UUID playerId,
    @NotNull UUID recoveryId,
    @NotNull UUID planId,
    @NotNull NativeMainPackageStore.Stamp planFile,
    int dataVersion,
    @NotNull String group,
    long profileRevision,
    @NotNull TransferPosition position,
    @NotNull NativeMainPackageStore.Stamp image
  ) {
    public Receipt {
      Objects.requireNonNull(playerId);
      Objects.requireNonNull(recoveryId);
      Objects.requireNonNull(planId);
      Objects.requireNonNull(planFile);
      Objects.requireNonNull(group);
      Objects.requireNonNull(position);
      Objects.requireNonNull(image);
      // The plan file must exist and be at most 256 KiB, the image must be non-empty, and
      // dataVersion must be at least 1. Group "main" requires revision 0 and any other group at
      // least 1, so "main" with revision 3 is rejected.
      if (!planFile.exists() || planFile.length() > 256L * 1024L
        || !image.exists() || image.length() < 1 || dataVersion < 1
        || (group.equals("main") ? profileRevision != 0L : profileRevision < 1)
      ) throw new IllegalArgumentException("Invalid recovery handoff receipt");
    }
  }

  /**
   * A null receipt means no bundle has been published, and ready means the ready file has been
   * published; ready without a receipt is rejected.
   */
  public record State(@Nullable Receipt receipt, boolean ready) {
    public State {
      if (ready && receipt == null) throw new IllegalArgumentException("Missing handoff image");
    }

    /**
     * Before the handoff, only the plan's first desired stamp is allowed for "data". Between
     * bundle and ready, either that stamp or the image is allowed, and after ready only the image.
     * Set.copyOf is used so that an image equal to the desired stamp collapses to one entry, where
     * Set.of would throw. The plan must have at least three desired stamps.
     */
    public @NotNull Map<String, Set<NativeMainPackageStore.Stamp>> allowedNative(
      @NotNull ProfileRecoveryPlan plan
    ) {
      var desired = plan.decision().main().desired();
      if (receipt != null && (!receipt.playerId().equals(plan.decision().intent().basis().playerId())
        || !receipt.planId().equals(plan.planId())
        || !receipt.recoveryId().equals(plan.decision().intent().recoveryId())
        || !receipt.group().equals(plan.decision().selectedGroup())
        || !receipt.position().equals(plan.decision().position())
      )) throw new IllegalArgumentException("Foreign position handoff");
      return Map.of(
        "data", receipt == null ? Set.of(desired.get(0))
          : ready ? Set.of(receipt.image()) : Set.copyOf(List.of(desired.get(0), receipt.image())),
        "stats", Set.of(desired.get(1)),
        "advancements", Set.of(desired.get(2))
      );
    }

    public @NotNull String diagnostic() {
      return receipt == null ? "Recovery position handoff not started; WAL/fences retained"
        : "Recovery position handoff: player=" + receipt.playerId()
          + " group=" + receipt.group() + " world=" + receipt.position().dimension()
          + " ready=" + ready + "; live profile ACK and ledger commit still required; WAL/fences retained";
    }
  }

  /**
   * Throwing from verify vetoes the open or the transition being attempted.
   */
  @FunctionalInterface public interface Verifier { void verify(@NotNull State state) throws IOException; }
  @FunctionalInterface
  public interface Work<T> { T run(@NotNull Session session) throws IOException; }
  @FunctionalInterface interface Probe { void beforePublish(@NotNull String suffix) throws IOException; }

  public ProfileRecoveryHandoffStore(
    @NotNull Path save,
    @NotNull ProfileStorageLimits limits,
    int version
  ) throws IOException {
    this(save, limits, version, suffix -> {});
  }

  ProfileRecoveryHandoffStore(
    @NotNull Path save,
    @NotNull ProfileStorageLimits limits,
    int version,
    @NotNull Probe probe
  ) throws IOException {
    // toRealPath requires the save to exist and resolves links in it, so that safe() can detect
    // links below it.
    this.root = save.toRealPath();
    this.limits = limits;
    this.version = version;
    this.probe = probe;
    this.plans = new ProfileRecoveryPlanStore(root, limits, version);
    this.operations = new Semaphore(limits.concurrentOperations());
  }

  /**
   * Read-only mode. With no handoff files present, no marker is created or locked. Otherwise the
   * marker is still locked, and staged files may still be published.
   */
  public <T> @NotNull T inspect(
    @NotNull ProfileRecoveryPlan plan,
    @NotNull Verifier verifier,
    @NotNull Work<T> work
  ) throws IOException { return open(plan, null, false, verifier, work); }

  /**
   * Writable mode. The state after reconciliation must equal expected, for example the state seen
   * by an earlier inspect.
   */
  public <T> @NotNull T execute(
    @NotNull ProfileRecoveryPlan plan,
    @NotNull State expected,
    @NotNull Verifier verifier,
    @NotNull Work<T> work
  ) throws IOException { return open(plan, Objects.requireNonNull(expected), true, verifier, work); }

  private <T> @NotNull T open(
    @NotNull ProfileRecoveryPlan plan,
    @Nullable State expected,
    boolean writable,
    @NotNull Verifier verifier,
    @NotNull Work<T> work
  ) throws IOException {
    // The permit is released by the outer finally, on every path.
    if (!operations.tryAcquire()) throw error(ProfileStorageException.Code.BUSY, "Recovery handoff IO limit reached");
    try {
      var planFile = plans.fingerprint(plan);
      var player = plan.decision().intent().basis().playerId();
      var marker = file(player, ".lck");
      var history = false;
      // Each path is checked by safe() before its existence is tested, so a linked path is
      // rejected rather than followed.
      for (var suffix : List.of(".bundle", ".part", ".ready", ".ready.part", ".lck")) {
        var path = file(player, suffix); safe(path); history |= Files.exists(path, NOFOLLOW_LINKS);
      }
      // No marker and no lock are taken here, and the session that results cannot write.
      if (!history && !writable) {
        var empty = new State(null, false);
        verifier.verify(empty);
        var session = new Session(plan, planFile, empty, verifier, false);
        // Clearing active makes any session kept after work returns throw on use.
        try { return work.run(session); } finally { session.active = false; }
      }
      // A missing marker alongside other handoff files is reported instead of recreated.
      if (history && !Files.isRegularFile(marker, NOFOLLOW_LINKS)) {
        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery handoff lost its historical writer marker");
      }
      Files.createDirectories(marker.getParent()); safe(marker);
      // CREATE_NEW on a first open makes a concurrent first writer fail rather than share the
      // marker. Later opens require the existing marker.
      try (
        var writer = FileChannel.open(
          marker,
          history
            ? Set.of(StandardOpenOption.READ, StandardOpenOption.WRITE, NOFOLLOW_LINKS)
            : Set.of(
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                NOFOLLOW_LINKS
              )
        );
        var ignored = lock(writer)
      ) {
        // The marker holds one byte of value 1, forced to disk; later opens require exactly that.
        if (!history) {
          writer.write(ByteBuffer.wrap(new byte[] {1}));
          writer.force(true);
        } else {
          var value = ByteBuffer.allocate(1);
          if (writer.size() != 1 || writer.read(value, 0L) != 1 || value.get(0) != 1)
            throw error(ProfileStorageException.Code.CORRUPT, "Invalid handoff writer marker");
        }
        var image = file(player, ".bundle");
        var part = file(player, ".part");
        var ack = file(player, ".ready");
        var ackPart = file(player, ".ready.part");
        // Reading the bundle also verifies the image checksum.
        var receipt = Files.exists(image, NOFOLLOW_LINKS) ? read(image, true, null) : null;
        if (receipt != null) requirePlan(plan, planFile, receipt);
        var ready = Files.exists(ack, NOFOLLOW_LINKS);
        // A ready file must match the published bundle; a ready file with no bundle counts as an
        // orphan.
        if (ready && (receipt == null || !receipt.equals(read(ack, false, null))))
          throw error(ProfileStorageException.Code.CONFLICT, "Foreign or orphan handoff READY receipt");
        var state = new State(receipt, ready);
        verifier.verify(state);
        // A staged bundle is left when begin() stopped between write and publish. It is accepted
        // only if nothing is published yet, and it gets the same pre and post verifier checks as
        // begin().
        if (Files.exists(part, NOFOLLOW_LINKS)) {
          if (receipt != null || ready)
            throw error(ProfileStorageException.Code.CONFLICT, "Duplicate immutable position handoff");
          var staged = read(part, true, null);
          requirePlan(plan, planFile, staged);
          verifier.verify(new State(null, false));
          verifier.verify(new State(staged, false));
          publish(part, image);
          receipt = staged;
          state = new State(receipt, false);
        }
        // A staged ready needs a receipt, possibly the one just published from the staged bundle
        // above, and no published ready.
        if (Files.exists(ackPart, NOFOLLOW_LINKS)) {
          if (receipt == null || ready || !receipt.equals(read(ackPart, false, null)))
            throw error(ProfileStorageException.Code.CONFLICT, "Invalid staged handoff READY receipt");
          var next = new State(receipt, true);
          verifier.verify(next);
          publish(ackPart, ack);
          state = next;
        }
        // With history but no receipt, for example when only the marker exists because an earlier
        // writable open never called begin(), every later open throws.
        if (history && state.receipt() == null)
          throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Historical position handoff is missing");
        if (expected != null && !expected.equals(state))
          throw error(ProfileStorageException.Code.CONFLICT, "Recovery handoff changed since preflight");
        verifier.verify(state);
        var session = new Session(plan, planFile, state, verifier, writable);
        try { return work.run(session); } finally { session.active = false; }
      }
    } finally { operations.release(); }
  }

  /**
   * Holds the reconciled state and advances current after each successful begin or acknowledge.
   */
  public final class Session {
    private final @NotNull ProfileRecoveryPlan plan;
    private final @NotNull NativeMainPackageStore.Stamp planFile;
    private final @NotNull Verifier verifier;
    private final boolean writable;
    private final @NotNull Thread owner = Thread.currentThread();
    private boolean active = true;
    private @NotNull State current;

    private Session(@NotNull ProfileRecoveryPlan plan, @NotNull NativeMainPackageStore.Stamp planFile, @NotNull State state, @NotNull Verifier verifier, boolean writable) {
      this.plan = plan; this.planFile = planFile; this.current = state; this.verifier = verifier; this.writable = writable;
    }

    private void requireActive() {
      if (!active || owner != Thread.currentThread())
        throw new IllegalStateException("Recovery handoff session expired or changed thread");
    }
    public @NotNull State state() { requireActive(); return current; }

    /**
     * Stages the image with its receipt, calls the probe, re-verifies, re-reads the staged file,
     * then publishes it as the bundle. If this stops before the publish, the next open() publishes
     * the staged file. The staged write uses CREATE_NEW, so an existing staged file makes it fail.
     */
    public void begin(@NotNull byte[] image) throws IOException {
      requireActive();
      if (!writable || current.receipt() != null)
        throw new IllegalStateException("Position handoff cannot begin here");
      if (image.length < 1 || image.length > limits.compressedBytes())
        throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Position handoff image exceeds storage limit");
      // Every receipt field except the image stamp comes from the plan and this store.
      var receipt = expectedReceipt(plan, planFile, new NativeMainPackageStore.Stamp(true, image.length, hash(image)));
      var next = new State(receipt, false);
      // Both states are verified before anything is written, and again after the probe, in case
      // something changed in between.
      verifier.verify(current); verifier.verify(next);
      var player = receipt.playerId();
      var part = file(player, ".part");
      write(part, receipt, image);
      probe.beforePublish(".bundle");
      verifier.verify(current); verifier.verify(next);
      if (!receipt.equals(read(part, true, null)))
        throw error(ProfileStorageException.Code.CONFLICT, "Staged position handoff changed before publication");
      publish(part, file(player, ".bundle"));
      current = next;
    }

    /**
     * The buffer is sized from the receipt, and read() copies exactly that many bytes into it
     * while hashing. The result is returned only if the file's receipt still equals the current
     * one.
     */
    public @NotNull byte[] image() throws IOException {
      requireActive();
      if (current.receipt() == null) throw new IllegalStateException("No handoff image");
      // toIntExact throws if the recorded length does not fit an int.
      var result = new byte[Math.toIntExact(current.receipt().image().length())];
      var target = ByteBuffer.wrap(result);
      var output = new OutputStream() {
        @Override public void write(int value) { target.put((byte) value); }
        @Override public void write(byte[] bytes, int offset, int length) { target.put(bytes, offset, length); }
      };
      var actual = read(file(current.receipt().playerId(), ".bundle"), true, output);
      if (!current.receipt().equals(actual))
        throw error(ProfileStorageException.Code.CONFLICT, "Position handoff image changed");
      return result;
    }

    /**
     * Writes a header-only staged ready file, checks the bundle and the staged file again after
     * the probe, then publishes it as the ready file.
     */
    public void acknowledge() throws IOException {
      requireActive();
      if (!writable || current.receipt() == null || current.ready())
        throw new IllegalStateException("Position handoff cannot ACK here");
      var next = new State(current.receipt(), true);
      verifier.verify(next);
      var player = current.receipt().playerId();
      if (!current.receipt().equals(read(file(player, ".bundle"), true, null)))
        throw error(ProfileStorageException.Code.CONFLICT, "Position handoff image changed before ACK");
      var part = file(player, ".ready.part");
      write(part, current.receipt(), null);
      probe.beforePublish(".ready");
      verifier.verify(next);
      if (!current.receipt().equals(read(file(player, ".bundle"), true, null))
        || !current.receipt().equals(read(part, false, null))
      ) throw error(ProfileStorageException.Code.CONFLICT, "Position handoff material changed before ACK publication");
      publish(part, file(player, ".ready"));
      current = next;
    }
  }

  /**
   * Builds the receipt this plan implies. For any group but "main", the revision comes from the
   * plan's profileRevisions; "main" uses 0.
   */
  private @NotNull Receipt expectedReceipt(
    @NotNull ProfileRecoveryPlan plan,
    @NotNull NativeMainPackageStore.Stamp planFile,
    @NotNull NativeMainPackageStore.Stamp image
  ) {
    var decision = plan.decision(); var intent = decision.intent();
    var group = decision.selectedGroup();
    return new Receipt(
      intent.basis().playerId(), intent.recoveryId(), plan.planId(), planFile, version, group,
      group.equals("main") ? 0 : decision.profileRevisions().get(group), decision.position(), image
    );
  }

  private void requirePlan(
    @NotNull ProfileRecoveryPlan plan,
    @NotNull NativeMainPackageStore.Stamp stamp,
    @NotNull Receipt receipt
  ) throws IOException {
    // The image stamp is taken from the receipt itself, so only the fields the plan implies are
    // compared.
    if (!receipt.equals(expectedReceipt(plan, stamp, receipt.image())))
      throw error(ProfileStorageException.Code.CONFLICT, "Position handoff belongs to another plan/profile/version");
  }

  private @NotNull Path file(@NotNull UUID player, @NotNull String suffix) {
    // Every file for a player shares the base name "<uuid>" under this directory and differs only
    // by suffix.
    return root.resolve("hworld/player-profiles/recovery/handoff/" + player + suffix);
  }

  /**
   * File layout: magic, format and header length (12 bytes), the header, a 32-byte SHA-256 of the
   * header, then the image if any. CREATE_NEW refuses an existing file. The data is forced to disk
   * and then read back to confirm the receipt.
   */
  private void write(@NotNull Path path, @NotNull Receipt receipt, @Nullable byte[] image) throws IOException {
    safe(path); var header = encode(receipt);
    try (
      var output = FileChannel.open(
        path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, NOFOLLOW_LINKS
      )
    ) {
      // For example, a 300-byte header gives a 344-byte prefix.
      var prefix = ByteBuffer.allocate(12 + header.length + 32)
        .putInt(MAGIC).putInt(FORMAT).putInt(header.length).put(header).put(digest().digest(header));
      prefix.flip(); while (prefix.hasRemaining()) output.write(prefix);
      if (image != null) {
        var bytes = ByteBuffer.wrap(image); while (bytes.hasRemaining()) output.write(bytes);
      }
      output.force(true);
    }
    if (!receipt.equals(read(path, image != null, null)))
      throw error(ProfileStorageException.Code.CORRUPT, "Position handoff readback mismatch");
  }

  /**
   * Parses and checks a handoff file. When image is set, the image bytes are streamed, hashed and
   * optionally copied to copy.
   */
  private @NotNull Receipt read(
    @NotNull Path path,
    boolean image,
    @Nullable OutputStream copy
  ) throws IOException {
    // The size cap is 44 fixed bytes plus HEADER_LIMIT, plus compressedBytes only when an image is
    // expected. A ready file is therefore at most 4140 bytes.
    safe(path); if (!Files.isRegularFile(path, NOFOLLOW_LINKS)
      || Files.size(path) > (image ? limits.compressedBytes() : 0) + HEADER_LIMIT + 44L)
      throw error(ProfileStorageException.Code.CORRUPT, "Missing or oversized position handoff");
    try (var input = new DataInputStream(Files.newInputStream(path, StandardOpenOption.READ, NOFOLLOW_LINKS))) {
      if (input.readInt() != MAGIC || input.readInt() != FORMAT)
        throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported position handoff");
      var size = input.readInt();
      if (size < 1 || size > HEADER_LIMIT)
        throw error(ProfileStorageException.Code.CORRUPT, "Invalid position handoff header size");
      var bytes = input.readNBytes(size); var checksum = input.readNBytes(32);
      if (bytes.length != size || !MessageDigest.isEqual(checksum, digest().digest(bytes)))
        throw error(ProfileStorageException.Code.CORRUPT, "Position handoff header checksum mismatch");
      var receipt = decode(bytes);
      // Checked before streaming, so an oversized recorded length is rejected without reading the
      // image.
      if (receipt.image().length() > limits.compressedBytes())
        throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Position handoff image exceeds storage limit");
      if (image) {
        var buffer = new byte[65_536]; var hash = digest();
        // Reads exactly the recorded length in chunks of at most 64 KiB; an early end of file
        // counts as truncation.
        for (var remaining = receipt.image().length(); remaining > 0;) {
          var read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
          if (read < 0) throw error(ProfileStorageException.Code.CORRUPT, "Truncated position handoff image");
          hash.update(buffer, 0, read); if (copy != null) copy.write(buffer, 0, read); remaining -= read;
        }
        if (!HexFormat.of().formatHex(hash.digest()).equals(receipt.image().sha256()))
          throw error(ProfileStorageException.Code.CORRUPT, "Position handoff image checksum mismatch");
      }
      // In a ready file, any bytes after the header land here, since no image is read.
      if (input.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Trailing position handoff data");
      return receipt;
    } catch (ProfileStorageException failure) { throw failure; }
    catch (IOException | RuntimeException invalid) {
      throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid position handoff", invalid);
    }
  }

  /**
   * The field order must match decode exactly. writeUTF limits each string to 65535 encoded bytes.
   */
  private static @NotNull byte[] encode(@NotNull Receipt receipt) throws IOException {
    var bytes = new ByteArrayOutputStream(); try (var out = new DataOutputStream(bytes)) {
      for (var id : List.of(receipt.playerId(), receipt.recoveryId(), receipt.planId())) out.writeUTF(id.toString());
      out.writeLong(receipt.planFile().length()); out.writeUTF(receipt.planFile().sha256());
      out.writeInt(receipt.dataVersion()); out.writeUTF(receipt.group()); out.writeLong(receipt.profileRevision());
      var position = receipt.position();
      out.writeInt(position.worldId()); out.writeUTF(position.dimension()); out.writeDouble(position.x());
      out.writeDouble(position.y()); out.writeDouble(position.z());
      out.writeFloat(position.yaw()); out.writeFloat(position.pitch());
      out.writeLong(receipt.image().length()); out.writeUTF(receipt.image().sha256());
    } return bytes.toByteArray();
  }

  /**
   * Both stamps are rebuilt with exists set to true. The Receipt constructor then rejects invalid
   * values, and read() reports that as CORRUPT.
   */
  private static @NotNull Receipt decode(@NotNull byte[] bytes) throws IOException {
    try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      var player = uuid(in); var recovery = uuid(in); var plan = uuid(in);
      var stamp = new NativeMainPackageStore.Stamp(true, in.readLong(), in.readUTF());
      var version = in.readInt(); var group = in.readUTF(); var revision = in.readLong();
      var position = new TransferPosition(
        in.readInt(), in.readUTF(), in.readDouble(), in.readDouble(), in.readDouble(),
        in.readFloat(), in.readFloat()
      );
      var result = new Receipt(
        player,
        recovery,
        plan,
        stamp,
        version,
        group,
        revision,
        position,
        new NativeMainPackageStore.Stamp(true, in.readLong(), in.readUTF())
      );
      // The header must be fully consumed; any extra bytes in it are rejected.
      if (in.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Unexpected handoff fields");
      return result;
    }
  }

  /**
   * Only the canonical text form is accepted. For example, an upper-case UUID parses but prints in
   * lower case, so it is rejected.
   */
  private static @NotNull UUID uuid(@NotNull DataInput in) throws IOException {
    var raw = in.readUTF(); var id = UUID.fromString(raw);
    if (!id.toString().equals(raw))
      throw error(ProfileStorageException.Code.CORRUPT, "Noncanonical handoff UUID");
    return id;
  }

  /**
   * A new instance is created on each call because MessageDigest keeps state between updates.
   */
  private static @NotNull MessageDigest digest() {
    try { return MessageDigest.getInstance("SHA-256"); }
    catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
  }
  private static @NotNull String hash(@NotNull byte[] bytes) {
    return HexFormat.of().formatHex(digest().digest(bytes));
  }

  /**
   * tryLock returns null when another process holds the lock, and throws
   * OverlappingFileLockException when this JVM already holds it. Both cases are reported as BUSY.
   */
  private static @NotNull FileLock lock(@NotNull FileChannel writer) throws IOException {
    try {
      var lock = writer.tryLock();
      if (lock == null) throw error(ProfileStorageException.Code.BUSY, "Recovery handoff writer is busy");
      return lock;
    } catch (OverlappingFileLockException busy) {
      throw new ProfileStorageException(
        ProfileStorageException.Code.BUSY,
        "Recovery handoff writer is busy",
        busy
      );
    }
  }

  /**
   * The atomic move means readers see either the staged file or the published file, never a
   * partial one.
   */
  private void publish(@NotNull Path from, @NotNull Path to) throws IOException {
    safe(from); safe(to);
    Files.move(
      from, to, StandardCopyOption.ATOMIC_MOVE
    );
  }

  /**
   * The path must lie under root, and every existing component must equal its own real path, so
   * symbolic links and aliased names are rejected. Components that do not exist yet are skipped.
   */
  private void safe(@NotNull Path path) throws IOException {
    if (!path.startsWith(root)) throw error(ProfileStorageException.Code.IO_FAILURE, "Position handoff escapes selected save");
    var current = root;
    for (var part : root.relativize(path)) {
      current = current.resolve(part);
      if (Files.exists(current, NOFOLLOW_LINKS) && !current.toRealPath().equals(current))
        throw error(ProfileStorageException.Code.IO_FAILURE, "Linked position handoff paths are not supported");
    }
  }

  private static @NotNull ProfileStorageException error(
    @NotNull ProfileStorageException.Code code,
    @NotNull String message
  ) { return new ProfileStorageException(code, message); }
}
