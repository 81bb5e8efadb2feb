// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer; not Fabric's code.
package net.fabricmc.api;

/** A mod's {@code main} entrypoint: run once when the mods are loaded. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
