/*
 * Bundles the outcome of a grouping change: a success flag, a category code, a message and the
 * grouping state seen with it.
 */
package pl.mc.hazam.multiworldmanager.api.grouping;

/** Result of a requested grouping operation. */
public record GroupMutationResult(
        boolean successful,
        GroupMutationCode code,
        String message,
        GroupingState state
) {
    public static GroupMutationResult success(String message, GroupingState state) {
        return new GroupMutationResult(true, GroupMutationCode.SUCCESS, message, state);
    }

    /**
     * Always sets successful to false, even if SUCCESS is passed as the code.
     */
    public static GroupMutationResult rejected(GroupMutationCode code, String message, GroupingState state) {
        return new GroupMutationResult(false, code, message, state);
    }
}
