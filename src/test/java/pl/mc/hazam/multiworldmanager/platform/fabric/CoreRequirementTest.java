/*
 * With CoreRequirement.available() false, running the mod entrypoint and starting a server must
 * leave no world manager registered and no hworld command in the dispatcher. It must also create
 * no config folder.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;

import pl.mc.hazam.multiworldmanager.HazamMultiworldMenager;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;

class CoreRequirementTest {
    @TempDir
    Path root;

    @Test
    void withoutCoreTheEntrypointRegistersNothing() throws Exception {
        // Config is pointed into the temporary root, so the final check looks only at the folder
        // this test owns.
        System.setProperty("fabric.configDir", root.resolve("config").toString());
        assertFalse(CoreRequirement.available());
        new HazamMultiworldMenager().onInitialize();
        MinecraftServer server = new MinecraftServer(root.resolve("world"));
        server.start();
        try {
            assertTrue(WorldManagers.current().isEmpty());
            assertTrue(server.getCommands().getDispatcher().getRoot().getChild("hworld") == null);
        } finally {
            // Stopping in finally shuts the server down even when an assertion above fails.
            server.stopServer();
        }
        assertFalse(Files.exists(root.resolve("config")));
    }
}
