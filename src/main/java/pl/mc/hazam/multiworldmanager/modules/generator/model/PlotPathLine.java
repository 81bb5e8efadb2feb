package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.Map;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** One line of a road; the number of lines is the total road width. */
public record PlotPathLine(String id, String block, PlotLighting lighting) {
    public PlotPathLine {
        // An id is 1 to 64 characters of lowercase letters, digits, '_' or '-', and it starts with
        // a letter or digit.
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,63}"))
            throw new IllegalArgumentException(Messages.english("plots.path.invalid_id"));
        PlotLayoutSettings.vanilla(block, "path_lines.block");
        // Null lighting is replaced with a disabled lamp, so lighting is never null.
        if (lighting == null) lighting = PlotLighting.disabled();
    }
    public Map<String, Object> document() {
        return Map.of("id", id, "block", block, "lighting", lighting.document());
    }
}
