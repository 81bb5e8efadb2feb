/*
 * Carries the outcome of one entry attempt into a possibly full world: the prepared reservation or
 * rejection, the rule that reacted, whether a redirect happened and every world id tried, with
 * close passing straight to the preparation.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPreparation;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;

/** Entry decision for a world that may be at capacity. Close releases the prepared reservation. */
public final class FullWorldEntry implements AutoCloseable {
  private final WorldEntryPreparation prepared;
  private final FullWorldPolicyConfiguration.Rule reaction;
  /**
   * The four-argument constructor sets this to reaction; the five-argument form lets it differ, as
   * for a bypass reached after a redirect.
   */
  private final FullWorldPolicyConfiguration.Rule completionRule;
  private final boolean redirected;
  /**
   * World ids in the order they were tried, the last being where entry was decided.
   */
  private final List<Integer> route;
  /**
   * Guards claimCommands so follow-up commands are claimed once per entry.
   */
  private final AtomicBoolean commandsClaimed = new AtomicBoolean();

  public FullWorldEntry(WorldEntryPreparation prepared, FullWorldPolicyConfiguration.Rule reaction, boolean redirected,
      List<Integer> route) {
    this(prepared, reaction, redirected, route, reaction);
  }

  public FullWorldEntry(WorldEntryPreparation prepared, FullWorldPolicyConfiguration.Rule reaction, boolean redirected,
      List<Integer> route, FullWorldPolicyConfiguration.Rule completionRule) {
    this.prepared = prepared;
    this.reaction = reaction;
    this.redirected = redirected;
    // Copied so later changes to the caller's list cannot alter the recorded route.
    this.route = List.copyOf(route);
    this.completionRule = completionRule;
  }

  public WorldEntryPreparation prepared() { return prepared; }
  public FullWorldPolicyConfiguration.Rule reaction() { return reaction; }
  public FullWorldPolicyConfiguration.Rule completionRule() { return completionRule; }
  public boolean redirected() { return redirected; }
  public List<Integer> route() { return route; }
  /**
   * Returns true to exactly one caller, even across threads; every later call gets false.
   */
  public boolean claimCommands() { return commandsClaimed.compareAndSet(false, true); }
  public WorldOperationResult result() { return prepared.result(); }
  @Override public void close() { prepared.close(); }
}
