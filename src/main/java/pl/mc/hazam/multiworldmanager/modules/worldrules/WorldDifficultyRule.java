package pl.mc.hazam.multiworldmanager.modules.worldrules;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

/** Applies only a valid stored world override; otherwise the given server difficulty is used. */
public final class WorldDifficultyRule {
  private WorldDifficultyRule() { }

  public static String resolve(WorldCatalog catalog, String dimensionKey, String serverDifficulty) {
    WorldCatalogEntry world = catalog == null ? null : catalog.findDimension(dimensionKey).orElse(null);
    Object stored = world == null ? null : world.flags().get("difficulty");
    // A stored value counts only if it is a String listed in WorldFlagValues.DIFFICULTIES. A null
    // catalog, an unknown dimension or any other value falls back to the server difficulty.
    return stored instanceof String choice && WorldFlagValues.DIFFICULTIES.contains(choice) ? choice : serverDifficulty;
  }
}
