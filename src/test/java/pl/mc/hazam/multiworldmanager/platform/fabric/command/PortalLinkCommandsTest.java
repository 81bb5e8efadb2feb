/*
 * Shares one server with flat worlds lobby and below across both tests. One test links lobby to
 * below with a nether portal at scale 8:1, lists the link, removes it, and then checks that a
 * second unlink fails. The other test checks that a bad portal kind, a bad scale and an unknown
 * world are each refused.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.TestServer;

/** Linking, listing and unlinking a world's portals with /hworld link and unlink, from the console. */
class PortalLinkCommandsTest {
    @TempDir
    static Path root;
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.startWithFlatWorlds(root, "lobby", "below");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void aLinkIsSavedListedAndRemoved() {
        int lobby = WorldManagerCommandsTest.world("hazam:lobby").id();
        int below = WorldManagerCommandsTest.world("hazam:below").id();
        // The saved reply reports both worlds by numeric id, followed by the kind and the scale.
        assertEquals("portals.saved: " + lobby + ", " + below + ", nether, 8:1",
                host.settled(host.console("hworld link from:lobby to:below type:nether scale:8:1")).getLast());
        // The list row shows names rather than ids: "lobby → below | nether | 8:1".
        assertTrue(host.console("hworld link list from:lobby").contains("portal.label_custom lobby → below | nether | 8:1"));
        assertEquals("portals.removed: " + lobby + ", nether",
                host.settled(host.console("hworld unlink from:lobby type:nether")).getLast());
        // After removal, a list with no source world reports no links at all.
        assertTrue(host.console("hworld link list").contains("portal.no_links"));
        // Unlinking a link that is already gone answers with a NOT_FOUND prefix rather than
        // succeeding silently.
        assertTrue(host.settled(host.console("hworld unlink from:lobby type:nether")).getLast().startsWith("NOT_FOUND: "));
    }

    @Test
    void badKindsScalesAndWorldsAreRefused() {
        List<String> kind = host.settled(host.console("hworld link from:lobby to:below type:water"));
        assertTrue(String.join("\n", kind).contains("portals.invalid_kind"), kind::toString);
        // A scale with a zero side, 0:1, is rejected as invalid_scale.
        List<String> scale = host.settled(host.console("hworld link from:lobby to:below type:nether scale:0:1"));
        assertTrue(String.join("\n", scale).contains("portals.invalid_scale"), scale::toString);
        // An unknown source world name is reported as world_not_resolved.
        List<String> world = host.settled(host.console("hworld link from:nowhere to:below type:end"));
        assertTrue(String.join("\n", world).contains("portal.world_not_resolved"), world::toString);
    }
}
