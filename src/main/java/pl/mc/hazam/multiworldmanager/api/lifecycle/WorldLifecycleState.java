/*
 * Lists the lifecycle states a world can report.
 */
package pl.mc.hazam.multiworldmanager.api.lifecycle;

public enum WorldLifecycleState { UNLOADED, LOADING, LOADED, UNLOADING, FAILED }
