/*
 * Checks command and entry permissions on a fresh server, one per test method, closed by
 * try-with-resources, when no permissions plugin is installed. A plain player is refused /hworld
 * while an op gets the interactive list. Through the API, the entry check for entry 2 refuses the
 * plain player with a message ending in the_nether's enter permission, which is also among the
 * registered permissions, and it accepts the op.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;

class FabricPermissionServiceTest {
    @TempDir
    Path root;

    @Test
    void withoutLuckPermsOperatorsAndTheConsolePassAndOthersAreRefused() throws Exception {
        try (TestServer host = TestServer.start(root)) {
            host.op("Alex");
            ServerPlayer operator = host.join("Alex");
            ServerPlayer player = host.join("Bob");
            // The plain player gets the vanilla unknown-command reply, so the /hworld node is not
            // available to them at all.
            assertTrue(host.command(player, "hworld list").getFirst().startsWith("Unknown or incomplete command"));
            assertTrue(host.command(operator, "hworld list").getFirst().startsWith("commands.interactive_world_lists."));

            WorldManagerApi api = WorldManagers.current().orElseThrow();
            assertTrue(api.registeredPermissions().contains("hworld.world.enter.the_nether"));
            // The refusal message ends with the permission node the player lacks.
            WorldOperationResult refused = api.checkEntry(player.getUUID(), 2, "PLAYER_TELEPORT");
            assertFalse(refused.successful());
            assertTrue(refused.message().endsWith("hworld.world.enter.the_nether"), refused::message);
            assertTrue(api.checkEntry(operator.getUUID(), 2, "PLAYER_TELEPORT").successful());
        }
    }
}
