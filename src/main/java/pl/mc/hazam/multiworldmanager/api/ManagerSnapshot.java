/*
 * Record bundling one view of manager state: status, active save directory, world catalog,
 * discovered dimensions, validation result, safe location and a message.
 */
package pl.mc.hazam.multiworldmanager.api;

import java.nio.file.Path;
import java.util.List;

import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;

/**
 * Obraz stanu MultiWorld Manager; lista odkrytych wymiarów jest kopiowana jako niemutowalna.
 */
public record ManagerSnapshot(ManagerStatus status, Path activeSaveDirectory, WorldCatalog catalog,
    List<DiscoveredDimension> discovered, ValidationResult validation, SafeLocation safeLocation, String message) {
  public ManagerSnapshot {
    // List.copyOf detaches the snapshot from the caller's list, so later changes to that list do
    // not show here; a null list or null element throws NullPointerException.
    discovered = List.copyOf(discovered);
  }
}
