package pl.mc.hazam.multiworldmanager.configuration;

import java.util.Set;

/** The next world id to hand out and the ids that may never be reused. */
public record IdAllocatorConfiguration(int nextId, Set<Integer> retiredIds) {
    public IdAllocatorConfiguration {
        retiredIds = Set.copyOf(retiredIds);
    }
}
