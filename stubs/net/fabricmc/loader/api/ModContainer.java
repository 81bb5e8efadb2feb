// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer; not Fabric's code.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
