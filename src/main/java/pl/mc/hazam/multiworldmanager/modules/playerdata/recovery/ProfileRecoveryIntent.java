/*
 * Immutable record of the files a recovery must account for, pinned to a ledger state whose
 * transfer is still pending. The constructor sorts file references by their "kind:slot" id and
 * requires the ids to match an expected set exactly. That set holds one SECONDARY per non-main
 * group of the pending transfer, one MAIN_PACKAGE per MainPublication.Role, and one NATIVE each
 * for data, stats and advancements. diagnostic renders a one-line summary that states the journal
 * stays pending.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;

/** Bounded recovery preparation evidence; it has no authority to repair. */
public record ProfileRecoveryIntent(
    UUID recoveryId, int dataVersion, PlayerTransferState basis, List<FileRef> files) {

  public enum Kind {
    SECONDARY,
    MAIN_PACKAGE,
    NATIVE
  }

  /**
   * A stamp that does not exist must carry revision 0. An existing SECONDARY needs at least
   * revision 1 and an existing MAIN_PACKAGE at least 2, while NATIVE is always revision 0.
   */
  public record FileRef(Kind kind, String slot, long revision, NativeMainPackageStore.Stamp stamp) {
    public FileRef {
      Objects.requireNonNull(kind);
      Objects.requireNonNull(slot);
      Objects.requireNonNull(stamp);
      if (revision < 0 || !stamp.exists() && revision != 0)
        throw new IllegalArgumentException("Invalid recovery evidence revision");
      switch (kind) {
        case SECONDARY -> {
          // Round-tripping through UUID rejects any slot not in canonical lowercase form, and
          // fromString throws on malformed text.
          if (!UUID.fromString(slot).toString().equals(slot) || stamp.exists() && revision < 1)
            throw new IllegalArgumentException("Invalid secondary recovery reference");
        }
        case MAIN_PACKAGE -> {
          // Called only for its check: valueOf throws IllegalArgumentException when the slot names
          // no role.
          MainPublication.Role.valueOf(slot);
          if (stamp.exists() && revision < 2)
            throw new IllegalArgumentException("Invalid MAIN recovery reference");
        }
        case NATIVE -> {
          if (!Set.of("data", "stats", "advancements").contains(slot) || revision != 0)
            throw new IllegalArgumentException("Invalid native recovery reference");
        }
      }
    }

    String id() {
      return kind + ":" + slot;
    }
  }

  public ProfileRecoveryIntent {
    Objects.requireNonNull(recoveryId);
    Objects.requireNonNull(basis);
    if (dataVersion < 1 || basis.pending() == null || files.size() > 10)
      throw new IllegalArgumentException("Recovery intent requires a versioned bounded pending WAL");
    // Sorting by id makes the caller's order irrelevant, so two intents with the same references
    // compare equal.
    files = files.stream().sorted(Comparator.comparing(FileRef::id)).toList();
    HashSet<String> expected = new HashSet<>();
    // A group named twice collapses in the set. For example, source "main" and target "x" expect
    // only SECONDARY:x besides the fixed MAIN_PACKAGE and NATIVE ids.
    for (String group : List.of(basis.pending().sourceGroup(), basis.pending().targetGroup()))
      if (!group.equals("main")) expected.add(Kind.SECONDARY + ":" + group);
    for (MainPublication.Role role : MainPublication.Role.values())
      expected.add(Kind.MAIN_PACKAGE + ":" + role);
    for (String component : List.of("data", "stats", "advancements"))
      expected.add(Kind.NATIVE + ":" + component);
    HashSet<String> actual = new HashSet<>();
    for (FileRef file : files)
      if (!actual.add(file.id()))
        throw new IllegalArgumentException("Duplicate recovery reference");
    if (!actual.equals(expected))
      throw new IllegalArgumentException("Incomplete/unexpected recovery evidence set");
  }

  public String diagnostic() {
    return "Recovery preparation retained: player=" + basis.playerId() + " recovery=" + recoveryId
        + " operation=" + basis.pending().operationId() + " ledger_revision=" + basis.revision()
        + " evidence_files=" + files.size()
        + "; journal remains pending; repair not authorized";
  }
}
