/*
 * Reports a resolve outcome as a status plus either the single found group, which is also the only
 * candidate, or the candidates for an ambiguous match; not-found carries neither.
 */
package pl.mc.hazam.multiworldmanager.api.grouping;

import java.util.List;

public record GroupResolution(GroupResolution.Status status, WorldGroupView group, List<WorldGroupView> candidates) {
    public enum Status {
        FOUND, NOT_FOUND, AMBIGUOUS
    }

    /**
     * Copies candidates, so a null list is rejected.
     */
    public GroupResolution { candidates = List.copyOf(candidates); }

    public static GroupResolution found(WorldGroupView group) {
        return new GroupResolution(Status.FOUND, group, List.of(group));
    }

    public static GroupResolution notFound() {
        return new GroupResolution(Status.NOT_FOUND, null, List.of());
    }

    public static GroupResolution ambiguous(List<WorldGroupView> candidates) {
        return new GroupResolution(Status.AMBIGUOUS, null, candidates);
    }
}
