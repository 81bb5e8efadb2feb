package pl.mc.hazam.multiworldmanager.modules.worldrules;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

/** Enabled for known worlds unless their flag is explicitly false; unknown worlds are never affected. */
public final class NamedMobPeacefulRule {
  private NamedMobPeacefulRule() {
  }

  public static boolean enabled(WorldCatalog catalog, String dimension) {
    WorldCatalogEntry world = catalog == null ? null : catalog.findDimension(dimension).orElse(null);
    // Only a Boolean false disables the rule. A missing flag, or a value such as the string
    // "false", leaves it enabled.
    return world != null && !Boolean.FALSE.equals(world.flags().get("skipping-nametag-mobs"));
  }
}
