/*
 * Declares grouping operations: read the groups and the overall data state, and change groups by
 * key or world ID. Each change takes an operator string and reports its outcome as a
 * GroupMutationResult.
 */
package pl.mc.hazam.multiworldmanager.api.grouping;

import java.util.List;

/**
 * Application API for world grouping.
 *
 * <p>Exposes immutable views and result objects.</p>
 */
public interface GroupingApi {
    List<WorldGroupView> groups();

    GroupingState state();

    GroupMutationResult create(String key, String displayName, String operator);

    GroupMutationResult rename(String key, String displayName, String operator);

    GroupMutationResult assign(int worldId, String key, String detail, String operator);

    GroupMutationResult unassign(int worldId, String operator);

    GroupMutationResult setPrimary(String key, int worldId, String operator);

    GroupMutationResult delete(String key, String operator);

    GroupMutationResult reload(String operator);
}
