/*
 * Boots a server on a world groups file that fails validation and shows that entry preparation for
 * the pinned overworld still succeeds. The file is ManagedWorldRuntimeTest.WORLDS with next_id
 * lowered from 4 to 1, an id that world 1 already uses. It is written before start, so the manager
 * reads it at boot and reports INVALID_CONFIGURATION.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.ManagerStatus;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.access.WorldEntryPreparation;

/** A world groups file edited by hand into an error still leaves the pinned overworld open. */
class InvalidConfigurationEntryTest {
    @TempDir
    static Path root;
    static TestServer host;

    /** The managed worlds' file, with next_id reusing an existing id: a validation error. */
    @BeforeAll
    static void start() throws Exception {
        // createDirectories returns the folder it made, so the file lands inside it; the replace
        // only changes the text if "next_id: 4" appears exactly as written in WORLDS.
        Files.writeString(Files.createDirectories(root.resolve("config/multiworld-hazam-manager"))
                .resolve("world-groups.yml"), ManagedWorldRuntimeTest.WORLDS.replace("next_id: 4", "next_id: 1"));
        host = TestServer.start(root);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void thePinnedOverworldStaysOpenWhileTheConfigurationIsInvalid() {
        ServerPlayer player = host.join("Ivan");
        WorldManagerApi manager = WorldManagers.current().orElseThrow();
        // Confirms the setup really produced the invalid state before testing entry.
        assertEquals(ManagerStatus.INVALID_CONFIGURATION, manager.snapshot().status());
        // Entry 1 is the overworld in WORLDS, pinned by its load policy; the preparation is closed
        // by try-with-resources once its result has been checked.
        try (WorldEntryPreparation entry = host.await(manager.prepareEntry(player.getUUID(), 1, "PLAYER_RECOVERY"))) {
            assertTrue(entry.result().successful(), entry.result()::message);
        }
    }
}
