// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.Person; not Fabric's code.
package net.fabricmc.loader.api.metadata;

/** An author named in a {@code fabric.mod.json}. */
@FunctionalInterface
public interface Person {
    String getName();
}
