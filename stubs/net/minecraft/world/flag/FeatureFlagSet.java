// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (the enabled game features); not the game's code.
// owner: mc-server
package net.minecraft.world.flag;

/** The stand-in has no optional features: every set is the base game's. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet BASE = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return BASE;
    }
}
