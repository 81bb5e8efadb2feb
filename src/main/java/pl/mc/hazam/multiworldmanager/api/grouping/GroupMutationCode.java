package pl.mc.hazam.multiworldmanager.api.grouping;

/** Stable category of a grouping mutation outcome. */
public enum GroupMutationCode {
    /**
     * SUCCESS is the only code the success factory produces.
     */
    SUCCESS,
    REJECTED,
    INVALID,
    CONFLICT,
    NOT_FOUND,
    RESERVED,
    EXTERNAL,
    FAILED
}
