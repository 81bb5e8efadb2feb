package pl.mc.hazam.multiworldmanager.api.worldrules;

/**
 * Immutable state of one world setting on one world.
 *
 * @param storedValue explicit override
 * @param effectiveValue boolean projection of the effective value
 * @param resolvedValue typed effective value
 * @param source short diagnostic source description
 * @param available whether the value is currently available
 */
public record WorldFlagValue(
        String id,
        String provider,
        Object storedValue,
        Boolean effectiveValue,
        String source,
        boolean available,
        Object resolvedValue) {
    /**
     * Boolean-only callers get resolvedValue equal to the boolean projection.
     */
    public WorldFlagValue(String id, String provider, Object storedValue, Boolean effectiveValue,
            String source, boolean available) {
        this(id, provider, storedValue, effectiveValue, source, available, effectiveValue);
    }

    /**
     * Both Object-typed values go through WorldFlagSnapshot.freeze; effectiveValue is a Boolean
     * and is stored as given.
     */
    public WorldFlagValue {
        storedValue = WorldFlagSnapshot.freeze(storedValue);
        resolvedValue = WorldFlagSnapshot.freeze(resolvedValue);
    }
}
