/*
 * Pairs the runtime's prepared generation with the world's previous worldgen facts, and snapshots
 * those facts on construction.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.application;

import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagSnapshot;

public record TemplateApplicationPreparation(
        PreparedWorldCreation generation,
        Map<String, Object> previousFacts) {
    public TemplateApplicationPreparation {
        previousFacts = WorldFlagSnapshot.copyOf(previousFacts);
    }
}
