/*
 * Carries the resolved dimension type, generator, settings key, seed and worldgen facts for a
 * world about to be created, with the facts held as an immutable copy.
 */
package pl.mc.hazam.multiworldmanager.api.creation;

import java.util.Map;

public record PreparedWorldCreation(String dimensionType, String generator, String settingsKey, long seed,
        Map<String, Object> worldgenFacts) {
    public PreparedWorldCreation {
        worldgenFacts = Map.copyOf(worldgenFacts);
    }
}
