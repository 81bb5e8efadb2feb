/*
 * Runs inventory group commands on one shared server and reads inventory-groups.yml back from disk
 * through saved(). Each test deletes the groups it created, so only main remains afterwards. The
 * first test covers create, rename, assign, list, info and the two-step delete. The second shows
 * that a world occupied by a player refuses reassignment, and that groups can be edited again once
 * the player-data runtime reaches IDLE.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.playerdata.runtime.PlayerDataRuntimeOwner;
import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupsConfiguration;

/** {@code /hworld inventory group …} on a started server; each test leaves only {@code main} behind. */
class InventoryGroupCommandsTest {
    @TempDir
    static Path root;
    static TestServer host;

    @BeforeAll
    static void start() throws IOException {
        host = TestServer.start(root);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void groupsAreCreatedRenamedAssignedListedAndDeletedAfterConfirmation() throws IOException {
        String created = host.console("hworld inventory group create name:pvp").getFirst();
        // The generated group id is the text after the last ", " in the reply, because the greedy
        // .* swallows everything before it.
        String id = created.replaceAll(".*, ", "");
        assertEquals("inventory.created: pvp, " + id, created);
        assertEquals(List.of("inventory.renamed: pvp, arena, " + id),
                host.console("hworld inventory group edit group:pvp parameter:name new:arena"));
        // The "3" is the id of minecraft:the_end, which is also what groupForWorld(3) is checked
        // with below.
        assertEquals(List.of("inventory.assigned: 3, arena, " + id),
                host.console("hworld inventory group assign world:minecraft:the_end group:arena"));
        InventoryGroupsConfiguration saved = saved();
        assertEquals("arena", saved.groups().get(id).name());
        assertEquals(id, saved.groupForWorld(3));
        // A list row runs the group name straight into the world-count message key with no space,
        // so the expected text is "• arenainventory.world_count: 1".
        assertTrue(host.console("hworld inventory group list").contains("• arenainventory.world_count: 1"));
        assertEquals("  • minecraft:the_end", host.console("hworld inventory group info group:arena").getLast());
        // Delete is refused while the group still has a world; the count 1 is the_end.
        assertEquals(List.of("inventory.group_not_empty: arena, 1"), host.console("hworld inventory group delete name:arena"));
        host.console("hworld inventory group assign world:minecraft:the_end group:main");
        // Once the group is empty, delete only warns. The group is removed by the confirm command
        // that follows.
        assertEquals("inventory.delete_warning: arena",
                host.console("hworld inventory group delete name:arena").getFirst());
        assertEquals(List.of("inventory.deleted: arena, " + id), host.console("hworld inventory group confirm name:arena"));
        assertEquals(Set.of("main"), saved().groups().keySet());
    }

    @Test
    void anOccupiedWorldKeepsItsGroupAndGroupsStayEditableOnceTheRuntimeDrained() throws IOException {
        host.console("hworld inventory group create name:pvp");
        host.console("hworld inventory group assign world:minecraft:the_nether group:pvp");
        // Joining a player makes the world occupied, which the busy reply below depends on.
        ServerPlayer player = host.join("Alex");
        host.tick(20);
        // With a player online, the assignment answers busy, and the saved file still maps world 1
        // (overworld) to main.
        assertEquals(List.of("inventory.busy"), host.console("hworld inventory group assign world:minecraft:overworld group:pvp"));
        assertEquals("main", saved().groupForWorld(1));
        player.connection.disconnect(Component.literal("bye"));
        host.tickUntil(() -> host.server.getPlayerList().getPlayers().isEmpty());
        // Back to main only, with everyone at main: the player-data runtime drains to native files.
        host.tickUntil(() -> host.console("hworld inventory group assign world:minecraft:the_nether group:main")
                .getFirst().startsWith("inventory.assigned"));
        host.console("hworld inventory group delete name:pvp");
        host.console("hworld inventory group confirm name:pvp");
        // Waits for the runtime to reach IDLE before creating another group, to show that group
        // edits work again after draining.
        host.tickUntil(() -> ((WorldManagerBootstrap) WorldManagers.current().orElseThrow()).playerDataRuntime().phase()
                == PlayerDataRuntimeOwner.Phase.IDLE);
        String created = host.console("hworld inventory group create name:next").getFirst();
        assertTrue(created.startsWith("inventory.created: next"), created);
        // Cleanup, so that only main is left, as the class comment promises.
        host.console("hworld inventory group delete name:next");
        host.console("hworld inventory group confirm name:next");
    }

    /**
     * The file is parsed anew on every call, so the result reflects what the commands wrote to
     * disk.
     */
    private static InventoryGroupsConfiguration saved() throws IOException {
        return InventoryGroupsConfiguration.from(new Yaml().load(Files.readString(host.config("inventory-groups.yml"))));
    }
}
