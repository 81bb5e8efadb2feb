/*
 * Carries a world id, position, yaw, pitch and a search radius as one immutable value.
 */
package pl.mc.hazam.multiworldmanager.api.access;

public record SafeLocation(int worldId, double x, double y, double z, float yaw, float pitch, int searchRadius) {
}
