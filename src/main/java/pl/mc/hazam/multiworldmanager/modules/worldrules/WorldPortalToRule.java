package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.Collection;
import java.util.Objects;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;

/**
 * Per-world restriction on which destination worlds may be reached from a world. A missing value counts as {@code all}.
 */
public final class WorldPortalToRule {
    public static final String KEY = "portal-to";

    private WorldPortalToRule() {
    }

    /**
     * This shares the portal-from parser, so "default" is stored as "all". Only the unknown-world
     * message differs.
     */
    public static Object parse(String raw, Collection<WorldDefinition> definitions) {
        return WorldPortalFromRule.parse(raw, definitions, "worldrules.portal_to_unknown");
    }

    /**
     * Whether {@code rule} lists the world of {@code destinationDimension}.
     */
    public static boolean listsDestination(Object rule, WorldCatalog catalog, String destinationDimension) {
        return WorldPortalFromRule.listsWorld(rule, catalog, destinationDimension);
    }

    /** Checks the source world's portal-to rule; bypassing transitions and same-world moves are always allowed. */
    public static boolean allows(WorldCatalog catalog, String sourceDimension, String destinationDimension,
                                 String transition, boolean steeringBypass) {
        if (WorldPortalFromRule.bypasses(transition, steeringBypass)) {
            return true;
        }
        if (Objects.equals(sourceDimension, destinationDimension)) {
            return true;
        }
        // The rule comes from the source world's flags. A missing catalog, null source or unknown
        // source world allows the move.
        WorldCatalogEntry source = catalog == null || sourceDimension == null
                ? null : catalog.findDimension(sourceDimension).orElse(null);
        // A list rule still denies a destination that the catalog cannot resolve.
        return source == null || listsDestination(source.flags().get(KEY), catalog, destinationDimension);
    }
}
