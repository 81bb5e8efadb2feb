package pl.mc.hazam.multiworldmanager.configuration;

/** A discovered dimension that reconcile added to the configuration, with its new id. */
public record ReconciledWorld(int id, String dimensionKey, String management) {
}
