/*
 * Tells whether weather is allowed in a dimension. Only a Boolean.FALSE "allow-weather" flag on
 * the world found for that dimension forbids it; a null catalog or an unknown dimension allows it.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

public final class WorldWeatherRule {
    private WorldWeatherRule() {
    }

    public static boolean allowed(WorldCatalog catalog, String dimensionKey) {
        WorldCatalogEntry world = catalog == null ? null
                : catalog.findDimension(dimensionKey).orElse(null);
        return world == null || !Boolean.FALSE.equals(world.flags().get("allow-weather"));
    }
}
