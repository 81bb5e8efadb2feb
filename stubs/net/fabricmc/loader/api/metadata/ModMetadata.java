// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata; not Fabric's code.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

/** What a mod's {@code fabric.mod.json} says about it. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    Collection<Person> getAuthors();
}
