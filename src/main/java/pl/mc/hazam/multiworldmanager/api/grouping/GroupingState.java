package pl.mc.hazam.multiworldmanager.api.grouping;

/** High-level state of grouping data. */
public enum GroupingState {
    /**
     * Reported by GroupingApi.state and inside every GroupMutationResult.
     */
    READY,
    ACTION_REQUIRED,
    INVALID
}
