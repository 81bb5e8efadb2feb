/*
 * Reads a player's transfer ledger and, when a transfer is still pending, can SHA-256 fingerprint
 * that player's profile files on disk under size, byte and concurrency budgets, returning a Report
 * of evidence and changing nothing. inspect loads the ledger and asks ProfileRecoveryAssessment
 * whether recovery is required. When files are wanted, it builds the candidate list from the
 * ledger state and lets one Scan observe each file, sharing a byte counter and buffer. It then
 * reloads the ledger and reports LEDGER_CHANGED if it differs from the first load. A semaphore
 * caps concurrent inspections, and a call that cannot get a permit fails at once with BUSY instead
 * of waiting.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;

/** Bounded presence fingerprint inspector; it has no repair authority. */
public final class ProfileRecoveryInspector {
  public enum Outcome {
    STABLE_LEDGER_ONLY,
    PENDING,
    LEDGER_UNAVAILABLE,
    LEDGER_CHANGED
  }

  public enum FileStatus {
    FINGERPRINTED,
    MISSING,
    UNSAFE_PATH,
    NOT_REGULAR,
    STORAGE_LIMIT_EXCEEDED,
    AUDIT_BUDGET_EXHAUSTED,
    CHANGED_DURING_READ,
    IO_FAILURE
  }

  /**
   * The path must be relative and must not start with "..". A size of -1 means the size was never
   * read. sha256 is present exactly when the status is FINGERPRINTED, and it must then be 64
   * lowercase hex characters.
   */
  public record FileEvidence(Path relativePath, FileStatus status, long size, String sha256) {
    public FileEvidence {
      Objects.requireNonNull(relativePath);
      Objects.requireNonNull(status);
      if (relativePath.isAbsolute()
          || relativePath.startsWith("..")
          || size < -1
          || status == FileStatus.FINGERPRINTED != (sha256 != null)
          || sha256 != null && !sha256.matches("[0-9a-f]{64}"))
        throw new IllegalArgumentException("Invalid recovery file evidence");
    }
  }

  public record Report(
      UUID playerId,
      Outcome outcome,
      ProfileRecoveryAssessment assessment,
      ProfileStorageException.Code ledgerFailure,
      List<FileEvidence> files,
      long bytesRead) {
    public Report {
      Objects.requireNonNull(playerId);
      Objects.requireNonNull(outcome);
      files = List.copyOf(files);
      // Ten is the most candidates can produce: two state files, two data files, stats,
      // advancements, and two files for each of at most two non-main groups.
      if (files.size() > 10
          || bytesRead < 0
          || assessment != null && !playerId.equals(assessment.state().playerId()))
        throw new IllegalArgumentException("Invalid recovery report");
      // Each outcome must agree with its evidence, so a Report cannot claim, for example, PENDING
      // without an assessment that requires recovery, or LEDGER_CHANGED without a CONFLICT code.
      boolean pending = assessment != null && assessment.requiresRecovery();
      boolean valid =
          switch (outcome) {
            // A stable ledger is decided before any file is read, so it must carry no files and
            // zero bytes.
            case STABLE_LEDGER_ONLY ->
                assessment != null
                    && !pending
                    && ledgerFailure == null
                    && files.isEmpty()
                    && bytesRead == 0;
            case PENDING -> pending && ledgerFailure == null;
            case LEDGER_UNAVAILABLE -> ledgerFailure != null;
            case LEDGER_CHANGED ->
                pending && ledgerFailure == ProfileStorageException.Code.CONFLICT;
          };
      if (!valid) throw new IllegalArgumentException("Recovery outcome does not match its evidence");
    }

    public boolean requiresRecovery() {
      return outcome != Outcome.STABLE_LEDGER_ONLY;
    }
  }

  /**
   * Seam for the package-private constructor; the public constructors bind a TransferLedgerStore
   * created once for the save root, because a method reference evaluates its receiver when the
   * reference is built.
   */
  @FunctionalInterface
  interface LedgerReader {
    PlayerTransferState load(UUID player) throws IOException;
  }

  private final Path root;
  private final ProfileStorageLimits storage;
  private final RecoveryAuditLimits limits;
  private final LedgerReader ledger;
  private final Semaphore audits;

  public ProfileRecoveryInspector(Path activeSave, ProfileStorageLimits storage)
      throws IOException {
    this(activeSave, storage, RecoveryAuditLimits.defaults());
  }

  public ProfileRecoveryInspector(
      Path activeSave, ProfileStorageLimits storage, RecoveryAuditLimits limits)
      throws IOException {
    this(
        activeSave,
        storage,
        limits,
        new TransferLedgerStore(activeSave)::load);
  }

  ProfileRecoveryInspector(
      Path activeSave, ProfileStorageLimits storage, RecoveryAuditLimits limits, LedgerReader ledger)
      throws IOException {
    // The root is resolved to its real path because Scan compares each component's real path with
    // the path built from root, and that comparison only holds if root itself is already real.
    this.root = Objects.requireNonNull(activeSave).toRealPath();
    if (!Files.isDirectory(root)) throw new IOException("Invalid recovery save root");
    this.storage = Objects.requireNonNull(storage);
    this.limits = Objects.requireNonNull(limits);
    this.ledger = Objects.requireNonNull(ledger);
    this.audits = new Semaphore(limits.concurrentAudits());
  }

  public Report inspect(UUID player) throws IOException {
    return inspect(player, false);
  }

  public Report inspectFiles(UUID player) throws IOException {
    return inspect(player, true);
  }

  private Report inspect(UUID player, boolean includeFiles) throws IOException {
    Objects.requireNonNull(player);
    // Non-blocking, so callers are never parked here when every audit permit is taken.
    if (!audits.tryAcquire())
      throw new ProfileStorageException(
          ProfileStorageException.Code.BUSY,
          "Recovery audit is busy; retry on a bounded IO worker");
    // The try begins after a successful acquire, so the finally block releases only a permit that
    // was actually taken.
    try {
      PlayerTransferState state;
      try {
        state = ledger.load(player);
      } catch (IOException failure) {
        // A failed first load leaves no state to assess, so the report carries no assessment, no
        // files and zero bytes.
        return unavailable(player, null, failure, List.of(), 0);
      }
      ProfileRecoveryAssessment assessment = ProfileRecoveryAssessment.assess(state);
      if (!assessment.requiresRecovery())
        return new Report(player, Outcome.STABLE_LEDGER_ONLY, assessment, null, List.of(), 0);
      if (!includeFiles)
        return new Report(player, Outcome.PENDING, assessment, null, List.of(), 0);
      Scan scan = new Scan();
      ArrayList<FileEvidence> evidence = new ArrayList<>();
      // observe records every failure as a status rather than throwing, so each candidate yields
      // exactly one evidence entry.
      for (Candidate file : candidates(state)) evidence.add(scan.observe(file));
      try {
        // The ledger is loaded a second time so that evidence gathered while the ledger moved is
        // flagged as a CONFLICT rather than reported as PENDING against a stale state.
        if (!ledger.load(player).equals(state))
          return new Report(
              player,
              Outcome.LEDGER_CHANGED,
              assessment,
              ProfileStorageException.Code.CONFLICT,
              evidence,
              scan.bytesRead);
      } catch (IOException failure) {
        return unavailable(player, assessment, failure, evidence, scan.bytesRead);
      }
      return new Report(player, Outcome.PENDING, assessment, null, evidence, scan.bytesRead);
    } finally {
      audits.release();
    }
  }

  private static Report unavailable(
      UUID player,
      ProfileRecoveryAssessment assessment,
      IOException error,
      List<FileEvidence> files,
      long read) {
    // A ProfileStorageException keeps its own code; any other IOException is reported as
    // IO_FAILURE.
    return new Report(
        player,
        Outcome.LEDGER_UNAVAILABLE,
        assessment,
        error instanceof ProfileStorageException known
            ? known.code()
            : ProfileStorageException.Code.IO_FAILURE,
        files,
        read);
  }

  private record Candidate(Path relative, long sizeLimit) {}

  /**
   * Order is fixed: profile state pair, native data pair, stats, advancements, then a pair for
   * each distinct non-main group. For example, source "main" and target "nether" give 8 entries,
   * and both "main" give 6. The LinkedHashSet keeps one pair when source equals target.
   */
  private List<Candidate> candidates(PlayerTransferState state) {
    ArrayList<Candidate> result = new ArrayList<>();
    UUID player = state.playerId();
    addPair(result, Path.of("hworld/player-profiles/state", player + ".dat"), 131072L);
    addPair(result, Path.of("players/data", player + ".dat"), storage.compressedBytes());
    result.add(new Candidate(Path.of("players/stats", player + ".json"), storage.uncompressedBytes()));
    result.add(
        new Candidate(Path.of("players/advancements", player + ".json"), storage.uncompressedBytes()));
    var pending = state.pending();
    for (String group :
        new LinkedHashSet<>(List.of(pending.sourceGroup(), pending.targetGroup()))) {
      if (!group.equals("main"))
        addPair(
            result,
            Path.of("hworld/player-profiles/groups", group, player + ".dat"),
            storage.compressedBytes());
    }
    return result;
  }

  /**
   * Adds the file and a sibling whose name has "_old" appended, for example X.dat and X.dat_old,
   * both with the same size limit.
   */
  private static void addPair(List<Candidate> files, Path relative, long limit) {
    files.add(new Candidate(relative, limit));
    files.add(new Candidate(relative.resolveSibling(relative.getFileName() + "_old"), limit));
  }

  /**
   * One Scan serves one inspection. bytesRead accumulates across files to enforce the fingerprint
   * budget, and the buffer is allocated on first need and reused.
   */
  private final class Scan {
    long bytesRead;
    ByteBuffer buffer;

    FileEvidence observe(Candidate candidate) {
      Path relative = candidate.relative();
      Path path = root.resolve(relative);
      long size = -1;
      try {
        Path current = root;
        // Walks every component from root without following links. A symbolic link, or a component
        // whose real path differs from the built path, marks the whole path UNSAFE_PATH. A missing
        // component throws NoSuchFileException and is reported as MISSING.
        for (Path part : relative) {
          current = current.resolve(part);
          var attrs =
              Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
          if (attrs.isSymbolicLink() || !current.toRealPath().equals(current))
            return evidence(relative, FileStatus.UNSAFE_PATH, size);
        }
        BasicFileAttributes before =
            Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        size = before.size();
        if (!before.isRegularFile())
          return evidence(relative, FileStatus.NOT_REGULAR, size);
        if (size > candidate.sizeLimit())
          return evidence(relative, FileStatus.STORAGE_LIMIT_EXCEEDED, size);
        // Written as a subtraction so the remaining budget is compared directly. With a budget of
        // 1000, 700 bytes already read and a 400-byte file, 400 > 300 gives
        // AUDIT_BUDGET_EXHAUSTED.
        if (size > limits.fingerprintBytes() - bytesRead)
          return evidence(relative, FileStatus.AUDIT_BUDGET_EXHAUSTED, size);
        if (buffer == null) buffer = ByteBuffer.allocate(limits.bufferBytes());
        MessageDigest digest = sha256();
        long remaining = size;
        try (FileChannel input =
            FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
          // A size change between the attribute read and the open counts as a concurrent change.
          if (input.size() != size) return evidence(relative, FileStatus.CHANGED_DURING_READ, size);
          while (remaining > 0) {
            buffer.clear();
            // The limit never exceeds the recorded size, so a growing file is not read past it.
            // The int cast holds because the value is at most the buffer capacity.
            buffer.limit((int) Math.min(buffer.capacity(), remaining));
            int read = input.read(buffer);
            // Reaching end of data before the recorded size has been read means the file shrank.
            if (read <= 0) return evidence(relative, FileStatus.CHANGED_DURING_READ, size);
            // Bytes count against the budget even if the file is later rejected as changed.
            bytesRead += read;
            remaining -= read;
            buffer.flip();
            digest.update(buffer);
          }
          if (input.size() != size) return evidence(relative, FileStatus.CHANGED_DURING_READ, size);
        }
        // A second attribute read compares size, modification time and file key, so a file
        // replaced or rewritten in place during hashing is not reported as fingerprinted.
        BasicFileAttributes after =
            Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!after.isRegularFile()
            || after.size() != size
            || !after.lastModifiedTime().equals(before.lastModifiedTime())
            || !Objects.equals(before.fileKey(), after.fileKey()))
          return evidence(relative, FileStatus.CHANGED_DURING_READ, size);
        return new FileEvidence(
            relative, FileStatus.FINGERPRINTED, size, HexFormat.of().formatHex(digest.digest()));
      } catch (NoSuchFileException missing) {
        return evidence(relative, FileStatus.MISSING, size);
      } catch (IOException | SecurityException error) {
        return evidence(relative, FileStatus.IO_FAILURE, size);
      }
    }
  }

  private static FileEvidence evidence(Path path, FileStatus status, long size) {
    return new FileEvidence(path, status, size, null);
  }

  /**
   * Every Java platform is required to support SHA-256, so a missing algorithm is treated as
   * impossible.
   */
  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }
}
