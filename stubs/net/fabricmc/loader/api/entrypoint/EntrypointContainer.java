// Stand-in for Fabric Loader's net.fabricmc.loader.api.entrypoint.EntrypointContainer; not Fabric's code.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

/** One entrypoint a mod declares, with the mod that declares it. */
public interface EntrypointContainer<T> {
    /**
     * Creates the entrypoint with its no-argument constructor on the first call and returns that
     * instance from then on; a class that cannot be created throws {@link IllegalStateException}.
     */
    T getEntrypoint();

    ModContainer getProvider();
}
