/*
 * Holds one road line's lamp settings and checks them on construction: only the "block" type is
 * allowed, the block must be a minecraft id, and spacing must lie from 1 to MAX_LIGHT_SPACING.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.Map;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Deterministic immutable lighting settings belonging to one road line. */
public record PlotLighting(boolean enabled, String type, String block, int spacing) {
    public PlotLighting {
        if (!"block".equals(type)) throw new IllegalArgumentException(Messages.english("plots.lighting.unsupported", type));
        PlotLayoutSettings.vanilla(block, "path_lines.lighting.block");
        if (spacing < 1 || spacing > PlotLayoutSettings.MAX_LIGHT_SPACING)
            throw new IllegalArgumentException(Messages.english("messages.plot_layout_settings.e0497bab7e"));
    }
    /**
     * This value passes every check even though the lamp is off, so it can serve as a default.
     */
    public static PlotLighting disabled() { return new PlotLighting(false, "block", "minecraft:glowstone", 8); }
    public Map<String, Object> document() {
        return Map.of("enabled", enabled, "type", type, "block", block, "spacing", spacing);
    }
}
