/*
 * Describes one group: key, display name, optional primary world, member world IDs, and reserved
 * and action-required flags.
 */
package pl.mc.hazam.multiworldmanager.api.grouping;

import java.util.List;

/** Immutable view of one configured world group. */
public record WorldGroupView(
        String key,
        String displayName,
        Integer primaryWorldId,
        List<Integer> worldIds,
        boolean reserved,
        boolean actionRequired
) {
    /**
     * Copies the ID list so later edits to the caller's list don't show here; null elements are
     * rejected.
     */
    public WorldGroupView {
        worldIds = List.copyOf(worldIds);
    }
}
