/*
 * Decides whether bed or respawn-anchor respawning is allowed in a world by reading that flag on
 * the catalog entry for the dimension.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

public final class WorldRespawnRule {
    private WorldRespawnRule() {
    }

    public static boolean bedAllowed(WorldCatalog catalog, String dimensionKey) {
        return allowed(catalog, dimensionKey, "bed-respawn");
    }

    public static boolean anchorAllowed(WorldCatalog catalog, String dimensionKey) {
        return allowed(catalog, dimensionKey, "anchor-respawn");
    }

    private static boolean allowed(WorldCatalog catalog, String dimensionKey, String key) {
        WorldCatalogEntry world = catalog == null ? null : catalog.findDimension(dimensionKey).orElse(null);
        // Only an explicit false blocks; true, default, a missing flag, an unknown dimension or a
        // null catalog all allow.
        return world == null || !Boolean.FALSE.equals(world.flags().get(key));
    }
}
