/*
 * Decides where a player may enter when the target world is full, following configured redirect
 * rules through the catalog, and keeps thread-local and per-player markers for commands run for a
 * player. resolve walks from the requested world through access check, catalog lookup, capacity
 * check and then the rule's reaction, reserving a slot when entry succeeds; every exit returns a
 * FullWorldEntry holding the route. targets walks the same redirect chain without access or
 * capacity checks, for login targets and position decisions.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPreparation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationCode;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldUseToken;
import pl.mc.hazam.multiworldmanager.configuration.FullWorldPolicyConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class FullWorldEntryService {
  /**
   * The player whose customCommand is running on this thread, if any.
   */
  private static final ThreadLocal<UUID> CUSTOM_COMMAND = new ThreadLocal<>();
  private static final ThreadLocal<Boolean> TRUSTED_CONSOLE = new ThreadLocal<>();
  /**
   * True only while trustedConsoleCommand(Runnable) is running on this thread.
   */
  public static boolean trustedConsoleCommand() { return Boolean.TRUE.equals(TRUSTED_CONSOLE.get()); }
  public static void trustedConsoleCommand(Runnable command) {
    Boolean previous = TRUSTED_CONSOLE.get();
    TRUSTED_CONSOLE.set(Boolean.TRUE);
    // Restoring the previous value instead of clearing lets calls nest: an inner run ending does
    // not unset an outer one.
    try { command.run(); } finally { if (previous == null) TRUSTED_CONSOLE.remove(); else TRUSTED_CONSOLE.set(previous); }
  }
  /**
   * Number of open post-command tokens per player, shared across threads.
   */
  private static final ConcurrentHashMap<UUID, Integer> POST_COMMANDS = new ConcurrentHashMap<>();

  public static boolean insideCustomCommand(UUID player) {
    // True inside customCommand for this player on the current thread, or while any post-command
    // token for the player is open.
    return player.equals(CUSTOM_COMMAND.get()) || POST_COMMANDS.containsKey(player);
  }

  public static WorldUseToken beginPostCommand(UUID player) {
    // Tokens stack: two begins give a count of 2, and the player stays marked until both close.
    POST_COMMANDS.merge(player, 1, Integer::sum);
    AtomicBoolean closed = new AtomicBoolean();
    // A second close of one token does nothing; at a count of 1 the remapping returns null, which
    // removes the player.
    return () -> { if (closed.compareAndSet(false, true)) POST_COMMANDS.computeIfPresent(player, (id, count) -> count == 1 ? null : count - 1); };
  }

  public static void customCommand(UUID player, Runnable action) {
    UUID previous = CUSTOM_COMMAND.get();
    CUSTOM_COMMAND.set(player);
    try { action.run(); }
    finally {
      if (previous == null) CUSTOM_COMMAND.remove();
      else CUSTOM_COMMAND.set(previous);
    }
  }

  @FunctionalInterface public interface AccessCheck { WorldOperationResult check(UUID player, int worldId, String trigger); }
  private final Supplier<FullWorldPolicyConfiguration> configuration;
  private final Supplier<WorldCatalog> catalog;
  private final AccessCheck access;
  private final WorldPlayerLimitService limits;

  public FullWorldEntryService(Supplier<FullWorldPolicyConfiguration> configuration, Supplier<WorldCatalog> catalog, AccessCheck access,
      WorldPlayerLimitService limits) {
    this.configuration = configuration; this.catalog = catalog; this.access = access; this.limits = limits;
  }

  public FullWorldEntry resolve(UUID player, int initial, FullWorldPolicyConfiguration.Cause cause, String trigger) {
    return resolve(player, initial, cause, trigger, true);
  }

  /**
   * With allowReactions false a full world is rejected at once and no rule is consulted.
   */
  public FullWorldEntry resolve(UUID player, int initial, FullWorldPolicyConfiguration.Cause cause, String trigger,
      boolean allowReactions) {
    FullWorldPolicyConfiguration settings = configuration.get();
    // Every world tried is appended to route. Meeting one a second time means the redirect rules
    // form a cycle.
    ArrayList<Integer> route = new ArrayList<>();
    // redirects counts hops taken; appliedReaction is the last redirect rule followed.
    int current = initial; int redirects = 0; FullWorldPolicyConfiguration.Rule appliedReaction = null;
    while (true) {
      // E.g. route [1, 2] with a rule sending 2 back to 1 is rejected here as a loop.
      if (route.contains(current)) return reject(current, "worldrules.redirect_loop", route, current);
      route.add(current);
      // After the first hop the access check sees CAPACITY_REDIRECT instead of the caller's
      // trigger.
      WorldOperationResult gate = access.check(player, current, redirects > 0 ? "CAPACITY_REDIRECT" : trigger);
      if (!gate.successful()) return new FullWorldEntry(WorldEntryPreparation.rejected(gate), null, redirects > 0, route);
      var catalogSnapshot = catalog.get();
      WorldCatalogEntry world = catalogSnapshot == null ? null : catalogSnapshot.find(current).orElse(null);
      if (world == null) return reject(current, "worldrules.redirect_missing", route, current);
      WorldOperationResult full = limits.check(player, world);
      if (full.successful()) {
        // The world has room, so a slot is reserved and the redirect that led here, if any, is
        // reported as the reaction.
        return new FullWorldEntry(new WorldEntryPreparation(gate, limits.reserve(player, world)), appliedReaction, redirects > 0, route);
      }
      if (!allowReactions) {
        return new FullWorldEntry(WorldEntryPreparation.rejected(full), null, redirects > 0, route);
      }
      FullWorldPolicyConfiguration.Rule rule = settings.rule(world, cause);
      if (rule.action() == FullWorldPolicyConfiguration.Action.TEMP_BYPASS) {
        // The slot is reserved past the limit; the bypass rule becomes completionRule while
        // reaction stays the last redirect.
        return new FullWorldEntry(new WorldEntryPreparation(gate, limits.reserveBypassingLimit(player, world)), appliedReaction, redirects > 0, route, rule);
      }
      if (rule.action() != FullWorldPolicyConfiguration.Action.REDIRECT) {
        // Any other action rejects entry but returns the rule so the caller can carry it out.
        return new FullWorldEntry(WorldEntryPreparation.rejected(full), rule, redirects > 0, route);
      }
      // E.g. with maxRedirects 2, the third redirect is rejected.
      if (++redirects > settings.maxRedirects()) return reject(current, "worldrules.redirect_limit", route, settings.maxRedirects());
      // Looked up in the same catalog snapshot as the current world.
      var next = find(catalogSnapshot, rule.world());
      if (next == null) return reject(current, "worldrules.redirect_missing", route, rule.world());
      appliedReaction = rule; current = next.id();
    }
  }

  public List<WorldCatalogEntry> loginTargets(int initial) { return targets(initial, FullWorldPolicyConfiguration.Cause.LOGIN); }

  /**
   * True when any world in the redirect chain redirects with NON_CHANGE_LOCATION.
   */
  public boolean preservesPosition(int initial, FullWorldPolicyConfiguration.Cause cause) {
    FullWorldPolicyConfiguration settings = configuration.get();
    return targets(initial, cause).stream().map(world -> settings.rule(world, cause))
        .anyMatch(rule -> rule.action() == FullWorldPolicyConfiguration.Action.REDIRECT
            && rule.location() == FullWorldPolicyConfiguration.Location.NON_CHANGE_LOCATION);
  }

  private List<WorldCatalogEntry> targets(int initial, FullWorldPolicyConfiguration.Cause cause) {
    ArrayList<WorldCatalogEntry> result = new ArrayList<>(); WorldCatalog current = catalog.get(); if (current == null) return List.of();
    var entry = current.find(initial).orElse(null); FullWorldPolicyConfiguration settings = configuration.get();
    HashSet<Integer> visited = new HashSet<>();
    // Stops at a missing or repeated world, or once maxRedirects + 1 worlds are listed, e.g. at
    // most 3 when maxRedirects is 2.
    while (entry != null && visited.add(entry.id()) && result.size() <= settings.maxRedirects()) {
      result.add(entry); var rule = settings.rule(entry, cause);
      // A world whose rule is not a redirect ends the chain but stays in the result.
      if (rule.action() != FullWorldPolicyConfiguration.Action.REDIRECT) break;
      entry = find(current, rule.world());
    }
    return List.copyOf(result);
  }

  /**
   * Fails with FAILED and the given world id; redirected is true when the route holds more than
   * one world.
   */
  private FullWorldEntry reject(int world, String key, List<Integer> route, Object argument) {
    return new FullWorldEntry(WorldEntryPreparation.rejected(WorldOperationResult.rejected(WorldOperationCode.FAILED, world, Messages.english(key, argument))),
        null, route.size() > 1, route);
  }

  private static WorldCatalogEntry find(WorldCatalog catalog, String reference) {
    // "id:7" looks up id 7 and "id:x" gives null; other references match the first world with that
    // technical name.
    if (reference.startsWith("id:")) {
      try { return catalog.find(Integer.parseInt(reference.substring(3))).orElse(null); } catch (NumberFormatException invalid) { return null; }
    }
    return catalog.entries().stream().filter(world -> world.technicalName().equals(reference)).findFirst().orElse(null);
  }
}
