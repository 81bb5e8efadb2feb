/*
 * Derives an ordered list of recovery steps from a ProfileRecoveryDecision; building it executes
 * nothing. The constructor recomputes the expected steps and rejects any list that differs. It
 * also computes the proposed ledger commit up front, so a revision overflow fails at construction.
 * The steps are a RESTORE_NATIVE for each native component whose stamp changes, in data, stats,
 * advancements order, followed by four fixed steps.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;

/** Ordered recovery plan; creating it executes nothing. */
public record ProfileRecoveryPlan(UUID planId, ProfileRecoveryDecision decision, List<Step> steps) {
  public enum Kind {
    RESTORE_NATIVE,
    DURABLE_POSITION_HANDOFF,
    ACK_PLAYER_PROFILE,
    COMMIT_LEDGER,
    RETIRE_MATERIAL
  }

  public record Step(Kind kind, String component) {
    public Step {
      Objects.requireNonNull(kind);
      // Only RESTORE_NATIVE names a component, and it must be one of the three native components;
      // every other kind must leave it null.
      if (kind == Kind.RESTORE_NATIVE
              ? component == null || !List.of("data", "stats", "advancements").contains(component)
              : component != null) throw new IllegalArgumentException("Invalid recovery plan step");
    }
  }

  public record NativeChange(
      String component, NativeMainPackageStore.Stamp before, NativeMainPackageStore.Stamp after) {}

  public ProfileRecoveryPlan {
    Objects.requireNonNull(planId);
    Objects.requireNonNull(decision);
    steps = List.copyOf(steps);
    // Long.MAX_VALUE is excluded because the proposed commit increments the revision, and
    // incrementExact would throw ArithmeticException.
    if (!decision.candidate() || decision.intent().basis().revision() == Long.MAX_VALUE)
      throw new IllegalArgumentException("Recovery plan requires a committable protocol candidate");
    if (!steps.equals(expectedSteps(decision)))
      throw new IllegalArgumentException("Recovery plan steps differ from the pinned decision");
    // Called only for its checks, so an invalid commit fails when the plan is built rather than
    // later.
    proposedCommit(decision);
  }

  static ProfileRecoveryPlan create(ProfileRecoveryDecision decision) {
    return new ProfileRecoveryPlan(UUID.randomUUID(), decision, expectedSteps(decision));
  }

  public PlayerTransferState proposedCommit() {
    return proposedCommit(decision);
  }

  /**
   * The commit advances the basis revision by one, takes the selected group and profile revisions
   * from the decision, and sets pending to null.
   */
  private static PlayerTransferState proposedCommit(ProfileRecoveryDecision decision) {
    PlayerTransferState basis = decision.intent().basis();
    return new PlayerTransferState(
        basis.playerId(),
        Math.incrementExact(basis.revision()),
        decision.selectedGroup(),
        decision.profileRevisions(),
        null);
  }

  public List<NativeChange> nativeChanges() {
    return changes(decision);
  }

  /**
   * Pairs the intent's NATIVE stamp for each component with the desired MAIN stamp at the same
   * index. Only differing stamps become changes, and any change requires a non-empty MAIN chain.
   * orElseThrow cannot fire for a constructed intent, since its constructor demands all three
   * NATIVE refs.
   */
  private static List<NativeChange> changes(ProfileRecoveryDecision decision) {
    if (!decision.candidate()) throw new IllegalArgumentException("Quarantine has no recovery recipe");
    ArrayList<NativeChange> changes = new ArrayList<>();
    int index = 0;
    for (String component : List.of("data", "stats", "advancements")) {
      NativeMainPackageStore.Stamp before =
          decision.intent().files().stream()
              .filter(ref -> ref.kind() == ProfileRecoveryIntent.Kind.NATIVE && ref.slot().equals(component))
              .findFirst()
              .orElseThrow()
              .stamp();
      NativeMainPackageStore.Stamp after = decision.main().desired().get(index++);
      if (!before.equals(after)) {
        if (decision.main().chain().isEmpty())
          throw new IllegalArgumentException("Native repair requires a selected MAIN package");
        changes.add(new NativeChange(component, before, after));
      }
    }
    return List.copyOf(changes);
  }

  /**
   * If only stats differs, the steps are RESTORE_NATIVE stats followed by the four fixed steps,
   * five in all; with no differences there are exactly four.
   */
  private static List<Step> expectedSteps(ProfileRecoveryDecision decision) {
    ArrayList<Step> result = new ArrayList<>();
    for (NativeChange change : changes(decision)) result.add(new Step(Kind.RESTORE_NATIVE, change.component()));
    result.add(new Step(Kind.DURABLE_POSITION_HANDOFF, null));
    result.add(new Step(Kind.ACK_PLAYER_PROFILE, null));
    result.add(new Step(Kind.COMMIT_LEDGER, null));
    result.add(new Step(Kind.RETIRE_MATERIAL, null));
    return List.copyOf(result);
  }

  public String diagnostic() {
    return "Recovery plan retained: player=" + decision.intent().basis().playerId()
        + " recovery=" + decision.intent().recoveryId() + " plan=" + planId
        + " action=" + decision.action() + " group=" + decision.selectedGroup()
        + " steps=" + steps.size() + "; execution/registry revalidation and durable handoff still required; journal preserved";
  }
}
