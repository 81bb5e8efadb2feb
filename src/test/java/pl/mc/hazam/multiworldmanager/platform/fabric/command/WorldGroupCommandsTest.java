/*
 * Writes a flat.json template into the config templates folder before starting one shared server,
 * so that create world with template:flat works. The tests create, rename, list and show groups,
 * and assign, unassign and set primary worlds. Unassigning a world moves it to the group "non"
 * with load policy never. A reload of the grouping configuration must also succeed.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.TestServer;

/** The world-group jobs of /hworld group, from the console. */
class WorldGroupCommandsTest {
    @TempDir
    static Path root;
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        // The template folder has to exist before TestServer.start, so that the template is there
        // when the server comes up.
        Path templates = Files.createDirectories(root.resolve("config/multiworld-hazam-manager/templates"));
        // TestServer.FLAT is a format string, filled here with the name "flat".
        Files.writeString(templates.resolve("flat.json"), TestServer.FLAT.formatted("flat"));
        host = TestServer.start(root);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void groupsAreCreatedRenamedListedAndShown() {
        // An alias containing a space must be quoted. The reply gives the alias, the key and
        // ACTION_REQUIRED.
        assertEquals(List.of("messages.world_grouping_service.6a3030b840: Survival Worlds, survival, ACTION_REQUIRED"),
                host.console("hworld group create name:survival alias:\"Survival Worlds\""));
        assertEquals(List.of("messages.world_grouping_service.1ea3e0c8f8: survival, Survival, ACTION_REQUIRED"),
                host.console("hworld group rename group:survival alias:Survival"));
        // A list row runs the alias straight into the world-count message key; a new group counts
        // 0.
        assertTrue(host.console("hworld group list").contains("• Survivalcommands.interactive_world_lists.906bb56a4a: 0"));
        // Info is looked up by the alias Survival, while the key shown remains survival.
        List<String> info = host.console("hworld group info group:Survival");
        assertEquals("commands.interactive_world_lists.0644c4a9d1: Survival", info.getFirst());
        assertTrue(info.contains("labels.key: survival"), info::toString);
        assertEquals(List.of("commands.world_group_commands.ee11fd3fae: nogroup"), host.console("hworld group info group:nogroup"));
        // A name containing "!" is refused with an INVALID prefix.
        assertTrue(host.console("hworld group create name:Bad!").getFirst().startsWith("INVALID: "));
    }

    @Test
    void worldsAreAssignedUnassignedAndMadePrimary() {
        host.console("hworld group create name:arena");
        host.console("hworld group create name:spare");
        host.settled(host.console("hworld create world name:ring group:arena template:flat"));
        host.settled(host.console("hworld create world name:pit group:arena template:flat"));
        int ring = WorldManagerCommandsTest.world("hazam:ring").id();
        int pit = WorldManagerCommandsTest.world("hazam:pit").id();
        List<String> worlds = host.console("hworld group worlds group:arena");
        // The header row is skipped. Each row is cut before its first "commands." key, leaving the
        // marker and the world name; pit comes before ring.
        assertEquals(List.of("○ pit", "○ ring"), worlds.stream().skip(1).map(row -> row.substring(0, row.indexOf("commands."))).toList());
        host.console("hworld group set-primary group:arena world:pit");
        assertEquals(pit, WorldAdministrationCommandsTest.group("arena").primaryWorldId());
        // Unassigning moves the world to the quarantine group "non" and stops it loading.
        host.console("hworld group unassign world:ring");
        assertEquals(Set.of("non"), WorldManagerCommandsTest.world("hazam:ring").worldGroups());
        assertEquals("never", WorldManagerCommandsTest.world("hazam:ring").loadPolicy().mode());
        // The reply to policy:always is a single line naming that policy. The membership and
        // policy are checked only after the second assign, which uses startup.
        assertEquals(List.of("commands.world_group_commands.a306e7675e: always"),
                host.console("hworld group assign group:spare world:ring policy:always"));
        host.console("hworld group assign group:spare world:ring policy:startup");
        // Spare now holds ring alone.
        assertEquals(List.of(ring), WorldAdministrationCommandsTest.group("spare").worldIds());
        assertEquals("startup", WorldManagerCommandsTest.world("hazam:ring").loadPolicy().mode());
        // The primary world of a group with other members may not leave it.
        host.settled(host.console("hworld create world name:pen group:arena template:flat"));
        // Adding pen gives arena another member besides pit, so unassigning its primary world
        // answers with a CONFLICT prefix.
        assertTrue(host.console("hworld group unassign world:pit").getFirst().startsWith("CONFLICT: "));
    }

    @Test
    void reloadReadsTheGroupingConfigurationAgain() {
        // Reload is judged only by the prefix of its first reply line.
        assertTrue(host.console("hworld group reload").getFirst()
                .startsWith("messages.world_grouping_service.3813bee4d3: "));
    }
}
