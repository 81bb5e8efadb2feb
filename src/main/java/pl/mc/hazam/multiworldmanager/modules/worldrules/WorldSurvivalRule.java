/*
 * Answers whether hunger and peaceful healing are allowed in a dimension by reading the "hunger"
 * and "auto-heal" entries in that world's flags.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

public final class WorldSurvivalRule {
    private WorldSurvivalRule() {}

    public static boolean hungerAllowed(WorldCatalog catalog, String dimensionKey) {
        return allowed(catalog, dimensionKey, "hunger");
    }

    public static boolean peacefulHealingAllowed(WorldCatalog catalog, String dimensionKey) {
        return allowed(catalog, dimensionKey, "auto-heal");
    }

    private static boolean allowed(WorldCatalog catalog, String dimensionKey, String flag) {
        WorldCatalogEntry world = catalog == null ? null : catalog.findDimension(dimensionKey).orElse(null);
        // A null catalog, an unknown dimension, or any stored value other than Boolean.FALSE
        // allows the behaviour.
        return world == null || !Boolean.FALSE.equals(world.flags().get(flag));
    }
}
