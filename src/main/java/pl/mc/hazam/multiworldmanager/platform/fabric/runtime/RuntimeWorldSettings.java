/*
 * Small helpers for the world-level options of a WorldCreationRequest. They copy the
 * structure-generation flag into the options JSON, check the border limit and the spawn height
 * against the dimension, and apply border settings to a live WorldBorder.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import com.google.gson.JsonObject;

import net.minecraft.world.level.border.WorldBorder;

import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

final class RuntimeWorldSettings {
    private RuntimeWorldSettings() {
    }

    /**
     * The key is written only when the request sets a value, so any existing generate_structures
     * option is kept otherwise.
     */
    static void applyCreationOptions(WorldCreationRequest request, JsonObject options) {
        if (request.generateStructures() != null) {
            options.addProperty("generate_structures", request.generateStructures());
        }
    }

    static void validateCreation(
            WorldCreationRequest request,
            int minY, int height, int absoluteMaxSize
    ) {
        if (request.worldBorder() != null) {
            request.worldBorder().validateLimit(absoluteMaxSize);
        }
        WorldSpawnLocation spawn = request.defaultSpawnLocation();
        // The feet must be at or above minY, and the head (y + 1.8) at or below minY + height. For
        // example, minY -64 and height 384 allow y from -64 up to 318.2.
        if (spawn != null && (spawn.y() < minY
                || spawn.y() + 1.8D > (double) minY + height)) {
            throw new IllegalArgumentException(Messages.english("messages.runtime_world_settings.80e2324059", minY, (long) minY + height));
        }
    }

    static void apply(WorldBorder target, WorldBorderSettings settings, int absoluteMaxSize) {
        // Null settings leave the border untouched; validation runs before any setter changes the
        // target.
        if (settings == null) return;
        settings.validateLimit(absoluteMaxSize);
        target.setCenter(settings.centerX(), settings.centerZ());
        target.setSize(settings.size());
    }
}
