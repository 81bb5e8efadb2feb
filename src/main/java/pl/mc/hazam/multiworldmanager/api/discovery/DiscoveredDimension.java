package pl.mc.hazam.multiworldmanager.api.discovery;

import java.nio.file.Path;

/** Dimension directory found on disk, given both relative and absolute. */
public record DiscoveredDimension(String id, String relativeDirectory, Path absoluteDirectory) {}
