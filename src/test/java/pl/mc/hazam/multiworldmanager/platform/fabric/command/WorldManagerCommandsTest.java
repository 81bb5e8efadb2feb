/*
 * Drives /hworld through the console and an op player on one test server whose flat worlds include
 * lobby, then checks the reply lines, which arrive as message keys followed by their arguments,
 * along with the catalog and configuration left behind. start creates a dimension folder with
 * region data before boot, so the server starts with a discovered world. All tests share that
 * server, so worlds created by one test stay in the catalog for the others. The world helper reads
 * the live catalog snapshot by dimension key. Commands whose effect a test reads afterwards are
 * passed through host.settled.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;

/** The browsing, lifecycle, generator and template jobs of /hworld, run from the console and an op player. */
class WorldManagerCommandsTest {
    /** A minimal flat template as the template schema reads it. */
    @TempDir
    static Path root;
    /**
     * Started once in start and closed in stop; because it is static and shared, list counts below
     * can only assume a lower bound on the catalogue.
     */
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        // A dimension folder with region data that no configuration names yet: a discovered world.
        Files.createDirectories(root.resolve("world/dimensions/hazam/old/region"));
        // The folder is made before the server starts, so hazam:old is already in the catalog at
        // boot; lobby is the flat world the tests browse, inspect and teleport into.
        host = TestServer.startWithFlatWorlds(root, "lobby");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Looks the dimension key up in the current manager's snapshot and returns null when it is
     * absent, so tests can assertNull on worlds that must not exist; orElseThrow fails the test if
     * no manager is registered.
     */
    static WorldCatalogEntry world(String dimension) {
        return WorldManagers.current().orElseThrow().snapshot().catalog().findDimension(dimension).orElse(null);
    }

    /**
     * Joins the replies with newlines so one contains check can find a key on any line.
     */
    static String text(List<String> replies) {
        return String.join("\n", replies);
    }

    @Test
    void helpListsTheActionsTheConsoleMayUse() {
        // Only the first and last lines are pinned, and one action key is looked for anywhere
        // between them, so the order of the middle lines may change without breaking the test.
        List<String> help = host.console("hworld help");
        assertEquals("commands.command_permissions.e31ecb5e65", help.getFirst());
        assertTrue(help.contains("commands.command_permissions.0ca4bac629"), help::toString);
        assertEquals("commands.command_permissions.6f36858373", help.getLast());
    }

    @Test
    void listPagesThroughTheCatalogue() {
        // One more created world guarantees at least six entries, so page 2 exists and has at
        // least one row.
        host.settled(host.console("hworld create world name:listed group:survival template:flat"));
        // At least the three vanilla worlds, the discovered hazam:old and two created worlds.
        List<String> second = host.console("hworld list page:2");
        // The heading's arguments are split on ", ": index 1 is the entry count, index 2 the page
        // shown and index 3 the page total.
        String[] heading = second.getFirst().split(", ");
        int count = Integer.parseInt(heading[1]);
        int pages = Integer.parseInt(heading[3]);
        assertEquals("2", heading[2], second::toString);
        // Five rows per page, rounded up: 6 entries give (6+4)/5 = 2 pages, 10 give 2, and 11 give
        // 3.
        assertEquals((count + 4) / 5, pages);
        // Heading, the rows of page 2 and the page bar.
        assertEquals(2 + Math.min(5, count - 5), second.size(), second::toString);
        // A page one past the end gives a single line carrying the requested page and the total,
        // not an empty listing.
        assertEquals(List.of("commands.command_page.561e1f8983: " + (pages + 1) + ", " + pages),
                host.console("hworld list page:" + (pages + 1)));
    }

    @Test
    void infoShowsOneWorldsSettingsPageByPage() {
        List<String> info = host.console("hworld info world:lobby page:1");
        // The page 1 heading carries the world name and the page number; a settings row reads name
        // - value - edit button.
        assertTrue(info.getFirst().startsWith("commands.world_info.calm_heading: lobby, 1, "), info::toString);
        assertTrue(info.contains("commands.world_info.setting.group - survival - commands.world_info.edit_button"), info::toString);
        assertTrue(info.contains("commands.world_info.flags_link"), info::toString);
        // An unknown world name yields one line that echoes the name back.
        assertEquals(List.of("commands.world_manager_commands.b5a01266aa: nowhere"), host.console("hworld info world:nowhere"));
    }

    @Test
    void validateReportsTheGroupingState() {
        List<String> validate = host.console("hworld validate");
        assertTrue(validate.getFirst().startsWith("commands.world_manager_commands.ec6459ccd0: "), validate::toString);
        // The top-level and group forms of validate must print identical reports.
        assertEquals(validate, host.console("hworld group validate"));
    }

    @Test
    void createWritesTheWorldIntoTheConfiguration() throws Exception {
        // Built from a dimension type and a seed rather than a template; only the last reply is
        // checked, and it names the new world.
        List<String> created = host.settled(host.console(
                "hworld create world name:fresh group:survival type:minecraft:overworld seed:42"));
        assertTrue(created.getLast().startsWith("startup.world_manager_bootstrap.e3f8c468ab: fresh, "), created::toString);
        WorldCatalogEntry fresh = world("hazam:fresh");
        assertEquals("minecraft:noise", fresh.worldgen().generator());
        assertEquals(java.util.Set.of("survival"), fresh.worldGroups());
        // The world is persisted as well as cataloged: its dimension key now appears in
        // world-groups.yml.
        assertTrue(Files.readString(host.config("world-groups.yml")).contains("dimension_key: hazam:fresh"));
        // From a template: the template's generator; a template takes no other worldgen field.
        assertEquals("minecraft:flat", world("hazam:lobby").worldgen().generator());
        List<String> mixed = host.console("hworld create world name:mixed group:survival template:flat seed:1");
        // The option error arrives as the first reply line.
        assertTrue(mixed.getFirst().startsWith("commands.create_command_options.d909e10c8f"), mixed::toString);
        // An unknown group is a planner issue and nothing is created.
        List<String> lost = host.console("hworld create world name:lost group:nogroup type:minecraft:overworld");
        // nogroup is not a group in the configuration; the issue key may sit on any reply line,
        // hence the joined text.
        assertTrue(text(lost).contains("messages.world_creation_planner.3acc60c27a"), lost::toString);
        assertNull(world("hazam:lost"));
    }

    @Test
    void importConfirmsADiscoveredWorldsDimensionType() {
        // hazam:old was found only from its folder, so its dimension type is still the unresolved
        // placeholder.
        assertTrue(world("hazam:old").dimensionType().endsWith(":unresolved_dimension_type"));
        // A short type name is rejected, and the reply lists the three full keys that are
        // accepted.
        assertEquals(List.of("commands.world_manager_commands.983d43c778: minecraft:overworld, minecraft:the_nether, minecraft:the_end"),
                host.console("hworld import world world:hazam:old type:overworld"));
        // The full key completes the import, and the catalog then records that dimension type.
        host.settled(host.console("hworld import world world:hazam:old type:minecraft:overworld"));
        assertEquals("minecraft:overworld", world("hazam:old").dimensionType());
    }

    @Test
    void loadAndUnloadRegisterAndDropTheLevel() {
        host.settled(host.console("hworld create world name:cycled group:survival template:flat"));
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse("hazam:cycled"));
        // Creating a world does not load it: the server has no level under its key until load
        // registers one, and unload removes it again.
        assertNull(host.server.getLevel(key));
        host.settled(host.console("hworld load world:cycled"));
        assertNotNull(host.server.getLevel(key));
        host.settled(host.console("hworld unload world:cycled"));
        assertNull(host.server.getLevel(key));
    }

    @Test
    void teleportMovesTheOpPlayerAndForceWarnsFirst() {
        ServerPlayer player = host.join("Alex");
        // Op is granted after joining, so the player can use /hworld.
        host.server.getPlayerList().op(player.nameAndId());
        List<String> moved = host.settled(host.command(player, "hworld tp world:lobby"));
        assertEquals("hazam:lobby", player.level().dimension().identifier().toString(), moved::toString);
        List<String> forced = host.settled(host.command(player, "hworld tp world:minecraft:overworld force:true"));
        // With force:true, the first reply is a warning, and the player still ends up in the
        // overworld.
        assertEquals("commands.world_manager_commands.d19cbdb688", forced.getFirst());
        assertEquals(Level.OVERWORLD, player.level().dimension(), forced::toString);
        // A force value that is not a boolean yields one error line and no teleport.
        assertEquals(List.of("commands.world_manager_commands.57c92b4b50"),
                host.command(player, "hworld tp world:lobby force:maybe"));
    }

    @Test
    void generatorCommandsListExplainInspectAcceptAndReplace() {
        // The list holds the vanilla flat and noise generators and the mod's plots generator.
        assertTrue(host.console("hworld generator list").containsAll(List.of(
                "- minecraft:flat", "- minecraft:noise", "- multiworld_hazam_manager:plots")));
        List<String> parameters = host.console("hworld generator parameters generator:minecraft:flat");
        // The heading names the generator, and its parameters follow, one of them gen.layers; an
        // unknown generator gives a single line naming it.
        assertEquals("commands.world_manager_commands.6ecb2bce18: minecraft:flat", parameters.getFirst());
        assertTrue(parameters.stream().anyMatch(line -> line.startsWith("gen.layers:")), parameters::toString);
        assertEquals(List.of("commands.world_manager_commands.5fb8e14671: minecraft:none"),
                host.console("hworld generator parameters generator:minecraft:none"));
        // The gen world comes from the flat template; info, accept and set are then run against it
        // in turn, and each step's last reply line is checked.
        host.settled(host.console("hworld create world name:gen group:survival template:flat"));
        List<String> info = host.settled(host.console("hworld generator info world:gen"));
        assertTrue(info.getLast().startsWith("messages.runtime_world_definitions.c851b981d3: "), info::toString);
        List<String> accepted = host.settled(host.console("hworld generator accept world:gen"));
        assertTrue(accepted.getLast().startsWith("startup.world_manager_bootstrap.8e4bc38745"), accepted::toString);
        List<String> set = host.settled(host.console("hworld generator set world:gen generator:minecraft:noise"));
        assertTrue(set.getLast().startsWith("startup.world_manager_bootstrap.3a3b044b48"), set::toString);
        // After set, the catalog reports the replacement generator.
        assertEquals("minecraft:noise", world("hazam:gen").worldgen().generator());
    }

    @Test
    void templatesAreListedAndReloadedFromDisk() throws Exception {
        // The second template file is written with id second in the FLAT format; the list that
        // follows still shows only flat, so templates on disk are picked up only by reload, which
        // reports 2 loaded.
        Files.writeString(host.config("templates/second.json"), TestServer.FLAT.formatted("second"));
        assertEquals(List.of("commands.world_manager_commands.8e35ca4f69",
                "flat — Flat | minecraft:overworld | minecraft:flat"), host.console("hworld template list"));
        assertEquals("startup.world_manager_bootstrap.cc7c62752a: 2",
                host.settled(host.console("hworld template reload")).getLast());
        assertTrue(host.console("hworld template list").contains("second — Flat | minecraft:overworld | minecraft:flat"));
    }
}
