/*
 * Defines the repeating plot grid that PlotGrid reads: plot size, origin, curb block, one
 * PlotPathLine per block of road width, and two lighting switches. The canonical constructor
 * checks ranges, unique line ids and block ids. The legacy constructor builds equal path lines
 * with a lamp only on the middle one and turns on both lighting flags. Derived values such as
 * pathWidth and period come from the list of lines, and document writes the settings out as a map.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Immutable public plot-grid layout. */
public record PlotLayoutSettings(int plotSize, int originX, int originZ, String curbBlock,
                                 List<PlotPathLine> pathLines, boolean lightingEnabled,
                                 boolean legacyIntersectionLights) {
    public static final String GENERATOR_ID = "multiworld_hazam_manager:plots";
    public static final int MAX_PLOT_SIZE = 1024;
    public static final int MAX_PATH_WIDTH = 31;
    public static final int MAX_LIGHT_SPACING = 1024;

    public PlotLayoutSettings {
        if (plotSize < 1 || plotSize > MAX_PLOT_SIZE) throw new IllegalArgumentException(Messages.english("messages.plot_layout_settings.e9edbd5a11"));
        // The copy cannot be modified, and its size fixes the road width, which must be from 1 to
        // MAX_PATH_WIDTH.
        pathLines = List.copyOf(pathLines);
        if (pathLines.isEmpty() || pathLines.size() > MAX_PATH_WIDTH)
            throw new IllegalArgumentException(Messages.english("plots.path.lines_range", MAX_PATH_WIDTH));
        if (pathLines.stream().map(PlotPathLine::id).distinct().count() != pathLines.size())
            throw new IllegalArgumentException(Messages.english("plots.path.duplicate_id"));
        // The values are widened to long so that Math.abs of Integer.MIN_VALUE cannot wrap to a
        // negative number and slip past the bound.
        if (Math.abs((long) originX) > 29_999_984L || Math.abs((long) originZ) > 29_999_984L)
            throw new IllegalArgumentException(Messages.english("messages.plot_layout_settings.963fb2c6d7"));
        vanilla(curbBlock, "curb_block");
    }
    /** Legacy form: equal path lines with a lamp on the middle line and intersection lights. */
    public PlotLayoutSettings(int plotSize, int pathWidth, int originX, int originZ, String pathBlock,
                              String curbBlock, String lightBlock, int lightSpacing) {
        this(plotSize, originX, originZ, curbBlock,
                legacyLines(pathWidth, pathBlock, lightBlock, lightSpacing), true, true);
    }
    private static List<PlotPathLine> legacyLines(int width, String block, String light, int spacing) {
        if (width < 1 || width > MAX_PATH_WIDTH) throw new IllegalArgumentException(Messages.english("plots.path.lines_range", MAX_PATH_WIDTH));
        ArrayList<PlotPathLine> result = new ArrayList<>();
        // Width 3 gives line_1 to line_3 with the lamp only on line_2 (index 3/2 = 1); width 4
        // lights line_3.
        for (int i = 0; i < width; i++) result.add(new PlotPathLine("line_" + (i + 1), block,
                new PlotLighting(i == width / 2, "block", light, spacing)));
        return result;
    }
    public int pathWidth() { return pathLines.size(); }
    /**
     * Counts the plot, a curb, the road lines and a second curb; for example, plotSize 3 with 3
     * lines gives 8.
     */
    public int period() { return plotSize + pathWidth() + 2; }
    public Map<String, Object> document() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("plot_size", plotSize);
        result.put("origin_x", originX);
        result.put("origin_z", originZ);
        result.put("curb_block", curbBlock);
        result.put("path_lines", pathLines.stream().map(PlotPathLine::document).toList());
        result.put("lighting_enabled", lightingEnabled);
        // The legacy key is written only when true, so documents of ordinary layouts do not carry
        // it.
        if (legacyIntersectionLights) result.put("legacy_intersection_lights", true);
        return Map.copyOf(result);
    }
    public String pathBlock() { return pathLines.getFirst().block(); }
    /**
     * Reads the middle line at index pathWidth()/2, the same line PlotGrid uses for legacy
     * intersection lamps.
     */
    public String lightBlock() { return pathLines.get(pathWidth() / 2).lighting().block(); }
    public int lightSpacing() { return pathLines.get(pathWidth() / 2).lighting().spacing(); }
    static void vanilla(String value, String key) {
        if (value == null || !value.matches("minecraft:[a-z0-9_./-]+")) throw new IllegalArgumentException(Messages.english("messages.plot_layout_settings.601d43a6b6", key));
    }
}
