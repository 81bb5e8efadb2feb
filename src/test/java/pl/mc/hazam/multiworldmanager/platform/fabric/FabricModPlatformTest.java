/*
 * Starts a test server, checks that the three YAML configuration files exist, and captures the
 * manager snapshot and the console output of hworld list. After try-with-resources closes the
 * host, the catalogue must list the three vanilla dimensions in this order, and no manager may
 * remain registered.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.ManagerSnapshot;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

class FabricModPlatformTest {
    @TempDir
    Path root;

    @Test
    void startWritesConfigurationCataloguesVanillaWorldsAndStopCloses() throws Exception {
        // Declared outside the try so values taken while the server runs can still be asserted
        // after it has closed.
        ManagerSnapshot snapshot;
        List<String> listed;
        try (TestServer host = TestServer.start(root)) {
            assertTrue(Files.isRegularFile(host.config("config.yml")));
            assertTrue(Files.isRegularFile(host.config("world-groups.yml")));
            assertTrue(Files.isRegularFile(host.config("inventory-groups.yml")));
            snapshot = WorldManagers.current().orElseThrow().snapshot();
            listed = host.console("hworld list");
        }
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"),
                snapshot.catalog().entries().stream().map(WorldCatalogEntry::dimensionKey).toList());
        assertTrue(String.join("\n", listed).contains("minecraft:the_nether"), listed::toString);
        // Closing the TestServer is expected to unregister the manager, so current() is empty
        // afterwards.
        assertTrue(WorldManagers.current().isEmpty());
    }
}
