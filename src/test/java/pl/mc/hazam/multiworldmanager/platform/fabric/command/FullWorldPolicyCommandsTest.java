/*
 * All tests share one server with flat worlds lobby and hub, started once by the static TempDir
 * and BeforeAll. Changes to config.yml therefore carry from one test to the next. Each test sends
 * console commands and compares the message keys they print. The last line of the output is
 * usually the result.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.TestServer;

/** The full-world policy jobs of /hworld limit, from the console. */
class FullWorldPolicyCommandsTest {
    @TempDir
    static Path root;
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        // The extra world names become dimensions hazam:lobby and hazam:hub, looked up below by
        // those keys.
        host = TestServer.startWithFlatWorlds(root, "lobby", "hub");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void aWorldRuleIsSetShownAndResetToTheGlobalOne() throws Exception {
        // Before any world rule exists, info for lobby reports the global rule, dont-enter with
        // source_global.
        assertEquals("capacity.rule: if-full-enter, dont-enter, capacity.source_global",
                host.console("hworld limit info world:lobby event:enter").getLast());
        // host.settled wraps a command's output, and its last line carries the capacity.saved
        // result.
        assertEquals("capacity.saved", host.settled(host.console(
                "hworld limit set world:lobby event:enter action:redirect-world target:hub")).getLast());
        List<String> info = host.console("hworld limit info world:lobby event:enter");
        assertTrue(info.contains("capacity.rule: if-full-enter, redirect-world, capacity.source_world"), info::toString);
        int hub = WorldManagerCommandsTest.world("hazam:hub").id();
        String config = Files.readString(host.config("config.yml"));
        // The redirect target is written into config.yml by numeric id as "world: id:<n>", not by
        // name. The test therefore fetches hub's id from the catalogue.
        assertTrue(config.contains("world: id:" + hub), config);
        // Reset drops the world-level rule, so info falls back to the global rule again.
        assertEquals("capacity.saved", host.settled(host.console("hworld limit reset world:lobby event:enter")).getLast());
        assertEquals("capacity.rule: if-full-enter, dont-enter, capacity.source_global",
                host.console("hworld limit info world:lobby event:enter").getLast());
    }

    @Test
    void wrongEventsActionsAndBoundsAreRefused() {
        // The action cancel-tp is refused for the enter event with an action_event_mismatch
        // message.
        assertTrue(String.join("\n", host.settled(host.console("hworld limit set event:enter action:cancel-tp")))
                .contains("capacity.action_event_mismatch"));
        assertTrue(String.join("\n", host.console("hworld limit info event:night")).contains("capacity.invalid_event"));
        // A max-redirects of 100 is rejected, and the last line starts with "FAILED: ".
        assertTrue(host.settled(host.console("hworld limit configure max-redirects:100")).getLast().startsWith("FAILED: "));
    }

    @Test
    void theRedirectChainLimitIsConfigured() throws Exception {
        assertEquals("capacity.saved", host.settled(host.console("hworld limit configure max-redirects:16")).getLast());
        // The limit appears on the second line of hworld limit info, so the test reads index 1.
        assertEquals("capacity.max: 16", host.console("hworld limit info").get(1));
        // A value of 16 is accepted and persisted as max-redirects: 16 in config.yml.
        assertTrue(Files.readString(host.config("config.yml")).contains("max-redirects: 16"));
    }
}
