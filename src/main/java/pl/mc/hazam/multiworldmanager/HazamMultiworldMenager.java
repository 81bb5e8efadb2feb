/*
 * Fabric entry point that hands platform startup to CoreRequirement as a callback, so console log
 * colours are installed and the platform built only when that callback runs.
 */
package pl.mc.hazam.multiworldmanager;

import net.fabricmc.api.ModInitializer;

import pl.mc.hazam.multiworldmanager.platform.fabric.ConsoleLogColors;
import pl.mc.hazam.multiworldmanager.platform.fabric.CoreRequirement;
import pl.mc.hazam.multiworldmanager.platform.fabric.FabricModPlatform;

/**
 * Entry point Fabric.
 */
public final class HazamMultiworldMenager implements ModInitializer {
    public static final String MOD_ID = "multiworld_hazam_manager";

    @Override
    public void onInitialize() {
        // Platforma startuje dopiero po spełnieniu wymagań rdzenia.
        CoreRequirement.initialize(() -> {
            ConsoleLogColors.install();
            // Built with MOD_ID as its identifier, after the colour setup.
            new FabricModPlatform(MOD_ID).initialize();
        });
    }
}
