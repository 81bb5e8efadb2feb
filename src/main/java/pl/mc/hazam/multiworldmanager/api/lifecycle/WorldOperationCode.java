/*
 * Outcome categories for world operations; only SUCCESS counts as successful.
 */
package pl.mc.hazam.multiworldmanager.api.lifecycle;

public enum WorldOperationCode {
    SUCCESS, ACTION_REQUIRED, NOT_FOUND, ACCESS_DENIED, QUARANTINED, UNSUPPORTED, UNAVAILABLE,
    BUSY, TIMED_OUT, FAILED, INVALID, CONFLICT
}
