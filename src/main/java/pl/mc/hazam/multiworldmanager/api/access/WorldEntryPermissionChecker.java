/*
 * Decides from a WorldEntryContext whether entry is allowed, and can be written as a lambda.
 */
package pl.mc.hazam.multiworldmanager.api.access;

@FunctionalInterface
public interface WorldEntryPermissionChecker {
	boolean mayEnter(WorldEntryContext context);
}
