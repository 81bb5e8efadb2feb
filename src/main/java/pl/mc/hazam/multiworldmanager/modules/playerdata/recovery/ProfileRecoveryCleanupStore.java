/*
 * Deletes one player's leftover recovery files in a fixed order once the recovery commit's DONE is
 * durably acknowledged, then retires its own bookkeeping. prepare builds and publishes a manifest
 * of the profile files to keep and the files to remove. run (through resume and inspect) moves a
 * progress record through alternating BEGIN and deletion steps over that manifest. retire seals
 * the finished manifest and progress into one file, then deletes them. The per-player .lck file is
 * both an exclusive writer lock and an active/idle marker, and requireIdleOrUnused checks it under
 * a shared lock before login. Metadata is staged as .part, read back and atomically renamed, and
 * files are re-hashed between steps to detect outside change.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;

/** Durable post-DONE cleanup writer with an idle/active generation marker. */
public final class ProfileRecoveryCleanupStore {
  /**
   * LIMIT caps a manifest or plan file at 262,144 bytes. Each magic value tags one envelope kind,
   * and body() rejects a mismatched tag, so a progress file cannot be decoded as a manifest or a
   * seal.
   */
  private static final int MAGIC = 0x484D434D, PROGRESS_MAGIC = 0x484D4350, FORMAT = 1, LIMIT = 262_144;
  /**
   * BUFFER is the chunk size used when hashing files. RETIRE_LIMIT adds 8 KiB to LIMIT because a
   * seal embeds a whole manifest plus a progress record of at most 4 KiB and two length prefixes.
   */
  private static final int BUFFER = 64 * 1024, RETIRE_MAGIC = 0x484D4352, RETIRE_LIMIT = LIMIT + 8 * 1024;
  /**
   * Idle content of the .lck marker. An active marker is instead the single byte 1, and marker()
   * rejects every other content.
   */
  private static final byte[] IDLE_MARKER = "HMM-IDLE-1".getBytes(StandardCharsets.US_ASCII);

  /**
   * Called at named points with the current completed index, or -1 where none applies. The public
   * constructor passes a no-op, and an implementation that throws stops the operation at exactly
   * that durable step.
   */
  @FunctionalInterface interface Probe { void at(String point, int sequence) throws IOException; }

  /** Fixed inventory of recovery material owned by one cleanup, in deletion order. */
  public enum Target { SOURCE_SNAPSHOT, CHECKPOINT, RESPAWN_SOURCE_RESET, RESPAWN_TARGET_RESULT, GLOBAL_POSITION, HANDOFF_IMAGE, INTENT, EXECUTION, HANDOFF_READY, PLAN, COMMIT_BEGIN, COMMIT_DONE,
      /**
       * Lock files are declared after every data file, so they are deleted last; limit() bounds
       * each of them to one byte.
       */
      MAIN_LOCK, INTENT_LOCK, EXECUTION_LOCK, HANDOFF_LOCK, PLAN_LOCK, COMMIT_LOCK }

  /** Retained production file; nonexistent only for dormant secondary groups. */
  public record Keep(String slot, long revision, NativeMainPackageStore.Stamp stamp) {
    /**
     * The native slots data, stats and advancements must exist with revision 0. Any other slot
     * must be its own group name, must not be main, and needs revision ≥ 1 when present or exactly
     * 0 when absent. Example: an absent secondary slot with revision 4 is rejected.
     */
    public Keep { Objects.requireNonNull(slot); Objects.requireNonNull(stamp);
      boolean nativePlayer = List.of("data", "stats", "advancements").contains(slot);
      if (nativePlayer ? revision != 0L || !stamp.exists() : !PlayerTransferState.group(slot).equals(slot) || slot.equals("main")
          || (stamp.exists() ? revision < 1L : revision != 0L)) throw new IllegalArgumentException("Invalid cleanup retained reference"); }
  }

  public record Removal(Target target, NativeMainPackageStore.Stamp stamp) {
    /**
     * A removal records the length and digest the file had when the manifest was built; run
     * compares that stamp before BEGIN and before deleting.
     */
    public Removal { Objects.requireNonNull(target); Objects.requireNonNull(stamp); if (!stamp.exists()) throw new IllegalArgumentException("Only present owned files can be retired"); }
  }

  public record Manifest(UUID cleanupId, ProfileRecoveryCommitStore.Receipt commit, List<Keep> retained, List<Removal> removals) {
    /**
     * The copies keep later caller edits out of the validated manifest, and prepare's generation
     * comparisons use equals on these lists.
     */
    public Manifest { Objects.requireNonNull(cleanupId); Objects.requireNonNull(commit); retained = List.copyOf(retained); removals = List.copyOf(removals);
      // Three to five retained entries means the three native slots plus up to two secondary
      // groups. There are one to eighteen removals, one per Target constant.
      if (retained.size() < 3 || retained.size() > 5 || removals.isEmpty() || removals.size() > Target.values().length)
        throw new IllegalArgumentException("Invalid cleanup manifest bounds");
      var slots = new HashSet<String>();
      for (var keep : retained) {
        if (!slots.add(keep.slot())) throw new IllegalArgumentException("Duplicate retained cleanup reference");
        // A secondary revision must equal the committed ledger result for that slot, which binds
        // the manifest to one committed generation.
        if (!List.of("data", "stats", "advancements").contains(keep.slot())
            && keep.revision() != commit.result().profileRevision(keep.slot()))
          throw new IllegalArgumentException("Cleanup profile revision differs from committed binding"); }
      // The data entry must be the commit's native image. When the active group is not main, that
      // group's profile must be retained and present.
      if (!slots.containsAll(List.of("data", "stats", "advancements"))
          || retained.stream().noneMatch(k -> k.slot().equals("data") && k.stamp().equals(commit.nativeImage()))
          || !commit.result().activeGroup().equals("main") && retained.stream().noneMatch(k -> k.slot().equals(commit.result().activeGroup()) && k.stamp().exists()))
        throw new IllegalArgumentException("Cleanup lacks surviving selected generation");
      // Strictly rising ordinals enforce declaration order and reject duplicates. Example: PLAN
      // followed by INTENT fails because INTENT is declared earlier.
      int previous = -1; for (var removal : removals) { if (removal.target().ordinal() <= previous) throw new IllegalArgumentException("Unordered/duplicate cleanup targets");
        previous = removal.target().ordinal(); }
      // A cleanup only follows a published plan and both commit markers, so all three must be
      // among the removals.
      if (!removals.stream().map(Removal::target).toList().containsAll(List.of(Target.PLAN, Target.COMMIT_BEGIN, Target.COMMIT_DONE)))
        throw new IllegalArgumentException("Cleanup must originate from published plan and DONE");
    }
  }

  /** Completed counts exactly one order-preserving deletion frontier. */
  public record Progress(UUID cleanupId, NativeMainPackageStore.Stamp manifest, int total, int completed, boolean deleting, long revision) {
    /**
     * The revision is derived from the frontier: 1 + 2·completed + (deleting ? 1 : 0). Example:
     * completed 2 while deleting gives 6. A stored record whose revision disagrees is rejected,
     * and decodeProgress reports it as CORRUPT.
     */
    public Progress { Objects.requireNonNull(cleanupId); Objects.requireNonNull(manifest);
      // The manifest stamp must be present and within LIMIT. Deleting with completed equal to
      // total is invalid, because no target remains to be deleted.
      if (!manifest.exists() || manifest.length() > LIMIT || total < 1 || total > Target.values().length || completed < 0 || completed > total
          || deleting && completed == total || revision != 1L + 2 * (long) completed + (deleting ? 1 : 0))
        throw new IllegalArgumentException("Invalid cleanup progress"); }
    /**
     * Complete is only the state (total, false), reached after the last deletion is recorded.
     */
    public boolean complete() { return completed == total && !deleting; }
    /**
     * Steps alternate between two moves. (n, false) to (n, true) records the BEGIN of target n,
     * and (n, true) to (n+1, false) records its deletion. The revision rises by one each time, so
     * for total 3 it runs from 1 to 7.
     */
    Progress next() { return new Progress(cleanupId, manifest, total, completed + (deleting ? 1 : 0), !deleting, revision + 1); }
  }

  public record Status(Manifest manifest, Progress progress) {
    public Status { Objects.requireNonNull(manifest); Objects.requireNonNull(progress);
      // Manifest and progress must share the cleanup id and removal count, or they are treated as
      // belonging to different cleanups.
      if (!manifest.cleanupId().equals(progress.cleanupId()) || manifest.removals().size() != progress.total()) throw new IllegalArgumentException("Foreign cleanup status"); }
    public String diagnostic() { return "Recovery cleanup: player=" + manifest.commit().playerId() + " cleanup=" + manifest.cleanupId()
        + " completed=" + progress.completed() + " total=" + progress.total() + " done=" + progress.complete()
        + "; runtime protection handover/fences retained"; }
  }

  /**
   * Canonical save root. Every path is resolved under it and checked by safe() before use.
   */
  private final Path root;
  private final ProfileStorageLimits limits;
  private final int version;
  /**
   * The ledger is reloaded during each verification to confirm the committed result is still the
   * current one.
   */
  private final TransferLedgerStore ledger;
  private final ProfileRecoveryCommitStore commits;
  /**
   * Non-blocking permit pool sized from limits. Each public entry point takes one permit and
   * returns it in finally.
   */
  private final Semaphore operations;
  private final Probe probe;

  public ProfileRecoveryCleanupStore(Path save, ProfileStorageLimits limits, int dataVersion) throws IOException {
    this(save, limits, dataVersion, (point, sequence) -> {});
  }

  ProfileRecoveryCleanupStore(Path save, ProfileStorageLimits limits, int dataVersion, Probe probe) throws IOException {
    // toRealPath canonicalises the save path and fails if it does not exist. safe() compares
    // components against this prefix.
    this.root = save.toRealPath(); this.limits = Objects.requireNonNull(limits); this.version = dataVersion; this.probe = Objects.requireNonNull(probe);
    this.ledger = new TransferLedgerStore(root); this.commits = new ProfileRecoveryCommitStore(root, limits, dataVersion);
    this.operations = new Semaphore(limits.concurrentOperations());
  }

  /**
   * Returns a manifest for a plan whose DONE is acknowledged. It first adopts an equivalent
   * manifest already staged or published, otherwise it writes a new one. No progress is written
   * here; run creates the initial progress on its first call.
   */
  public Manifest prepare(ProfileRecoveryPlan plan, ProfileRecoveryCommitStore.Verifier verifier) throws IOException {
    acquire();
    try {
      // This first state is kept so DONE can be required unchanged just before a new manifest is
      // published.
      var commitState = commits.inspect(plan, verifier);
      if (!commitState.acknowledged())
        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Cleanup requires durable recovery DONE");
      var commit = commitState.receipt(); var player = commit.playerId(); var buffer = new byte[BUFFER];
      var keeps = new ArrayList<Keep>(); keeps.add(new Keep("data", 0, commit.nativeImage()));
      // stats and advancements come from positions 1 and 2 of the plan's desired main list, while
      // data uses the commit's native image.
      keeps.add(new Keep("stats", 0, plan.decision().main().desired().get(1))); keeps.add(new Keep("advancements", 0, plan.decision().main().desired().get(2)));
      // Only SECONDARY intent files become kept entries. If an intent names more than two, the
      // Manifest constructor rejects the result.
      for (var ref : plan.decision().intent().files()) if (ref.kind() == ProfileRecoveryIntent.Kind.SECONDARY) keeps.add(new Keep(ref.slot(), ref.revision(), ref.stamp()));
      var removals = new ArrayList<Removal>();
      for (var target : Target.values()) {
        // Every target present right now is scheduled in enum order with its current stamp. Absent
        // targets are left out, and verifyAll later rejects any of them that appears.
        var stamp = stamp(target(player, target), limit(target), buffer); if (stamp.exists()) removals.add(new Removal(target, stamp));
      }
      // The cleanup id is random, so the adoption checks below compare commit, retained and
      // removals but never the id.
      var proposed = new Manifest(UUID.randomUUID(), commit, keeps, removals); verifyKept(proposed, buffer); requireNoStaging(proposed);
      var manifest = file(player, ".manifest"); var manifestStaging = file(player, ".manifest.part");
      safe(manifest); safe(manifestStaging);
      var historical = false;
      // historical is true when any cleanup file of this player exists, the marker included.
      for (var suffix : List.of(".manifest", ".manifest.part", ".progress", ".progress.part", ".retire", ".retire.part", ".lck")) {
        var path = file(player, suffix); safe(path); historical |= Files.exists(path, NOFOLLOW_LINKS);
      }
      var marker = file(player, ".lck");
      // Cleanup files without a regular marker file mean the writer state is lost.
      if (historical && !Files.isRegularFile(marker, NOFOLLOW_LINKS))
        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Cleanup lost its historical writer marker");
      // CREATE_NEW in the open below fails if another creator got there first, instead of two
      // writers sharing one new file.
      if (!historical) { Files.createDirectories(marker.getParent()); safe(marker); }
      try (var out = FileChannel.open(marker, historical ? Set.of(READ, WRITE, NOFOLLOW_LINKS)
          : Set.of(CREATE_NEW, READ, WRITE, NOFOLLOW_LINKS)); var ignored = lock(out)) {
        // A new marker starts active as byte 1. An existing idle marker is reused only when no
        // manifest, progress or retirement file remains; a lone .manifest.part is allowed and
        // handled next, and historical turns false so a new generation may start.
        if (!historical) { out.write(ByteBuffer.wrap(new byte[] { 1 })); out.force(true); }
        else { int phase = marker(out); if (phase == 0) { for (var suffix : List.of(".manifest", ".progress", ".progress.part",
            ".retire", ".retire.part")) if (Files.exists(file(player, suffix), NOFOLLOW_LINKS))
            throw error(ProfileStorageException.Code.CONFLICT, "Idle cleanup writer still has active material"); historical = false; } }
        // Staging under an idle marker is adopted only if it describes the same generation. The
        // marker goes active before the rename, so a crash between the two leaves an active writer
        // holding only staging, which run or a later prepare then publishes.
        if (!historical && Files.exists(manifestStaging, NOFOLLOW_LINKS)) {
          var staged = readManifest(manifestStaging, player);
          if (!staged.commit().equals(commit) || !staged.retained().equals(proposed.retained())
              || !staged.removals().equals(proposed.removals()))
            throw error(ProfileStorageException.Code.CONFLICT, "Idle cleanup staging belongs to another generation");
          verifyAll(staged, initial(staged, manifestStamp(manifestStaging)), buffer); setMarker(out, 1); publish(manifestStaging, manifest);
          return staged; }
        // Publication order here never leaves progress without a published manifest, so that
        // combination is a conflict.
        if (!Files.exists(manifest, NOFOLLOW_LINKS) && (Files.exists(file(player, ".progress"), NOFOLLOW_LINKS)
            || Files.exists(file(player, ".progress.part"), NOFOLLOW_LINKS)))
          throw error(ProfileStorageException.Code.CONFLICT, "Cleanup progress has no published manifest");
        // Both a published manifest and its staging should never coexist; the staging is renamed
        // onto the manifest and so disappears.
        if (Files.exists(manifest, NOFOLLOW_LINKS) && Files.exists(manifestStaging, NOFOLLOW_LINKS))
          throw error(ProfileStorageException.Code.CONFLICT, "Duplicate cleanup manifest staging");
        // Re-entry on an active writer: an existing generation is returned only if it equals the
        // proposal. A staged-only one is published after the commit is inspected again; that
        // inspection's result is discarded.
        if (Files.exists(manifest, NOFOLLOW_LINKS) || Files.exists(manifestStaging, NOFOLLOW_LINKS)) {
          var existing = readManifest(Files.exists(manifest, NOFOLLOW_LINKS) ? manifest : manifestStaging, player);
          if (!existing.commit().equals(commit) || !existing.retained().equals(proposed.retained())
              || !existing.removals().equals(proposed.removals()))
            throw error(ProfileStorageException.Code.CONFLICT, "Cleanup belongs to another committed generation");
          verifyAll(existing, initial(existing, manifestStamp(Files.exists(manifest, NOFOLLOW_LINKS) ? manifest : manifestStaging)), buffer);
          if (!Files.exists(manifest, NOFOLLOW_LINKS)) { commits.inspect(plan, verifier); publish(manifestStaging, manifest); }
          return existing; }
        // An active marker with no manifest means the earlier generation lost its manifest, so a
        // new one is not written over that state.
        if (historical) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Historical cleanup manifest is missing");
        // New generation: the manifest is staged with readback. DONE must be unchanged since the
        // first inspection, and the staged bytes must still decode to the proposal. The marker
        // goes active before the atomic rename.
        write(manifestStaging, encodeManifest(proposed)); probe.at("manifest-staged", -1);
        if (!commits.inspect(plan, verifier).equals(commitState))
          throw error(ProfileStorageException.Code.CONFLICT, "Recovery DONE changed before cleanup publication");
        var progress = initial(proposed, manifestStamp(manifestStaging)); verifyAll(proposed, progress, buffer);
        if (!readManifest(manifestStaging, player).equals(proposed)) throw error(ProfileStorageException.Code.CONFLICT, "Cleanup staging changed");
        setMarker(out, 1); publish(manifestStaging, manifest); probe.at("manifest-published", -1); return proposed; }
    } finally { operations.release(); }
  }

  /**
   * Runs the cleanup to completion, deleting each target in manifest order.
   */
  public Status resume(UUID player) throws IOException { return run(player, true); }
  /**
   * Does not delete targets, but still publishes leftover staging and writes the initial progress
   * when none exists.
   */
  public Status inspect(UUID player) throws IOException { return run(player, false); }

  /**
   * Settles staged metadata first, then loads or creates progress. When deleting, it advances one
   * BEGIN and one deletion at a time, and each step is published through update before the next
   * begins.
   */
  private Status run(UUID player, boolean deleting) throws IOException {
    acquire();
    // writer opens the existing .lck without CREATE, so a player with no prepared cleanup fails
    // here. The exclusive lock keeps out other writers and the login check.
    try (var marker = writer(player); var ignored = lock(marker)) {
      // The marker must be active. Once a retirement seal or its staging exists, progress is
      // frozen and only resumeRetirement may continue.
      requireMarker(marker); for (var suffix : List.of(".retire", ".retire.part")) if (Files.exists(file(player, suffix), NOFOLLOW_LINKS))
        throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Terminal retirement started; resume retirement instead of cleanup");
      var buffer = new byte[BUFFER];
      var manifestFile = file(player, ".manifest"); var manifestStaging = file(player, ".manifest.part");
      var progressFile = file(player, ".progress"); var progressStaging = file(player, ".progress.part");
      for (var path : List.of(manifestFile, manifestStaging, progressFile, progressStaging)) safe(path);
      // A staged manifest can only be one that prepare left unpublished, so it must be the only
      // metadata. It is verified against the initial prefix and then published.
      if (Files.exists(manifestStaging, NOFOLLOW_LINKS)) {
        if (Files.exists(manifestFile, NOFOLLOW_LINKS) || Files.exists(progressFile, NOFOLLOW_LINKS)
            || Files.exists(progressStaging, NOFOLLOW_LINKS))
          throw error(ProfileStorageException.Code.CONFLICT, "Conflicting staged cleanup manifest");
        var proposed = readManifest(manifestStaging, player); verifyAll(proposed, initial(proposed, manifestStamp(manifestStaging)), buffer);
        publish(manifestStaging, manifestFile); }
      // initial is the (0, false, revision 1) record for this manifest's stamp; identity checks
      // compare cleanup id, manifest stamp and total against it.
      var manifest = readManifest(manifestFile, player); var manifestStamp = manifestStamp(manifestFile); var initial = initial(manifest, manifestStamp);
      Progress progress = Files.exists(progressFile, NOFOLLOW_LINKS) ? readProgress(progressFile) : null;
      if (progress != null) { requireIdentity(initial, progress); verifyAll(manifest, progress, buffer); }
      // A staged progress must be the exact next step: the initial record when none is published,
      // otherwise progress.next(). Example: published (1, false) accepts only a staged (1, true)
      // with revision 4.
      if (Files.exists(progressStaging, NOFOLLOW_LINKS)) {
        var staged = readProgress(progressStaging); requireIdentity(initial, staged);
        if (progress == null ? !staged.equals(initial) : progress.complete() || !progress.next().equals(staged))
          throw error(ProfileStorageException.Code.CONFLICT, "Illegal staged cleanup progress");
        verifyAll(manifest, staged, buffer); publish(progressStaging, progressFile); progress = staged; }
      // On the first run the initial progress is written through update with no previous record.
      if (progress == null) { verifyAll(manifest, initial, buffer); update(manifest, manifestFile, progressFile, progressStaging, initial, null, buffer); progress = initial; }
      if (deleting) while (!progress.complete()) {
        // BEGIN step: the frontier target must still match its manifest stamp before (n, true) is
        // published.
        if (!progress.deleting()) { var removal = manifest.removals().get(progress.completed());
          if (!stamp(target(player, removal.target()), limit(removal.target()), buffer).equals(removal.stamp()))
            throw error(ProfileStorageException.Code.CONFLICT, "Cleanup target changed before BEGIN");
          var next = progress.next(); update(manifest, manifestFile, progressFile, progressStaging, next, progress, buffer); progress = next; }
        // Deletion step. Kept files and the absence of staging are checked again first. A target
        // already absent is accepted, since a crash may have come after the delete but before the
        // next progress write.
        var removal = manifest.removals().get(progress.completed()); var path = target(player, removal.target());
        probe.at("before-delete", progress.completed()); verifyKept(manifest, buffer); requireNoStaging(manifest);
        var live = stamp(path, limit(removal.target()), buffer);
        if (live.exists() && !live.equals(removal.stamp())) throw error(ProfileStorageException.Code.CONFLICT, "Cleanup target changed before deletion: " + removal.target());
        // The manifest and progress files are re-hashed right before the delete, so it only
        // happens under the published BEGIN record.
        requireManifest(manifestFile, progress.manifest()); requireProgress(progressFile, progress); if (live.exists()) Files.delete(path);
        probe.at("after-delete", progress.completed());
        // A target still present after the delete fails the run instead of recording a deletion
        // that did not stick.
        if (stamp(path, limit(removal.target()), buffer).exists()) throw error(ProfileStorageException.Code.CONFLICT, "Cleanup target reappeared");
        // Publishing (n+1, false) records the deletion, and update checks that the target is gone.
        verifyKept(manifest, buffer); var next = progress.next(); update(manifest, manifestFile, progressFile, progressStaging, next, progress, buffer); progress = next; }
      verifyAll(manifest, progress, buffer); requireManifest(manifestFile, manifestStamp); requireProgress(progressFile, progress);
      return new Status(manifest, progress);
    } finally { operations.release(); }
  }

  /**
   * Seals and retires a complete cleanup. The metadata found on disk or in the seal must equal the
   * caller's Status.
   */
  public Status retire(Status expected) throws IOException {
    Objects.requireNonNull(expected); return retire(expected.manifest().commit().playerId(), expected);
  }

  /**
   * Continues a retirement without an expected Status, taking whatever the seal or the published
   * metadata holds.
   */
  public Status resumeRetirement(UUID player) throws IOException { return retire(Objects.requireNonNull(player), null); }

  /** Fail-closed authentically idle writer observation before stable login admission. */
  public void requireIdleOrUnused(UUID player) throws IOException {
    acquire();
    try {
      // This check runs both before and under the shared lock, so material that appears between
      // the two is still seen.
      requireNoLoginMaterial(player);
      var marker = file(player, ".lck"); safe(marker);
      // No marker means this player never prepared a cleanup, so login is admitted.
      if (!Files.exists(marker, NOFOLLOW_LINKS)) return;
      try (var channel = FileChannel.open(marker, READ, NOFOLLOW_LINKS)) {
        FileLock held;
        // A shared lock over the whole file conflicts with the exclusive lock every writer holds.
        // A running prepare, resume or retire therefore yields BUSY instead of a wait.
        try { held = channel.tryLock(0, Long.MAX_VALUE, true); } catch (OverlappingFileLockException busy) {
          throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Cleanup writer is busy during login", busy); }
        if (held == null) throw error(ProfileStorageException.Code.BUSY, "Cleanup writer is busy during login");
        try (var lock = held) {
          // Only the idle text admits login; an active marker blocks it, and a malformed one
          // throws CORRUPT.
          if (marker(channel) != 0) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Active cleanup cannot admit stable login");
          requireNoLoginMaterial(player);
        }
      }
    } finally { operations.release(); }
  }

  private void requireNoLoginMaterial(UUID player) throws IOException {
    // Gathers the player's cleanup metadata except the marker, every MAIN role bundle and its
    // staging, and each bucket's published, staged and lock files. Any one of them present blocks
    // login.
    var files = new ArrayList<Path>();
    for (var suffix : List.of(".manifest", ".manifest.part", ".progress", ".progress.part", ".retire", ".retire.part")) files.add(file(player, suffix));
    for (var role : MainPublication.Role.values()) for (var suffix : List.of(".bundle", ".part"))
      files.add(root.resolve("hworld/player-profiles/recovery/main/" + player + "/" + role + suffix));
    for (var bucket : List.of("intents", "plans", "execution", "handoff", "commit")) for (var suffix : switch (bucket) {
      case "intents" -> List.of(".intent", ".part", ".lck"); case "plans" -> List.of(".plan", ".part", ".lck");
      case "execution" -> List.of(".progress", ".part", ".lck"); case "handoff" -> List.of(".bundle", ".part", ".ready", ".ready.part", ".lck");
      default -> List.of(".begin", ".begin.part", ".done", ".done.part", ".lck"); })
      files.add(root.resolve("hworld/player-profiles/recovery/" + bucket + "/" + player + suffix));
    for (var path : files) { safe(path); if (Files.exists(path, NOFOLLOW_LINKS))
      throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Recovery material must retire before stable login"); }
  }

  /**
   * Writes or reuses a seal holding the exact manifest and progress bytes, then deletes progress,
   * manifest and seal in that order. Before each destructive step it re-checks that the live files
   * are a prefix of the sealed state.
   */
  private Status retire(UUID player, Status expected) throws IOException {
    acquire(); try (var marker = writer(player); var ignored = lock(marker)) {
      var buffer = new byte[BUFFER]; var retirement = file(player, ".retire"); var retirementStaging = file(player, ".retire.part");
      var manifest = file(player, ".manifest"); var progress = file(player, ".progress");
      for (var path : List.of(retirement, retirementStaging, manifest, progress, file(player, ".manifest.part"), file(player, ".progress.part"))) safe(path);
      // A marker that fails with CORRUPT is tolerated only when the seal is the sole remaining
      // metadata. That case is treated as phase 2, and the marker is rewritten to idle further
      // down.
      int phase; try { phase = marker(marker); } catch (ProfileStorageException malformed) {
        if (malformed.code() != ProfileStorageException.Code.CORRUPT || !Files.isRegularFile(retirement, NOFOLLOW_LINKS)
            || Files.exists(retirementStaging, NOFOLLOW_LINKS) || Files.exists(manifest, NOFOLLOW_LINKS) || Files.exists(progress, NOFOLLOW_LINKS)) throw malformed;
        phase = 2;
      }
      // Half-written cleanup steps must be settled by run first, because the seal must capture a
      // published, complete state.
      for (var suffix : List.of(".manifest.part", ".progress.part")) if (Files.exists(file(player, suffix), NOFOLLOW_LINKS))
        throw error(ProfileStorageException.Code.CONFLICT, "Cleanup staging must settle before retirement");
      if (Files.exists(retirement, NOFOLLOW_LINKS) && Files.exists(retirementStaging, NOFOLLOW_LINKS))
        throw error(ProfileStorageException.Code.CONFLICT, "Duplicate retirement seal staging");
      Closure closure;
      // An existing seal decides the outcome: the closure is read from it, and live files are only
      // checked against it.
      if (Files.exists(retirement, NOFOLLOW_LINKS)) closure = readClosure(retirement, player);
      else {
        // Idle marker with no seal and no metadata means retirement already finished. With an
        // expected Status it is re-verified and returned, so a repeated retire succeeds; without
        // one the caller is told to start fresh.
        if (phase == 0) { if (!Files.exists(retirementStaging, NOFOLLOW_LINKS) && !Files.exists(manifest, NOFOLLOW_LINKS) && !Files.exists(progress, NOFOLLOW_LINKS)) {
          if (expected == null) throw error(ProfileStorageException.Code.MISSING, "Cleanup already retired; prepare a fresh stable login");
          requireComplete(expected); verifyAll(expected.manifest(), expected.progress(), buffer); retireEmptyMainDirectory(player); return expected; }
          throw error(ProfileStorageException.Code.CONFLICT, "Idle cleanup writer has an incomplete retirement"); }
        // The raw bytes are kept so the seal embeds exactly the published files. 4 KiB is the
        // bound for any progress record.
        var manifestBytes = read(manifest, LIMIT); var progressBytes = read(progress, 4 * 1024);
        var current = new Status(decodeManifest(manifestBytes, player), decodeProgress(progressBytes)); requireComplete(current);
        if (expected != null && !expected.equals(current))
          throw error(ProfileStorageException.Code.CONFLICT, "Retirement selection differs from actual cleanup");
        // The closure pairs the status with the live progress file's stamp. readClosure recomputes
        // the same stamp from the embedded bytes, so the two can be compared.
        closure = new Closure(current, stamp(progress, 4 * 1024, buffer)); verifyAll(current.manifest(), current.progress(), buffer);
        requireManifest(manifest, current.progress().manifest());
        // An existing seal staging must describe this same closure; otherwise a new one is written
        // with CREATE_NEW and readback.
        if (Files.exists(retirementStaging, NOFOLLOW_LINKS)) { if (!readClosure(retirementStaging, player).equals(closure))
          throw error(ProfileStorageException.Code.CONFLICT, "Staged retirement belongs to another cleanup"); }
        else { write(retirementStaging, encodeClosure(manifestBytes, progressBytes), RETIRE_LIMIT); probe.at("retirement-staged", -1); }
        // Both metadata files are re-checked after staging, so the seal cannot capture a state
        // that changed while it was written.
        requireManifest(manifest, current.progress().manifest()); if (!stamp(progress, 4 * 1024, buffer).equals(closure.progress()))
          throw error(ProfileStorageException.Code.CONFLICT, "Cleanup progress changed before retirement seal");
        verifyAll(current.manifest(), current.progress(), buffer);
        if (!readClosure(retirementStaging, player).equals(closure)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement staging changed");
        publish(retirementStaging, retirement); probe.at("retirement-sealed", -1); }
      // From here the seal decides the outcome; each destructive step below re-reads it and
      // compares its stamp.
      var current = closure.status(); requireComplete(current);
      if (expected != null && !expected.equals(current)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement seal belongs to another frozen binding");
      var sealStamp = stamp(retirement, RETIRE_LIMIT, buffer);
      if (!readClosure(retirement, player).equals(closure)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement seal changed during verification");
      verifyAll(current.manifest(), current.progress(), buffer); requireRetirementPrefix(player, closure, phase, buffer);
      // Phase 2 restores the idle marker first. The MAIN recovery directory must then be empty and
      // is removed before any metadata goes.
      if (phase == 2) setMarker(marker, 0); probe.at("retirement-before-directory", -1); retireEmptyMainDirectory(player); probe.at("retirement-after-directory", -1);
      // Progress is deleted before the manifest, so at every crash point there is never a progress
      // file without its manifest, which requireRetirementPrefix forbids.
      for (var index = 0; index < 2; index++) {
        var path = index == 0 ? progress : manifest; probe.at("retirement-before-delete", index); verifyAll(current.manifest(), current.progress(), buffer);
        requireRetirementPrefix(player, closure, marker(marker), buffer);
        if (!stamp(retirement, RETIRE_LIMIT, buffer).equals(sealStamp)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement seal changed");
        if (Files.exists(path, NOFOLLOW_LINKS)) Files.delete(path); probe.at("retirement-after-delete", index);
      }
      verifyAll(current.manifest(), current.progress(), buffer); requireRetirementPrefix(player, closure, marker(marker), buffer);
      if (Files.exists(progress, NOFOLLOW_LINKS) || Files.exists(manifest, NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement metadata reappeared");
      if (!stamp(retirement, RETIRE_LIMIT, buffer).equals(sealStamp)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement seal changed before idle");
      // The marker goes idle before the seal is deleted. A crash after this leaves an idle marker
      // with a seal, and a rerun finishes it through the seal branch.
      setMarker(marker, 0); probe.at("retirement-idle", -1); verifyAll(current.manifest(), current.progress(), buffer); requireRetirementPrefix(player, closure, marker(marker), buffer);
      if (!stamp(retirement, RETIRE_LIMIT, buffer).equals(sealStamp)) throw error(ProfileStorageException.Code.CONFLICT, "Retirement seal changed before final deletion");
      Files.delete(retirement); probe.at("retirement-finished", -1); return current;
    } finally { operations.release(); }
  }

  /**
   * The sealed status plus the stamp of the sealed progress bytes, which is compared with the live
   * progress file.
   */
  private record Closure(Status status, NativeMainPackageStore.Stamp progress) {}

  private void requireRetirementPrefix(UUID player, Closure closure, int marker, byte[] buffer) throws IOException {
    // A present manifest must match the sealed manifest stamp and a present progress the sealed
    // progress stamp. Progress never exists without a manifest, and a non-active marker allows
    // neither file.
    var manifest = stamp(file(player, ".manifest"), LIMIT, buffer); var progress = stamp(file(player, ".progress"), 4 * 1024, buffer);
    if ((manifest.exists() && !manifest.equals(closure.status().progress().manifest()))
        || (progress.exists() && !progress.equals(closure.progress())) || (!manifest.exists() && progress.exists())
        || (marker != 1 && (manifest.exists() || progress.exists())))
      throw error(ProfileStorageException.Code.CONFLICT, "Cleanup metadata is outside the sealed retirement prefix");
  }

  private static void requireComplete(Status status) throws IOException {
    if (!status.progress().complete())
      throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Retirement requires complete cleanup");
  }

  private void retireEmptyMainDirectory(UUID player) throws IOException {
    // Files.delete only removes an empty directory. A non-empty one is left in place and reported
    // as RECOVERY_REQUIRED.
    var directory = root.resolve("hworld/player-profiles/recovery/main/" + player); safe(directory);
    if (!Files.exists(directory, NOFOLLOW_LINKS)) return;
    if (!Files.isDirectory(directory, NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.CONFLICT, "MAIN recovery container is not a directory");
    try { Files.delete(directory); } catch (DirectoryNotEmptyException conflict) {
      throw new ProfileStorageException(ProfileStorageException.Code.RECOVERY_REQUIRED, "Unexpected material in MAIN recovery directory; quarantine retained", conflict); }
  }

  private void update(Manifest manifest, Path manifestFile, Path progressFile, Path staging, Progress progress, Progress previous, byte[] buffer) throws IOException {
    // Writes the next progress: manifest and previous progress are checked before and after
    // staging, the target state matches the step, and the staged bytes are decoded back before the
    // atomic rename.
    requireManifest(manifestFile, progress.manifest()); if (previous != null) requireProgress(progressFile, previous);
    write(staging, encodeProgress(progress)); probe.at("progress-staged", progress.completed());
    requireManifest(manifestFile, progress.manifest()); if (previous != null) requireProgress(progressFile, previous);
    // previous.deleting means this write records a deletion, so the target must be gone. Otherwise
    // it records BEGIN, and the target must still match its stamp.
    if (previous != null) { var removal = manifest.removals().get(previous.completed()); var live = stamp(
        target(manifest.commit().playerId(), removal.target()), limit(removal.target()), buffer);
      if (previous.deleting() ? live.exists() : !live.equals(removal.stamp()))
        throw error(ProfileStorageException.Code.CONFLICT, "Cleanup target changed during progress publication"); }
    if (!readProgress(staging).equals(progress)) throw error(ProfileStorageException.Code.CONFLICT, "Cleanup progress staging changed");
    publish(staging, progressFile); probe.at("progress-published", progress.completed());
  }

  /** Prefix proof: completed has vanished; one current file may be absent only while deleting. */
  private void verifyAll(Manifest manifest, Progress progress, byte[] buffer) throws IOException {
    // Identity, kept files and absence of staging come first, then each removal against the
    // frontier.
    requireIdentity(initial(manifest, progress.manifest()), progress); verifyKept(manifest, buffer); requireNoStaging(manifest);
    var planned = EnumSet.noneOf(Target.class);
    for (int index = 0; index < manifest.removals().size(); index++) {
      var removal = manifest.removals().get(index); planned.add(removal.target());
      var actual = stamp(target(manifest.commit().playerId(), removal.target()), limit(removal.target()), buffer);
      // Example with completed 2 and deleting true: removals 0 and 1 must be absent, removal 2 may
      // be absent or unchanged, and removal 3 onward must be unchanged.
      var allowed = index < progress.completed() ? !actual.exists()
          : index == progress.completed() && progress.deleting() ? !actual.exists() || actual.equals(removal.stamp())
          : actual.equals(removal.stamp());
      if (!allowed) throw error(ProfileStorageException.Code.CONFLICT,
          "Cleanup file is outside the durable deletion prefix: " + removal.target());
    }
    // Any target left out of the manifest because it was absent at prepare time must still be
    // absent.
    for (var target : Target.values()) {
      if (!planned.contains(target) && stamp(target(manifest.commit().playerId(), target), limit(target), buffer).exists())
        throw error(ProfileStorageException.Code.CONFLICT, "Unplanned recovery material appeared: " + target);
    }
  }

  private void verifyKept(Manifest manifest, byte[] buffer) throws IOException {
    var commit = manifest.commit();
    // The ledger is loaded both here and after the file checks, so a change in the middle of
    // verification is detected.
    if (commit.dataVersion() != version || !ledger.load(commit.playerId()).equals(commit.result()))
      throw error(ProfileStorageException.Code.CONFLICT, "Cleanup stable journal/version changed");
    for (var keep : manifest.retained()) {
      // Each kept stamp, an absent one included, must still match the live file within
      // compressedBytes. An absent secondary profile must also have no .dat_old or .lck beside it.
      if (keep.stamp().length() > limits.compressedBytes()
          || !stamp(keep(commit.playerId(), keep.slot()), limits.compressedBytes(), buffer).equals(keep.stamp()))
        throw error(ProfileStorageException.Code.CONFLICT, "Surviving profile/native generation changed: " + keep.slot());
      if (!keep.stamp().exists()) for (var suffix : List.of(".dat_old", ".lck")) {
        var path = root.resolve("hworld/player-profiles/groups/" + keep.slot() + "/" + commit.playerId() + suffix); safe(path);
        if (Files.exists(path, NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.CONFLICT, "Absent cleanup profile acquired history");
      }
    }
    if (!ledger.load(commit.playerId()).equals(commit.result()))
      throw error(ProfileStorageException.Code.CONFLICT, "Cleanup journal changed during verification");
  }

  private void requireNoStaging(Manifest manifest) throws IOException {
    var player = manifest.commit().playerId();
    var paths = new ArrayList<Path>();
    for (var role : MainPublication.Role.values()) paths.add(root.resolve("hworld/player-profiles/recovery/main/" + player + "/" + role + ".part"));
    for (var dir : List.of("intents", "plans", "execution")) paths.add(root.resolve("hworld/player-profiles/recovery/" + dir + "/" + player + ".part"));
    for (var suffix : List.of(".part", ".ready.part")) paths.add(root.resolve("hworld/player-profiles/recovery/handoff/" + player + suffix));
    for (var suffix : List.of(".begin.part", ".done.part")) paths.add(root.resolve("hworld/player-profiles/recovery/commit/" + player + suffix));
    // Temporary native files carry the player and the commit's plan id in their names, so only
    // this plan's leftovers are checked.
    for (var slot : List.of("data", "stats", "advancements")) paths.add(keep(player, slot).resolveSibling(".hmm-recovery-" + player + "-" + manifest.commit().planId() + ".tmp"));
    paths.add(keep(player, "data").resolveSibling(".hmm-handoff-" + player + "-" + manifest.commit().planId() + ".tmp"));
    for (var path : paths) { safe(path); if (Files.exists(path, NOFOLLOW_LINKS))
      throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Unexpected recovery staging retained: " + path.getFileName()); }
  }

  /**
   * Native slots live under players/<slot>/, as .dat for data and .json for stats and
   * advancements. Every other slot is a group profile .dat file.
   */
  private Path keep(UUID id, String slot) { return List.of("data", "stats", "advancements").contains(slot)
      ? root.resolve("players/" + slot + "/" + id + (slot.equals("data") ? ".dat" : ".json"))
      : root.resolve("hworld/player-profiles/groups/" + slot + "/" + id + ".dat"); }
  /**
   * The five MAIN roles share one per-player directory and use the enum constant's name as the
   * file name. The other targets sit in bucket directories named by player.
   */
  private Path target(UUID player, Target target) { var relative = switch (target) {
    case SOURCE_SNAPSHOT, CHECKPOINT, RESPAWN_SOURCE_RESET, RESPAWN_TARGET_RESULT, GLOBAL_POSITION -> "main/" + player + "/" + target + ".bundle";
    case HANDOFF_IMAGE -> "handoff/" + player + ".bundle"; case INTENT -> "intents/" + player + ".intent";
    case EXECUTION -> "execution/" + player + ".progress"; case HANDOFF_READY -> "handoff/" + player + ".ready";
    case PLAN -> "plans/" + player + ".plan"; case COMMIT_BEGIN -> "commit/" + player + ".begin"; case COMMIT_DONE -> "commit/" + player + ".done";
    case MAIN_LOCK -> "main/" + player + ".lck"; case INTENT_LOCK -> "intents/" + player + ".lck";
    case EXECUTION_LOCK -> "execution/" + player + ".lck"; case HANDOFF_LOCK -> "handoff/" + player + ".lck";
    case PLAN_LOCK -> "plans/" + player + ".lck"; case COMMIT_LOCK -> "commit/" + player + ".lck";
  }; return root.resolve("hworld/player-profiles/recovery/" + relative); }
  /**
   * Example with compressedBytes of 1 MiB: each MAIN bundle may reach 3 MiB + 16 KiB and the
   * handoff image 1 MiB + 8 KiB, while each lock falls to the default of one byte.
   */
  private long limit(Target target) { return switch (target) {
    case SOURCE_SNAPSHOT, CHECKPOINT, RESPAWN_SOURCE_RESET, RESPAWN_TARGET_RESULT, GLOBAL_POSITION -> 3L * limits.compressedBytes() + 16L * 1024L;
    case HANDOFF_IMAGE -> limits.compressedBytes() + 8L * 1024L; case INTENT, COMMIT_BEGIN, COMMIT_DONE -> 192L * 1024L;
    case EXECUTION, HANDOFF_READY -> 4L * 1024L; case PLAN -> LIMIT; default -> 1L;
  }; }
  private Progress initial(Manifest manifest, NativeMainPackageStore.Stamp manifestStamp) {
    return new Progress(manifest.cleanupId(), manifestStamp, manifest.removals().size(), 0, false, 1L); }
  /**
   * Compares only the fields that stay fixed for a manifest's lifetime; completed, deleting and
   * revision may differ.
   */
  private static void requireIdentity(Progress initial, Progress current) throws IOException { if (
      !initial.cleanupId().equals(current.cleanupId()) || !initial.manifest().equals(current.manifest())
          || initial.total() != current.total())
    throw error(ProfileStorageException.Code.CONFLICT, "Cleanup progress belongs to another manifest"); }
  private void requireProgress(Path file, Progress expected) throws IOException { if (!readProgress(file).equals(expected))
    throw error(ProfileStorageException.Code.CONFLICT, "Cleanup progress changed"); }
  private void requireManifest(Path file, NativeMainPackageStore.Stamp expected) throws IOException { if (
      !manifestStamp(file).equals(expected))
    throw error(ProfileStorageException.Code.CONFLICT, "Cleanup manifest changed"); }
  /**
   * A fresh 4 KiB buffer, so callers without one can still hash a manifest up to LIMIT.
   */
  private NativeMainPackageStore.Stamp manifestStamp(Path file) throws IOException { return stamp(file, LIMIT, new byte[4096]); }

  private NativeMainPackageStore.Stamp stamp(Path path, long bound, byte[] buffer) throws IOException {
    // An absent path gives Stamp(false, 0, null), the same value stamp(DataInput) decodes for an
    // absent entry, so absent stamps compare equal.
    safe(path); if (!Files.exists(path, NOFOLLOW_LINKS)) return new NativeMainPackageStore.Stamp(false, 0, null);
    if (!Files.isRegularFile(path, NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.CORRUPT, "Cleanup material is not a regular file");
    long length = Files.size(path); if (length > bound) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Cleanup file exceeds its bound");
    var digest = digest();
    // Only the size measured before reading is hashed. A read returning nothing before that size
    // is reached fails as truncation, and a different size after reading fails as growth.
    try (var in = FileChannel.open(path, READ, NOFOLLOW_LINKS)) { var block = ByteBuffer.wrap(buffer); for (long left = length; left > 0;) {
      block.clear(); block.limit((int) Math.min(left, buffer.length)); int count = in.read(block);
      if (count <= 0) throw error(ProfileStorageException.Code.CONFLICT, "Cleanup material was truncated"); left -= count;
      block.flip(); digest.update(block); } if (in.size() != length) throw error(ProfileStorageException.Code.CONFLICT, "Cleanup material grew"); }
    return new NativeMainPackageStore.Stamp(true, length, HexFormat.of().formatHex(digest.digest()));
  }

  private Path file(UUID player, String suffix) { return root.resolve("hworld/player-profiles/recovery/cleanup/" + Objects.requireNonNull(player) + suffix); }
  private FileChannel writer(UUID player) throws IOException { var path = file(player, ".lck"); safe(path);
    // Opens without CREATE: the marker must already exist, having been made by prepare.
    return FileChannel.open(path, READ, WRITE, NOFOLLOW_LINKS); }
  private static void requireMarker(FileChannel channel) throws IOException {
    if (marker(channel) != 1) throw error(ProfileStorageException.Code.RECOVERY_REQUIRED, "Cleanup writer is retired, not an active incident"); }
  private static int marker(FileChannel channel) throws IOException {
    // Size 1 holding byte 1 is active (1), and exactly the ten idle bytes is idle (0). Anything
    // else, a one-byte 0 included, is CORRUPT.
    long size = channel.size(); if (size != 1 && size != IDLE_MARKER.length) throw error(ProfileStorageException.Code.CORRUPT, "Invalid cleanup writer marker");
    var value = ByteBuffer.allocate((int) size); if (channel.read(value, 0) != size) throw error(ProfileStorageException.Code.CORRUPT, "Incomplete cleanup writer marker");
    if (size == 1 && value.get(0) == 1) return 1; if (Arrays.equals(value.array(), IDLE_MARKER)) return 0;
    throw error(ProfileStorageException.Code.CORRUPT, "Invalid cleanup writer marker"); }
  private static void setMarker(FileChannel channel, int marker) throws IOException {
    // Writes at position 0 and then truncates, because switching forms changes the size: idle to
    // active writes byte 1 and truncates to 1, and active to idle writes ten bytes. Force and
    // readback make the state durable before returning.
    byte[] bytes = marker == 0 ? IDLE_MARKER : new byte[] { 1 }; if (channel.write(ByteBuffer.wrap(bytes), 0) != bytes.length)
      throw error(ProfileStorageException.Code.IO_FAILURE, "Cleanup marker write was incomplete"); channel.truncate(bytes.length); channel.force(true);
    if (marker(channel) != marker) throw error(ProfileStorageException.Code.CORRUPT, "Cleanup marker readback mismatch"); }
  /**
   * tryAcquire fails at once with BUSY instead of waiting. Callers invoke this outside their try,
   * so a failure here never releases a permit that was not taken.
   */
  private void acquire() throws IOException { if (!operations.tryAcquire())
    throw error(ProfileStorageException.Code.BUSY, "Recovery cleanup IO limit reached"); }

  private void safe(Path path) throws IOException {
    if (!path.startsWith(root)) throw error(ProfileStorageException.Code.IO_FAILURE, "Cleanup path escapes save root");
    // Each component below root that already exists must equal its real path, so a symbolic link
    // anywhere along the path is rejected. Components not yet created are skipped.
    var current = root; for (var part : root.relativize(path)) { current = current.resolve(part); if (Files.exists(current, NOFOLLOW_LINKS)
        && !current.toRealPath().equals(current)) throw error(ProfileStorageException.Code.IO_FAILURE, "Linked cleanup paths are not supported"); }
  }
  private static FileLock busy(FileLock lock) throws IOException { if (lock == null)
    throw error(ProfileStorageException.Code.BUSY, "Recovery cleanup writer is busy"); return lock; }
  private static FileLock lock(FileChannel channel) throws IOException {
    // Exclusive and non-blocking. A null from tryLock means another process holds the lock;
    // OverlappingFileLockException means this JVM already holds it.
    try { return busy(channel.tryLock()); } catch (OverlappingFileLockException busy) {
      throw new ProfileStorageException(ProfileStorageException.Code.BUSY, "Recovery cleanup writer is busy", busy); }
  }
  private void publish(Path source, Path destination) throws IOException { safe(source); safe(destination);
    // ATOMIC_MOVE makes readers see either the old file or the complete new one; REPLACE_EXISTING
    // allows a progress record to supersede its predecessor.
    Files.move(source, destination, ATOMIC_MOVE, REPLACE_EXISTING); }
  private void write(Path file, byte[] bytes) throws IOException { write(file, bytes, LIMIT); }
  private void write(Path file, byte[] bytes, int limit) throws IOException { safe(file);
    // CREATE_NEW fails if the staging file already exists, so a leftover .part is never
    // overwritten here. Bytes are forced to disk and then read back whole for comparison.
    try (var out = FileChannel.open(file, CREATE_NEW, WRITE, NOFOLLOW_LINKS)) { var buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) out.write(buffer); out.force(true); }
    if (!Arrays.equals(bytes, read(file, limit))) throw error(ProfileStorageException.Code.CORRUPT, "Cleanup metadata readback mismatch"); }
  private byte[] read(Path file, int limit) throws IOException { safe(file); if (
      !Files.isRegularFile(file, NOFOLLOW_LINKS)) throw error(ProfileStorageException.Code.MISSING, "Cleanup metadata is missing");
    if (Files.size(file) > limit) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Cleanup metadata is oversized");
    // Reading up to limit + 1 bytes detects a file that grew after the size check.
    try (var in = Files.newInputStream(file, NOFOLLOW_LINKS)) { var bytes = in.readNBytes(limit + 1); if (bytes.length > limit) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Cleanup metadata grew"); return bytes; } }

  private static void stamp(DataOutput out, NativeMainPackageStore.Stamp stamp) throws IOException {
    // An absent stamp writes its presence flag and length but no digest.
    out.writeBoolean(stamp.exists()); out.writeLong(stamp.length()); if (stamp.exists()) out.writeUTF(stamp.sha256());
  }
  private static NativeMainPackageStore.Stamp stamp(DataInput in) throws IOException { int present = in.readUnsignedByte();
    // The presence byte must be 0 or 1; any other value is corrupt.
    if (present > 1) throw error(ProfileStorageException.Code.CORRUPT, "Invalid cleanup presence flag");
    long length = in.readLong(); return new NativeMainPackageStore.Stamp(present == 1, length, present == 1 ? in.readUTF() : null); }

  private byte[] encodeManifest(Manifest manifest) throws IOException {
    var data = new ByteArrayOutputStream();
    try (var out = new DataOutputStream(data)) {
      // Layout: cleanup id, length-prefixed commit receipt, retained count with slot, revision and
      // stamp each, then removal count with target name and stamp each, all inside the manifest
      // envelope.
      out.writeUTF(manifest.cleanupId().toString()); var receipt = ProfileRecoveryCommitStore.encodeReceiptMetadata(manifest.commit());
      out.writeInt(receipt.length); out.write(receipt); out.writeInt(manifest.retained().size());
      for (var keep : manifest.retained()) { out.writeUTF(keep.slot()); out.writeLong(keep.revision()); stamp(out, keep.stamp()); }
      out.writeInt(manifest.removals().size());
      for (var removal : manifest.removals()) { out.writeUTF(removal.target().name()); stamp(out, removal.stamp()); }
    }
    return envelope(MAGIC, data.toByteArray());
  }
  private Manifest readManifest(Path file, UUID player) throws IOException { return decodeManifest(read(file, LIMIT), player); }
  private Manifest decodeManifest(byte[] bytes, UUID player) throws IOException {
    try (var body = body(bytes, MAGIC)) {
      var cleanup = uuid(body); int receiptLength = body.readInt();
      // The nested receipt must be 1 to 192 KiB and must fit in the bytes that remain.
      if (receiptLength < 1 || receiptLength > 192 * 1024 || receiptLength > body.available())
        throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Invalid nested cleanup receipt size");
      var receipt = ProfileRecoveryCommitStore.decodeReceiptMetadata(body.readNBytes(receiptLength));
      // A receipt for another player or data version cannot belong to this cleanup file.
      if (!receipt.playerId().equals(player) || receipt.dataVersion() != version)
        throw error(ProfileStorageException.Code.CONFLICT, "Foreign cleanup receipt");
      int keeps = body.readInt(); if (keeps < 3 || keeps > 5) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Invalid retained cleanup count");
      var retained = new ArrayList<Keep>(); for (int i = 0; i < keeps; i++) retained.add(new Keep(body.readUTF(), body.readLong(), stamp(body)));
      int removalsCount = body.readInt(); if (removalsCount < 1 || removalsCount > Target.values().length)
        throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Invalid cleanup target count");
      var removals = new ArrayList<Removal>(); for (int i = 0; i < removalsCount; i++) removals.add(new Removal(
          Target.valueOf(body.readUTF()), stamp(body)));
      // Any byte left after the last removal means the layout differs.
      if (body.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Unexpected cleanup manifest fields");
      return new Manifest(cleanup, receipt, retained, removals);
    } catch (ProfileStorageException failure) { throw failure; } catch (IOException | RuntimeException invalid) {
      throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid cleanup manifest", invalid); }
  }
  private byte[] encodeProgress(Progress progress) throws IOException { var data = new ByteArrayOutputStream();
    // Layout: cleanup id, manifest stamp, total, completed, deleting flag and revision, inside the
    // progress envelope.
    try (var out = new DataOutputStream(data)) { out.writeUTF(progress.cleanupId().toString()); stamp(out, progress.manifest());
      out.writeInt(progress.total()); out.writeInt(progress.completed()); out.writeBoolean(progress.deleting()); out.writeLong(progress.revision()); }
    return envelope(PROGRESS_MAGIC, data.toByteArray()); }
  private Progress readProgress(Path file) throws IOException { return decodeProgress(read(file, 4 * 1024)); }
  private Progress decodeProgress(byte[] bytes) throws IOException {
    try (var body = body(bytes, PROGRESS_MAGIC)) { var cleanup = uuid(body); var manifest = stamp(body); int total = body.readInt();
      int completed = body.readInt(); int deleting = body.readUnsignedByte(); long revision = body.readLong();
      // deleting is read as a byte so values other than 0 and 1 are caught instead of being
      // coerced.
      if (deleting > 1 || body.read() != -1) throw error(ProfileStorageException.Code.CORRUPT, "Invalid cleanup progress fields");
      return new Progress(cleanup, manifest, total, completed, deleting == 1, revision); }
    catch (ProfileStorageException failure) { throw failure; } catch (IOException | RuntimeException invalid) {
      throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid cleanup progress", invalid); }
  }
  private byte[] encodeClosure(byte[] manifest, byte[] progress) throws IOException { var data = new ByteArrayOutputStream();
    // Embeds the exact published manifest and progress bytes, each with a length prefix, in one
    // envelope bounded by RETIRE_LIMIT.
    try (var out = new DataOutputStream(data)) { out.writeInt(manifest.length); out.write(manifest); out.writeInt(progress.length); out.write(progress); }
    return envelope(RETIRE_MAGIC, data.toByteArray(), RETIRE_LIMIT); }
  private Closure readClosure(Path file, UUID player) throws IOException {
    try (var body = body(read(file, RETIRE_LIMIT), RETIRE_MAGIC, RETIRE_LIMIT)) {
      int manifestLength = body.readInt(); if (manifestLength < 1 || manifestLength > LIMIT || manifestLength > body.available())
        throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Invalid retirement manifest size");
      var manifestBytes = body.readNBytes(manifestLength); var manifest = decodeManifest(manifestBytes, player);
      int progressLength = body.readInt(); if (progressLength < 1 || progressLength > 4 * 1024 || progressLength > body.available())
        throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Invalid retirement progress size");
      var progressBytes = body.readNBytes(progressLength); var progress = decodeProgress(progressBytes);
      // The embedded progress must name the hash of the embedded manifest bytes, so a seal cannot
      // pair a progress record with a manifest it was not written for.
      if (body.read() != -1 || !progress.manifest().equals(new NativeMainPackageStore.Stamp(true, manifestBytes.length, HexFormat.of().formatHex(digest().digest(manifestBytes)))))
        throw error(ProfileStorageException.Code.CORRUPT, "Retirement manifest fingerprint mismatch or trailing fields");
      var status = new Status(manifest, progress); requireComplete(status);
      // A seal is only valid for a complete cleanup. Its progress stamp is computed the same way
      // stamp(Path) hashes a file, so it compares directly with the live progress file.
      return new Closure(status, new NativeMainPackageStore.Stamp(true, progressBytes.length, HexFormat.of().formatHex(digest().digest(progressBytes))));
    } catch (ProfileStorageException failure) { throw failure; } catch (IOException | RuntimeException invalid) {
      throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT, "Invalid retirement seal", invalid); }
  }

  /**
   * Round-tripping rejects non-canonical text that UUID.fromString accepts. Example: "1-2-3-4-5"
   * parses, but its canonical form is 00000001-0002-0003-0004-000000000005.
   */
  private static UUID uuid(DataInput in) throws IOException { String value = in.readUTF(); var id = UUID.fromString(value);
    if (!id.toString().equals(value)) throw error(ProfileStorageException.Code.CORRUPT, "Noncanonical cleanup UUID"); return id; }
  private static byte[] envelope(int magic, byte[] body) throws IOException { return envelope(magic, body, LIMIT); }
  private static byte[] envelope(int magic, byte[] body, int limit) throws IOException {
    // Layout: magic, FORMAT and body length as three ints (12 bytes), the body, then a 32-byte
    // SHA-256 of the body, 44 bytes of overhead. With LIMIT the body may hold at most 262,100
    // bytes.
    if (body.length > limit - 44) throw error(ProfileStorageException.Code.LIMIT_EXCEEDED, "Cleanup metadata exceeds bound"); var data = new ByteArrayOutputStream();
    try (var out = new DataOutputStream(data)) { out.writeInt(magic); out.writeInt(FORMAT); out.writeInt(body.length); out.write(body); out.write(digest().digest(body)); }
    return data.toByteArray(); }
  private static DataInputStream body(byte[] bytes, int magic) throws IOException { return body(bytes, magic, LIMIT); }
  private static DataInputStream body(byte[] bytes, int magic, int limit) throws IOException {
    try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (in.readInt() != magic || in.readInt() != FORMAT) throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION, "Unsupported cleanup metadata format");
      // The total size must be exactly length + 44, so a short or padded file is rejected before
      // any hashing.
      int length = in.readInt(); if (length < 1 || length > limit - 44 || bytes.length != length + 44)
        throw error(ProfileStorageException.Code.CORRUPT, "Incomplete/trailing cleanup metadata");
      // MessageDigest.isEqual compares the stored and computed digests; on a match a stream over
      // the verified body is returned.
      var body = in.readNBytes(length); if (!MessageDigest.isEqual(in.readNBytes(32), digest().digest(body)))
        throw error(ProfileStorageException.Code.CORRUPT, "Cleanup metadata checksum mismatch"); return new DataInputStream(new ByteArrayInputStream(body)); }
  }
  /**
   * SHA-256 is required on every Java platform, so its absence is treated as impossible.
   */
  private static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException invalid) { throw new AssertionError(invalid); } }
  private static ProfileStorageException error(ProfileStorageException.Code code, String message) {
    return new ProfileStorageException(code, message); }
}
