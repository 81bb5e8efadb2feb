/*
 * Records one setting change on a world: the flag, its value before and after, and the actor.
 */
package pl.mc.hazam.multiworldmanager.api.worldrules;

public record WorldFlagChange(
        int worldId,
        String dimensionKey,
        String flagId,
        WorldFlagValue before,
        WorldFlagValue after,
        String actor) {
}
