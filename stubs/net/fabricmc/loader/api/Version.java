// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version; not Fabric's code.
package net.fabricmc.loader.api;

/** A mod's version as written in its {@code fabric.mod.json}. */
@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
