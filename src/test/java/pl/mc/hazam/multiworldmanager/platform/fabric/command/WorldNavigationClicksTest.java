/*
 * Exercises clickable chat menus the way a connected client would use them: an op player connected
 * over a test connection runs commands, and the system chat packets sent back are read for both
 * their text and the custom click events inside them. Each test chains these steps: run a command,
 * pick a button from the collected events by a key and value in its NBT payload, send it back as a
 * custom click action packet, and read the next screen. The connection and player are static and
 * shared, so the packet log keeps growing, and chat reads only what arrived after its own action.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;

/**
 * Clickable chat: an op player's clicks come back as custom click actions through the client
 * packet listener (CustomClickActionMixin) and run the navigation, toggle and template handlers.
 */
class WorldNavigationClicksTest {
    @TempDir
    static Path root;
    static TestServer host;
    /**
     * Records every packet the server sends the client; chat slices this log from the size it had
     * before each action.
     */
    static Connection connection;
    /**
     * Found by the UUID built from the name bytes, matching how start waits for the player to
     * appear.
     */
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.startWithFlatWorlds(root, "lobby");
        connection = host.connect("Alex");
        // Joining completes over server ticks, so start waits until the name-based UUID resolves
        // before reading the player.
        host.tickUntil(() -> host.server.getPlayerList().getPlayer(UUID.nameUUIDFromBytes("Alex".getBytes())) != null);
        player = host.server.getPlayerList().getPlayer(UUID.nameUUIDFromBytes("Alex".getBytes()));
        // Made op so /hworld commands and their buttons run for it.
        host.server.getPlayerList().op(player.nameAndId());
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** Chat lines the player receives from the action on, once one starts with the expected text. */
    static List<String> chat(Runnable action, String expected, List<ClickEvent.Custom> buttons) {
        // The packet count before the action marks where this action's replies begin.
        int from = connection.getSentPackets().size();
        action.run();
        List<Component> lines = new ArrayList<>();
        // Each tick rebuilds the list from scratch out of every chat packet since from, so a reply
        // that spans several ticks is never counted twice; waiting stops once any line starts with
        // expected.
        host.tickUntil(() -> {
            lines.clear();
            connection.getSentPackets().subList(from, connection.getSentPackets().size()).stream()
                    .filter(ClientboundSystemChatPacket.class::isInstance)
                    .forEach(packet -> lines.add(((ClientboundSystemChatPacket) packet).content()));
            return lines.stream().anyMatch(line -> line.getString().startsWith(expected));
        });
        // Buttons are gathered only after the wait, from every line received, and appended to the
        // caller's list, which is never cleared here.
        lines.forEach(line -> buttons(line, buttons));
        return lines.stream().map(Component::getString).toList();
    }

    static List<String> command(String command, String expected, List<ClickEvent.Custom> buttons) {
        // Uses the player's own command source, so permission checks apply to the op player rather
        // than the console.
        return chat(() -> host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command),
                expected, buttons);
    }

    static List<String> click(ClickEvent.Custom button, String expected, List<ClickEvent.Custom> buttons) {
        // Replays a button the way the client would, wrapping its id and payload in a
        // ServerboundCustomClickActionPacket handed to the player's connection.
        return chat(() -> player.connection.handleCustomClickAction(
                new ServerboundCustomClickActionPacket(button.id(), button.payload())), expected, buttons);
    }

    /**
     * Walks the component tree depth first, the line's own style before its siblings, so buttons
     * on nested parts are collected in display order.
     */
    static void buttons(Component line, List<ClickEvent.Custom> buttons) {
        if (line.getStyle().clickEvent() instanceof ClickEvent.Custom custom) buttons.add(custom);
        line.getSiblings().forEach(sibling -> buttons(sibling, buttons));
    }

    /** The first button whose payload holds the value under the key. */
    static ClickEvent.Custom button(List<ClickEvent.Custom> buttons, String key, String value) {
        // Matches a CompoundTag payload whose key holds exactly value; a missing key reads as an
        // empty string. A button without a payload that is reached before the match makes
        // orElseThrow fail, and so does the case where nothing matches.
        return buttons.stream().filter(button -> button.payload().orElseThrow() instanceof CompoundTag data
                && data.getStringOr(key, "").equals(value)).findFirst().orElseThrow();
    }

    @Test
    void navigationOpensGroupsWorldsAndTheFlagsView() {
        List<ClickEvent.Custom> buttons = new ArrayList<>();
        // The group list replies with one button per group, keyed group.
        command("hworld group list", "commands.interactive_world_lists.406b0f7947", buttons);
        List<ClickEvent.Custom> groupButtons = new ArrayList<>();
        assertEquals("commands.interactive_world_lists.0644c4a9d1: survival",
                click(button(buttons, "group", "survival"), "commands.interactive_world_lists.0644c4a9d1", groupButtons).getFirst());
        // The group view's group_worlds button lists the group's worlds, with lobby shown behind a
        // ○ mark; because buttons keeps growing, button picks the earliest match.
        List<String> worlds = click(button(groupButtons, "view", "group_worlds"), "commands.interactive_world_lists.eed4ec147c", buttons);
        assertTrue(worlds.stream().anyMatch(line -> line.startsWith("○ lobby")), worlds::toString);
        List<ClickEvent.Custom> infoButtons = new ArrayList<>();
        command("hworld info world:lobby", "commands.world_info.calm_heading", infoButtons);
        List<ClickEvent.Custom> flagButtons = new ArrayList<>();
        // The info page's world_flags button opens the flags view, where each row reads name -
        // value - edit button.
        List<String> flags = click(button(infoButtons, "view", "world_flags"), "commands.world_info.calm_flags_heading", flagButtons);
        assertTrue(flags.contains("├─ hworld:pvp - true - commands.world_info.edit_button"), flags::toString);
        // The flags view's world_info button leads back to info page 1 for the same world.
        assertTrue(click(button(flagButtons, "view", "world_info"), "commands.world_info.calm_heading", buttons)
                .getFirst().startsWith("commands.world_info.calm_heading: lobby, 1, "));
    }

    @Test
    void aBooleanFlagToggleFlipsTheFlagOnceAndRefusesAStaleClick() {
        List<ClickEvent.Custom> buttons = new ArrayList<>();
        command("hworld info world:lobby", "commands.world_info.calm_heading", buttons);
        List<ClickEvent.Custom> flagButtons = new ArrayList<>();
        click(button(buttons, "view", "world_flags"), "commands.world_info.calm_flags_heading", flagButtons);
        // The hunger row's button carries the flag name under parameter, together with the value
        // it expects to replace.
        ClickEvent.Custom hunger = button(flagButtons, "parameter", "hunger");
        List<String> toggled = click(hunger, "commands.world_info.calm_flags_heading", new ArrayList<>());
        // The first click sets the flag to false and redraws the flags view with the new value.
        assertEquals("worldrules.updated: lobby, hworld:hunger, false", toggled.getFirst());
        assertTrue(toggled.contains("├─ hworld:hunger - false - commands.world_info.edit_button"), toggled::toString);
        // The old button still expects true.
        assertEquals(List.of("CONFLICT: commands.world_info.edit_stale"), click(hunger, "CONFLICT", new ArrayList<>()));
        // Read back through the API, the flag is still false, so the refused click changed
        // nothing.
        assertEquals(false, WorldManagers.current().orElseThrow().worldRules()
                .value(WorldManagerCommandsTest.world("hazam:lobby").id(), "hworld:hunger").resolvedValue());
    }

    @Test
    void templatePreviewButtonsCancelAndConfirm() {
        // reshaped starts as a noise world, so applying the flat template is a real change.
        host.settled(host.console("hworld create world name:reshaped group:survival type:minecraft:overworld seed:7"));
        List<ClickEvent.Custom> buttons = new ArrayList<>();
        // Applying the template first returns a preview carrying cancel and confirm buttons.
        command("hworld edit world world:reshaped template:flat", "template_apply.confirm", buttons);
        assertEquals(List.of("template_apply.cancelled"), click(button(buttons, "action", "cancel"), "template_apply.cancelled", new ArrayList<>()));
        // Cleared so the first preview's buttons cannot match first; confirm must come from the
        // fresh preview.
        buttons.clear();
        command("hworld edit world world:reshaped template:flat", "template_apply.confirm", buttons);
        List<String> applied = click(button(buttons, "action", "confirm"), "template_apply.applied", new ArrayList<>());
        // The last line names the world and the template, and the catalog then reports the flat
        // generator.
        assertEquals("template_apply.applied: reshaped, flat", applied.getLast());
        assertEquals("minecraft:flat", WorldManagerCommandsTest.world("hazam:reshaped").worldgen().generator());
    }
}
