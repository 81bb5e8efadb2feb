/*
 * Shares one server that has the flat template. The helpers world and group look up a catalogue
 * entry and a world group by key, returning null when none exists. token pulls the confirm token
 * out of a template preview. The tests delete a world through confirmation, edit world rules and
 * the alias, preview a template and then cancel or confirm it, and edit and delete a group.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.grouping.WorldGroupView;

/** Editing and deleting worlds and groups, and applying a template to a world, from the console. */
class WorldAdministrationCommandsTest {
    @TempDir
    static Path root;
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        // No extra world names are given; each test creates the worlds it needs from the flat
        // template.
        host = TestServer.startWithFlatWorlds(root);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    static WorldCatalogEntry world(String dimension) {
        return WorldManagerCommandsTest.world(dimension);
    }

    /**
     * Returns null when no group has the key, so tests can assertNull after a deletion.
     */
    static WorldGroupView group(String key) {
        return WorldManagers.current().orElseThrow().grouping().groups().stream()
                .filter(group -> group.key().equals(key)).findFirst().orElse(null);
    }

    @Test
    void deleteWaitsForTheConfirmationThenMovesTheWorldToTheTrash() {
        host.settled(host.console("hworld create world name:doomed group:survival template:flat"));
        // The folder path is taken before deletion, because the catalogue entry is gone
        // afterwards.
        Path folder = root.resolve("world").resolve(world("hazam:doomed").directory());
        // Confirming with no deletion pending fails straight away.
        assertEquals(List.of("FAILED: messages.deletion_confirmations.35d71f6806"), host.console("hworld confirm delete doomed"));
        List<String> asked = host.console("hworld delete world name:doomed");
        assertTrue(asked.getFirst().startsWith("commands.world_manager_commands.62ea890586: "), asked::toString);
        // A wrong name keeps the pending slot; the world stays.
        assertEquals(List.of("FAILED: messages.deletion_confirmations.a2fda947ce: doomed"), host.console("hworld confirm delete other"));
        assertTrue(world("hazam:doomed") != null);
        // The correct name confirms the deletion. The last line ends with the trash path after ":
        // ".
        List<String> deleted = host.settled(host.console("hworld confirm delete doomed"));
        assertTrue(deleted.getLast().startsWith("startup.world_manager_bootstrap.ed4e1ddd44: "), deleted::toString);
        assertNull(world("hazam:doomed"));
        assertFalse(Files.exists(folder));
        // The text after the first ": " is the trash folder, which must exist as a directory.
        assertTrue(Files.isDirectory(Path.of(deleted.getLast().substring(deleted.getLast().indexOf(": ") + 2))));
    }

    @Test
    void editWorldChangesOneSettingOrFlag() {
        host.settled(host.console("hworld create world name:edited group:survival template:flat"));
        List<String> edited = host.settled(host.console("hworld edit world world:edited parameter:pvp new:false"));
        // The reply echoes the world name, the rule key hworld:pvp and the new value.
        assertEquals("worldrules.updated: edited, hworld:pvp, false", edited.getLast());
        // Read back through the API, the rule resolves to the Boolean false, not the text "false".
        assertEquals(false, WorldManagers.current().orElseThrow().worldRules()
                .value(world("hazam:edited").id(), "hworld:pvp").resolvedValue());
        host.settled(host.console("hworld edit world world:edited parameter:alias new:Edited"));
        assertEquals("Edited", world("hazam:edited").displayName());
        // A spawn rule for minecraft:ender_dragon is refused with worldrules.mob_unknown.
        List<String> unknownMob = host.settled(host.console(
                "hworld edit world world:edited parameter:spawn.minecraft:ender_dragon new:false"));
        assertTrue(String.join("\n", unknownMob).contains("worldrules.mob_unknown"), unknownMob::toString);
        // An unknown world is answered with a single message, without going through settled.
        assertEquals(List.of("commands.world_administration_commands.d6c40abcd6"),
                host.console("hworld edit world world:nowhere parameter:pvp new:false"));
    }

    @Test
    void templateApplicationPreviewsThenCancelsOrConfirms() {
        // The world is built from the vanilla overworld type with seed 7, so its generator starts
        // as minecraft:noise.
        host.settled(host.console("hworld create world name:reshaped group:survival type:minecraft:overworld seed:7"));
        String token = token(host.settled(host.console("hworld edit world world:reshaped template:flat")));
        assertEquals(List.of("template_apply.cancelled"), host.console("hworld cancel template token:" + token));
        // A cancelled preview cannot be confirmed.
        assertEquals(List.of("template_apply.stale"), host.console("hworld confirm template token:" + token));
        // After the cancel, the generator is unchanged.
        assertEquals("minecraft:noise", world("hazam:reshaped").worldgen().generator());
        // A new preview is needed to get a fresh token before confirming.
        token = token(host.settled(host.console("hworld edit world world:reshaped template:flat")));
        List<String> applied = host.settled(host.console("hworld confirm template token:" + token));
        assertEquals("template_apply.applied: reshaped, flat", applied.getLast());
        assertEquals("minecraft:flat", world("hazam:reshaped").worldgen().generator());
    }

    /** The console gets the preview's confirm command typed out; its token. */
    static String token(List<String> preview) {
        String confirm = preview.stream().filter(line -> line.startsWith("/hworld confirm template token:"))
                .findFirst().orElseThrow(() -> new AssertionError(preview.toString()));
        // "token:" is six characters long, so the token is everything after it to the end of the
        // line.
        return confirm.substring(confirm.indexOf("token:") + 6);
    }

    @Test
    void editGroupAndDeleteAnEmptyGroupAfterConfirmation() {
        host.console("hworld group create name:oldgroup");
        List<String> edited = host.settled(host.console("hworld edit group group:oldgroup parameter:alias new:Old"));
        // The reply lists the group key, the parameter name and the new value.
        assertEquals("startup.world_manager_bootstrap.a05066e245: oldgroup, alias, Old", edited.getLast());
        assertEquals("Old", group("oldgroup").displayName());
        assertEquals(List.of("commands.world_administration_commands.bd08368102"),
                host.console("hworld edit group group:nogroup parameter:alias new:X"));
        // Deleting a group asks for confirmation with the same prompt key as deleting a world.
        List<String> asked = host.console("hworld delete group name:oldgroup");
        assertTrue(asked.getFirst().startsWith("commands.world_manager_commands.62ea890586: "), asked::toString);
        // confirm delete takes the group name, just as it takes a world name.
        List<String> deleted = host.settled(host.console("hworld confirm delete oldgroup"));
        assertEquals("startup.world_manager_bootstrap.0ab920f78d: oldgroup", deleted.getLast());
        assertNull(group("oldgroup"));
    }
}
