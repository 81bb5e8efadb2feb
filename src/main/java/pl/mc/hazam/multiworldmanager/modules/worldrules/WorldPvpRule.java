/*
 * Returns whether PVP is on in a world: a Boolean pvp flag on the dimension's catalog entry wins,
 * while a null catalog, an unknown dimension or any other value falls back to vanillaSetting.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

public final class WorldPvpRule {
    private WorldPvpRule() {
    }

    public static boolean allowed(WorldCatalog catalog, String dimensionKey, boolean vanillaSetting) {
        if (catalog == null) { return vanillaSetting; }
        WorldCatalogEntry world = catalog.findDimension(dimensionKey).orElse(null);
        Object configured = world == null ? null : world.flags().get("pvp");
        return configured instanceof Boolean allowed ? allowed : vanillaSetting;
    }
}
