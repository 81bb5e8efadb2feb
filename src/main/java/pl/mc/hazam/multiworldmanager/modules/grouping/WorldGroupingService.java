/*
 * Serves the grouping API by reading the repository's current snapshot, checking a requested
 * change against it, editing a mutable copy of the world-groups configuration, committing that
 * copy and reporting the outcome. Every public method is synchronized on the service, so one
 * read-check-commit sequence never interleaves with another. Mutations share one order: fetch the
 * snapshot, or return unavailable() if it cannot be read; reject failed preconditions with the
 * current state; copy, edit, commit; write one audit line; return success carrying the committed
 * state. A ConfigException thrown while reading or committing becomes a rejected result, with its
 * code taken from markers in the exception message.
 */
package pl.mc.hazam.multiworldmanager.modules.grouping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import pl.mc.hazam.multiworldmanager.api.grouping.GroupMutationCode;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupMutationResult;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingApi;
import pl.mc.hazam.multiworldmanager.api.grouping.GroupingState;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldGroupingService implements GroupingApi {
    /**
     * Keys must be one or more lowercase ASCII letters, digits, underscores, dots or hyphens, so
     * "my-group.1" passes while "My Group" and an empty string fail.
     */
    private static final Pattern GROUP_KEY = Pattern.compile("[a-z0-9_.-]+");
    /**
     * The accepted explicit policies for assign; the match is exact and case-sensitive, so
     * "Startup" is rejected.
     */
    private static final Set<String> LOAD_POLICIES = Set.of("pinned", "startup", "on_demand", "never");
    private final GroupingRepository repository;
    /**
     * Receives one flattened line per successful mutation or reload; rejections are not audited.
     */
    private final Consumer<String> audit;

    public WorldGroupingService(GroupingRepository repository, Consumer<String> audit) {
        this.repository = repository;
        this.audit = audit;
    }

    @Override
    public synchronized List<WorldGroupView> groups() {
        try {
            return views(repository.current().configuration().worldGroups().groups());
        } catch (ConfigException exception) {
            return List.of();
        }
    }

    @Override
    public synchronized GroupingState state() {
        try {
            return repository.current().state();
        } catch (ConfigException exception) {
            return GroupingState.INVALID;
        }
    }

    @Override
    public synchronized GroupMutationResult create(String key, String displayName, String actor) {
        String normalizedKey = key == null ? "" : key.trim();
        String normalizedName = displayName == null ? "" : displayName.trim();
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        if (!GROUP_KEY.matcher(normalizedKey).matches()) {
            return rejected(current, GroupMutationCode.INVALID, Messages.english("messages.world_grouping_service.e0c313596d"));
        }
        if (normalizedName.isBlank()) {
            return rejected(current, GroupMutationCode.INVALID, Messages.english("messages.world_grouping_service.dc31164b84"));
        }
        try {
            Map<String, WorldGroupDefinition> groups = current.configuration().worldGroups().groups();
            if (groups.containsKey(normalizedKey)) {
                return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.2b70b1e0e2", normalizedKey));
            }
            // Only the copy is edited; commit returns the new snapshot whose state feeds both the
            // audit line and the result.
            WorldGroupsConfiguration candidate = current.configuration().worldGroups().mutableCopy();
            candidate.putGroup(new WorldGroupDefinition(normalizedKey, normalizedName, null, List.of()));
            GroupingRepositorySnapshot updated = repository.commit(candidate);
            audit(actor, "create", Messages.english("messages.world_grouping_service.70ca9e2c6f", normalizedKey, normalizedName, updated.state()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.6a3030b840", normalizedName, normalizedKey, updated.state()), updated.state());
        } catch (ConfigException exception) {
            return failed(current, exception);
        }
    }

    @Override
    public synchronized GroupMutationResult rename(String key, String displayName, String actor) {
        String normalizedName = displayName == null ? "" : displayName.trim();
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        if (normalizedName.isBlank()) {
            return rejected(current, GroupMutationCode.INVALID, Messages.english("messages.world_grouping_service.dc31164b84"));
        }
        try {
            WorldGroupDefinition group = current.configuration().worldGroups().groups().get(key);
            if (group == null) {
                return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.ee11fd3fae", key));
            }
            WorldGroupsConfiguration candidate = current.configuration().worldGroups().mutableCopy();
            candidate.putGroup(new WorldGroupDefinition(group.id(), normalizedName, group.primary(), group.worlds()));
            GroupingRepositorySnapshot updated = repository.commit(candidate);
            audit(actor, "rename", Messages.english("messages.world_grouping_service.e411bc0f14", key, group.displayName(), normalizedName, updated.state()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.1ea3e0c8f8", key, normalizedName, updated.state()), updated.state());
        } catch (ConfigException exception) {
            return failed(current, exception);
        }
    }

    @Override
    public synchronized GroupMutationResult assign(int worldId, String groupKey, String policy, String actor) {
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        // A null or blank policy means no explicit choice; the policy is then derived further
        // down.
        String mode = policy == null || policy.isBlank() ? null : policy;
        if (mode != null && !LOAD_POLICIES.contains(mode)) {
            return rejected(current, GroupMutationCode.INVALID, Messages.english("messages.world_grouping_service.252a956c9e", mode));
        }
        // Worlds enter the quarantine group only through unassign, never through assign.
        if (Objects.equals("non", groupKey)) {
            return rejected(current, GroupMutationCode.RESERVED, Messages.english("messages.world_grouping_service.6ac67398a1"));
        }
        try {
            Map<Integer, WorldDefinition> worlds = current.configuration().worldGroups().worlds();
            Map<String, WorldGroupDefinition> groups = current.configuration().worldGroups().groups();
            WorldDefinition world = worlds.get(worldId);
            WorldGroupDefinition target = groups.get(groupKey);
            if (world == null) return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.a80676a09d", worldId));
            if (target == null) return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.ee11fd3fae", groupKey));
            boolean external = "external".equals(world.management());
            // Worlds whose management is "external" cannot be given an explicit policy or be
            // placed in primary_world; this also means mode is always null for them past this
            // point.
            if (external && (mode != null || Objects.equals("primary_world", groupKey))) {
                return rejected(current, GroupMutationCode.EXTERNAL, Messages.english("messages.world_grouping_service.a7ac647cb7"));
            }
            // A world listed in more than one group is refused, and the sorted list of those group
            // keys is reported.
            Membership membership = membership(groups, worldId);
            if (membership.conflict()) {
                return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.be0ba265c7", membership.keys()));
            }
            String before = membership.single();
            // Worlds leaving the quarantine group default to on-demand loading; otherwise keep their current policy.
            var finalPolicy = mode == null ? (!external && "non".equals(before) ? "on_demand" : world.loadPolicy().mode()) : mode;
            // Moving a world into the group it already belongs to is refused as a no-op.
            if (Objects.equals(groupKey, before)) {
                return rejected(current, GroupMutationCode.REJECTED, Messages.english("messages.world_grouping_service.795db36f06", groupKey));
            }
            if (before != null) {
                WorldGroupDefinition source = groups.get(before);
                // The primary of its current group may leave only if that group is not reserved
                // and the world is its sole member. For example, world 3 as primary of a group
                // holding [3, 5] is refused until another primary is set.
                if (source != null && Objects.equals(worldId, source.primary()) && (reserved(source.id()) || source.worlds().size() > 1)) {
                    return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.a0f99e073b", before));
                }
            }
            WorldGroupsConfiguration candidate = current.configuration().worldGroups().mutableCopy();
            // Strips the world from every group holding it; a group left empty loses its primary,
            // and any other group keeps its primary, which the check above guarantees is not this
            // world.
            for (WorldGroupDefinition group : groups.values()) {
                if (!group.worlds().contains(worldId)) continue;
                List<Integer> members = new ArrayList<>(group.worlds());
                members.remove(Integer.valueOf(worldId));
                candidate.putGroup(new WorldGroupDefinition(group.id(), group.displayName(),
                        members.isEmpty() ? null : group.primary(), members));
            }
            List<Integer> targetMembers = new ArrayList<>(target.worlds());
            targetMembers.add(worldId);
            // The world is appended to the target, and becomes its primary when the target had
            // none: assigning world 7 to an empty group with no primary gives worlds [7] and
            // primary 7.
            var primary = target.primary() == null ? worldId : target.primary();
            candidate.putGroup(new WorldGroupDefinition(target.id(), target.displayName(), primary, targetMembers));
            // An external world's load policy is left as the provider set it.
            if (!external) candidate.setLoadPolicyMode(worldId, finalPolicy);
            GroupingRepositorySnapshot updated = repository.commit(candidate);
            // The old policy is read from the pre-commit world definition, so the audit line shows
            // both the policy before and finalPolicy.
            audit(actor, "assign", Messages.english("messages.world_grouping_service.245ab6ecdd", worldId, world.displayName(), value(before), groupKey, primary, world.loadPolicy().mode(), finalPolicy, updated.state()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.d8ecfdfbcc", world.displayName(), worldId, value(before), groupKey, primary, finalPolicy, external ? Messages.english("messages.world_grouping_service.27fb9ec31f") : "", updated.state()), updated.state());
        } catch (ConfigException exception) {
            return failed(current, exception);
        }
    }

    @Override
    public synchronized GroupMutationResult unassign(int worldId, String actor) {
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        try {
            Map<Integer, WorldDefinition> worlds = current.configuration().worldGroups().worlds();
            Map<String, WorldGroupDefinition> groups = current.configuration().worldGroups().groups();
            WorldDefinition world = worlds.get(worldId);
            if (world == null) return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.a80676a09d", worldId));
            boolean external = "external".equals(world.management());
            Membership membership = membership(groups, worldId);
            if (membership.conflict()) return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.2776fc4204", membership.keys()));
            String before = membership.single();
            if ("non".equals(before)) return rejected(current, GroupMutationCode.REJECTED, Messages.english("messages.world_grouping_service.3bd13ff943"));
            if (before != null) {
                WorldGroupDefinition source = groups.get(before);
                if (source != null && Objects.equals(worldId, source.primary()) && (reserved(source.id()) || source.worlds().size() > 1)) {
                    return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.0783cc2efd", before));
                }
            }
            WorldGroupsConfiguration candidate = current.configuration().worldGroups().mutableCopy();
            for (WorldGroupDefinition group : groups.values()) {
                if (!group.worlds().contains(worldId)) continue;
                List<Integer> members = new ArrayList<>(group.worlds());
                members.remove(Integer.valueOf(worldId));
                candidate.putGroup(new WorldGroupDefinition(group.id(), group.displayName(), members.isEmpty() ? null : group.primary(), members));
            }
            WorldGroupDefinition quarantine = groups.get("non");
            // The quarantine group's existence is checked after the copy is edited but before
            // commit, so a missing group leaves the configuration uncommitted.
            if (quarantine == null) return rejected(current, GroupMutationCode.INVALID, Messages.english("messages.world_grouping_service.e7b14b385d"));
            List<Integer> quarantined = new ArrayList<>(quarantine.worlds());
            // Guards against listing the world twice in the quarantine group.
            if (!quarantined.contains(worldId)) quarantined.add(worldId);
            // The quarantine group is always written with no primary.
            candidate.putGroup(new WorldGroupDefinition(quarantine.id(), quarantine.displayName(), null, quarantined));
            if (!external) candidate.setLoadPolicyMode(worldId, "never");
            GroupingRepositorySnapshot updated = repository.commit(candidate, worldId);
            audit(actor, "unassign", Messages.english("messages.world_grouping_service.bdf3a9f6dc", worldId, world.displayName(), value(before), external ? world.loadPolicy().mode() + "(provider_owned)" : "never", updated.state()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.59da0f6ed9", world.displayName(), worldId, value(before), external ? Messages.english("messages.world_grouping_service.f1989fab65") : "policy=never", updated.state()), updated.state());
        } catch (ConfigException exception) {
            return failed(current, exception);
        }
    }

    @Override
    public synchronized GroupMutationResult setPrimary(String groupKey, int worldId, String actor) {
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        if (Objects.equals("non", groupKey)) return rejected(current, GroupMutationCode.RESERVED, Messages.english("messages.world_grouping_service.9ce0692f6c"));
        try {
            Map<String, WorldGroupDefinition> groups = current.configuration().worldGroups().groups();
            WorldGroupDefinition group = groups.get(groupKey);
            WorldDefinition world = current.configuration().worldGroups().worlds().get(worldId);
            if (group == null) return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.ee11fd3fae", groupKey));
            if (world == null) return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.a80676a09d", worldId));
            if (!group.worlds().contains(worldId)) return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.b5fa416f97", groupKey));
            if ("external".equals(world.management()) && Objects.equals("primary_world", groupKey)) {
                return rejected(current, GroupMutationCode.EXTERNAL, Messages.english("messages.world_grouping_service.124eb38e92"));
            }
            var before = group.primary();
            WorldGroupsConfiguration candidate = current.configuration().worldGroups().mutableCopy();
            candidate.putGroup(new WorldGroupDefinition(group.id(), group.displayName(), worldId, group.worlds()));
            GroupingRepositorySnapshot updated = repository.commit(candidate);
            audit(actor, "set-primary", Messages.english("messages.world_grouping_service.9bbf145828", groupKey, value(before), worldId, world.displayName(), updated.state()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.e826eac0e6", groupKey, value(before), worldId, world.displayName(), updated.state()), updated.state());
        } catch (ConfigException exception) {
            return failed(current, exception);
        }
    }

    @Override
    public synchronized GroupMutationResult delete(String groupKey, String actor) {
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        if (reserved(groupKey)) return rejected(current, GroupMutationCode.RESERVED, Messages.english("messages.world_grouping_service.966ad3c021", groupKey));
        try {
            WorldGroupDefinition group = current.configuration().worldGroups().groups().get(groupKey);
            if (group == null) return rejected(current, GroupMutationCode.NOT_FOUND, Messages.english("messages.world_grouping_service.ee11fd3fae", groupKey));
            if (!group.worlds().isEmpty()) return rejected(current, GroupMutationCode.CONFLICT, Messages.english("messages.world_grouping_service.b2a96b16c7", groupKey));
            WorldGroupsConfiguration candidate = current.configuration().worldGroups().mutableCopy();
            candidate.removeGroup(groupKey);
            GroupingRepositorySnapshot updated = repository.commit(candidate);
            audit(actor, "delete", Messages.english("messages.world_grouping_service.70ca9e2c6f", groupKey, group.displayName(), updated.state()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.4ace07d628", groupKey, updated.state()), updated.state());
        } catch (ConfigException exception) {
            return failed(current, exception);
        }
    }

    @Override
    public synchronized GroupMutationResult reload(String actor) {
        GroupingRepositorySnapshot current = currentOrNull();
        if (current == null) return unavailable();
        try {
            GroupingRepositorySnapshot updated = repository.reload();
            audit(actor, "reload", Messages.english("messages.world_grouping_service.f2aa0236f6", updated.state(), updated.validation().errorCount(), updated.validation().warningCount()));
            return GroupMutationResult.success(Messages.english("messages.world_grouping_service.3813bee4d3", updated.state(), updated.validation().errorCount(), updated.validation().warningCount()), updated.state());
        } catch (ConfigException exception) {
            return GroupMutationResult.rejected(failureCode(exception), Messages.english("messages.world_grouping_service.b98d05c2b7", exception.getMessage()), current.state());
        }
    }

    /**
     * Collapses a ConfigException into null; every mutation turns null into unavailable().
     */
    private GroupingRepositorySnapshot currentOrNull() {
        try {
            return repository.current();
        } catch (ConfigException exception) {
            return null;
        }
    }

    /**
     * Group ids are sorted so conflict messages list the same keys in the same order on every
     * call.
     */
    private static Membership membership(Map<String, WorldGroupDefinition> groups, int worldId) {
        List<String> keys = groups.values().stream().filter(group -> group.worlds().contains(worldId)).map(WorldGroupDefinition::id).sorted().toList();
        return new Membership(keys);
    }

    private static List<WorldGroupView> views(Map<String, WorldGroupDefinition> groups) {
        // The reserved flag marks "non" and primary_world; the last flag is true only for a
        // non-reserved group with no worlds, which is exactly the set of groups delete accepts.
        return groups.values().stream().sorted(java.util.Comparator.comparing(WorldGroupDefinition::id))
                .map(group -> new WorldGroupView(group.id(), group.displayName(), group.primary(), group.worlds(), reserved(group.id()), !reserved(group.id()) && group.worlds().isEmpty()))
                .toList();
    }

    /**
     * Both keys are barred from deletion; "non" is also barred as an assign target and from having
     * a primary.
     */
    private static boolean reserved(String key) {
        return "non".equals(key) || "primary_world".equals(key);
    }

    /**
     * Substitutes a localized placeholder for a missing previous group or primary, so messages
     * never show "null".
     */
    private static String value(Object value) {
        return value == null ? Messages.english("messages.world_grouping_service.946d517eef") : value.toString();
    }

    private void audit(String actor, String operation, String details) {
        // A null actor is logged as "unknown", and CR and LF are replaced with spaces so a display
        // name containing line breaks cannot split one audit entry across lines.
        audit.accept(Messages.english("messages.world_grouping_service.560538fd25", actor == null ? "unknown" : actor, operation, details).replace('\n', ' ').replace('\r', ' '));
    }

    private static GroupMutationResult rejected(GroupingRepositorySnapshot current, GroupMutationCode code, String message) {
        // Nothing is committed on this path; the message is wrapped with the snapshot's state, and
        // that same state is returned.
        return GroupMutationResult.rejected(code, Messages.english("messages.world_grouping_service.366d5d3cf2", message, current.state()), current.state());
    }

    private static GroupMutationResult failed(GroupingRepositorySnapshot current, ConfigException exception) {
        // Used when reading or committing throws; the result keeps the state of the snapshot taken
        // before the attempt.
        return GroupMutationResult.rejected(failureCode(exception), Messages.english("messages.world_grouping_service.b6f187891a", exception.getMessage()), current.state());
    }

    // Maps the marker prefix in the exception message to a result code.
    private static GroupMutationCode failureCode(ConfigException exception) {
        // The markers are found anywhere in the message, CONFLICT takes precedence when both
        // appear, and a null message or one with neither marker gives FAILED.
        String message = exception.getMessage();
        if (message != null && message.contains("CONFLICT:")) return GroupMutationCode.CONFLICT;
        if (message != null && message.contains("INVALID:")) return GroupMutationCode.INVALID;
        return GroupMutationCode.FAILED;
    }

    private static GroupMutationResult unavailable() {
        // With no snapshot to consult, the result reports INVALID as the state.
        return GroupMutationResult.rejected(GroupMutationCode.FAILED, Messages.english("messages.world_grouping_service.cea482bf04"), GroupingState.INVALID);
    }

    /**
     * Holds the sorted ids of every group that lists a world. conflict() is true for two or more
     * ids; single() returns the only id, or null both for none and for a conflict, which is why
     * callers test conflict() first.
     */
    private record Membership(List<String> keys) {
        private boolean conflict() {
            return keys.size() > 1;
        }

        private String single() {
            return keys.size() == 1 ? keys.getFirst() : null;
        }
    }
}
