/*
 * Starts a server, joins one player, checks it lands in the overworld, then disconnects it and
 * waits until the player list drops it. After logout the player's native `.dat` file must exist;
 * closing the `TestServer` through try-with-resources shuts the server down even when an assert
 * fails.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;

class PlayerLoginTest {
    @TempDir
    Path root;

    @Test
    void playerJoinsThroughTheSpawnTaskAndLeavingSavesTheNativeFile() throws Exception {
        try (TestServer host = TestServer.start(root)) {
            ServerPlayer player = host.join("Alex");
            assertEquals(host.server.overworld(), player.level());
            player.connection.disconnect(Component.literal("bye"));
            // The file check only runs after the player list has dropped the player.
            host.tickUntil(() -> host.server.getPlayerList().getPlayer(player.getUUID()) == null);
            assertTrue(Files.isRegularFile(root.resolve("world/players/data/" + player.getUUID() + ".dat")));
        }
    }
}
