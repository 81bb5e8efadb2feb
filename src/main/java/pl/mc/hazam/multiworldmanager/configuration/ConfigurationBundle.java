package pl.mc.hazam.multiworldmanager.configuration;

/** The main configuration and the world groups document, read together. */
public record ConfigurationBundle(MainConfiguration main, WorldGroupsConfiguration worldGroups) {
}
