// Stand-in for Minecraft's net.minecraft.core.LayeredRegistryAccess (registries in layers); not the game's code.
package net.minecraft.core;

/** Keeps one composite view; the layers themselves are not modelled. */
public class LayeredRegistryAccess<T> {
    private final RegistryAccess.Frozen composite;

    public LayeredRegistryAccess(RegistryAccess.Frozen composite) {
        this.composite = composite;
    }

    public RegistryAccess.Frozen compositeAccess() {
        return composite;
    }
}
