/*
 * Classifies each world column (x, z) of the plot generator as plot floor, curb, road path or lamp
 * using only PlotLayoutSettings, so repeated calls give the same answer. The layout repeats every
 * period() blocks from the origin on both axes. cell reduces each axis to an offset inside that
 * period, then picks the road line and tests lamp spacing on it. surface keeps only the kind.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.layout;

import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLayoutSettings;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotLighting;
import pl.mc.hazam.multiworldmanager.modules.generator.model.PlotPathLine;

/** Deterministic public plot-grid geometry. */
public final class PlotGrid {
    public enum Surface { PLOT, PATH, CURB, LIGHT }
    private final PlotLayoutSettings settings;
    public PlotGrid(PlotLayoutSettings settings) { this.settings = settings; }
    public Surface surface(int x, int z) { return cell(x, z).surface(); }
    public record Cell(Surface surface, int lineIndex) {}

    public Cell cell(int x, int z) {
        long dx = x - (long) settings.originX(), dz = z - (long) settings.originZ();
        int px = Math.floorMod(dx, settings.period()), pz = Math.floorMod(dz, settings.period());
        boolean roadX = road(px), roadZ = road(pz);
        // Example with plotSize 3, pathWidth 3 and period 8: offsets 0–2 are floor, 3 and 7 are
        // curb, and 4–6 are road, so the line index below is the offset minus 4.
        if (!roadX && !roadZ) return new Cell(px < settings.plotSize() && pz < settings.plotSize() ? Surface.PLOT : Surface.CURB, -1);
        int middle = settings.plotSize() + 1 + settings.pathWidth() / 2;
        PlotLighting oldLamp = settings.pathLines().get(settings.pathWidth() / 2).lighting();
        if (settings.legacyIntersectionLights() && settings.lightingEnabled() && oldLamp.enabled()
                && (px == middle && pz == middle || px == middle && Math.floorMod(dz, oldLamp.spacing()) == 0 || pz == middle && Math.floorMod(dx, oldLamp.spacing()) == 0))
            return new Cell(Surface.LIGHT, settings.pathWidth() / 2);
        int line = (roadX ? px : pz) - settings.plotSize() - 1;
        PlotLighting lamp = settings.pathLines().get(line).lighting();
        boolean oldCrossing = settings.legacyIntersectionLights() && roadX && roadZ && px == pz && line == settings.pathWidth() / 2;
        // Lamps sit where the distance from the origin along the road is a multiple of the line's
        // spacing, for example spacing 8 at dz 16 or dz -8.
        if (settings.lightingEnabled() && lamp.enabled() && (oldCrossing || Math.floorMod(roadX ? dz : dx, lamp.spacing()) == 0)) return new Cell(Surface.LIGHT, line);
        return new Cell(Surface.PATH, line);
    }

    private boolean road(int offset) { return offset > settings.plotSize() && offset <= settings.plotSize() + settings.pathWidth(); }
}
