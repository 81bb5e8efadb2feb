/*
 * Makes the mod's startup depend on the hazam_core mod being loaded in Fabric. When it is present,
 * the given startup action runs; otherwise two error lines say which features are inactive and
 * where to download the dependency.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric;

import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

public final class CoreRequirement {
    public static final String MOD_ID = "hazam_core";
    public static final String DOWNLOAD_URL = "https://core-downloads.example/core";

    private CoreRequirement() {
    }

    public static boolean available() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    public static void initialize(Runnable startup) {
        initialize(available(), startup, LoggerFactory.getLogger("HazamMultiworldMenager")::error);
    }

    /**
     * Presence and the error sink are passed in directly rather than taken from FabricLoader and a
     * logger. When presence is false, startup is never run.
     */
    static void initialize(boolean present, Runnable startup, Consumer<String> error) {
        if (present) {
            startup.run();
            return;
        }
        error.accept("HMM DISABLED: HazaM Core (hazam_core) is required. HMM commands, world management and playerdata isolation are inactive.");
        error.accept("Install HazaM Core for this server's Minecraft version and platform, then restart. Download: " + DOWNLOAD_URL);
    }

}
