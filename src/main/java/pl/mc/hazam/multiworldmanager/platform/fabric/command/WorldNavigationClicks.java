/*
 * Builds custom click events that carry a view name, an optional group, a world id and a page in
 * an NBT payload, and handles those clicks when the client sends them back. handle first offers
 * the packet to the settings and template click handlers, and then accepts only packets with this
 * class's identifier. It maps the view to a permission and checks the page and group bounds before
 * dispatching to the matching list or info command. The API comes from a volatile static field set
 * by bind and cleared by unbind; while unbound, navigation clicks are ignored.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;

/// Admin navigation links emitted by admin lists and validated before they are executed.
public final class WorldNavigationClicks {
    /**
     * Marks the clicks this class owns; handle ignores packets whose id differs.
     */
    private static final Identifier ID = Identifier.parse("multiworld_hazam_manager:admin_navigation");
    /**
     * Volatile, so a click handled on another thread sees the latest bind or unbind.
     */
    private static volatile WorldManagerApi api;

    private WorldNavigationClicks() {
    }

    /// Binds the service used to handle navigation clicks.
    public static void bind(WorldManagerApi manager) {
        api = manager;
    }

    /// Clears the binding and the pending click state.
    public static void unbind() {
        api = null;
        // Pending click state kept by the settings and inventory-group handlers is dropped
        // together with the API.
        WorldSettingsClicks.clear();
        InventoryGroupCommands.clear();
    }

    /// Creates the group list navigation action with only an integer page.
    static ClickEvent groups(int page) {
        return event("groups", null, 0, page);
    }

    static ClickEvent groupInfo(String group) {
        return event("group_info", group, 0, 1);
    }

    static ClickEvent groupWorlds(String group, int page) {
        return event("group_worlds", group, 0, page);
    }

    static ClickEvent worlds(int page) {
        return event("worlds", null, 0, page);
    }

    static ClickEvent worldInfo(int worldId) {
        return worldInfo(worldId, 1);
    }

    static ClickEvent worldInfo(int worldId, int page) {
        return event("world_info", null, worldId, page);
    }

    static ClickEvent worldFlags(int worldId, int page) {
        return event("world_flags", null, worldId, page);
    }

    static ClickEvent inventoryGroups(int page) {
        return event("inventory_groups", null, 0, page);
    }

    static ClickEvent inventoryGroupInfo(String group, int page) {
        return event("inventory_group_info", group, 0, page);
    }

    /**
     * A null source world is encoded as 0, which event leaves out and handle turns back into null.
     */
    static ClickEvent portalLinks(Integer from, int page) {
        return event("portal_links", null, from == null ? 0 : from, page);
    }

    /**
     * world_id is written only when nonzero, and handle reads a missing world_id as 0, so 0 means
     * no world on both sides. A null group is left out and read back as an empty string.
     */
    private static ClickEvent event(String view, String group, int worldId, int page) {
        CompoundTag data = new CompoundTag();
        data.putString("view", view);
        if (group != null) {
            data.putString("group", group);
        }
        if (worldId != 0) {
            data.putInt("world_id", worldId);
        }
        data.putInt("page", page);
        return new ClickEvent.Custom(ID, Optional.of(data));
    }

    /// Executes the permission-checked action bound to one Minecraft component click.
    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        // Other click handlers see the packet first; a true result means they consumed it, and
        // processing stops.
        if (WorldSettingsClicks.handle(player, packet, api)) {
            return;
        }
        if (WorldTemplateApplicationCommands.handle(player, packet, api)) {
            return;
        }
        if (!ID.equals(packet.id())) {
            return;
        }
        // The volatile field is read once into a local, so the rest of this click uses the same
        // instance.
        WorldManagerApi manager = api;
        if (manager == null || !(packet.payload().orElse(null) instanceof CompoundTag data)) {
            return;
        }
        CommandSourceStack source = player.createCommandSourceStack();
        // A missing or unknown view maps to an empty permission, so the click is dropped without a
        // message.
        String permission = switch (data.getStringOr("view", "")) {
            case "groups" -> "group.list";
            case "group_info" -> "group.info";
            case "group_worlds" -> "group.worlds";
            case "worlds" -> "list";
            case "world_info", "world_flags" -> "info";
            case "inventory_groups" -> "inventory.group.list";
            case "inventory_group_info" -> "inventory.group.info";
            case "portal_links" -> "world.link";
            default -> "";
        };
        if (permission.isEmpty() || !CommandPermissions.allowed(source, permission)) {
            return;
        }
        // A missing page defaults to 1. A page outside 1 to 100000 or a group longer than 128
        // characters drops the click, so page 0 does nothing.
        int page = data.getIntOr("page", 1);
        String group = data.getStringOr("group", "");
        if (page < 1 || page > 100_000 || group.length() > 128) {
            return;
        }
        switch (data.getStringOr("view", "")) {
            // Return values are ignored because each command sends its own feedback or error to
            // the player.
            case "groups" -> WorldGroupCommands.list(source, manager, page);
            case "group_info" -> WorldGroupCommands.info(source, manager, group);
            case "group_worlds" -> WorldGroupCommands.worlds(source, manager, group, page);
            case "inventory_groups" -> InventoryGroupCommands.list(source, manager, page);
            case "inventory_group_info" -> InventoryGroupCommands.info(source, manager, group, page);
            case "portal_links" -> {
                // 0 means no source world and is passed as null; a negative id is ignored.
                int worldId = data.getIntOr("world_id", 0);
                if (worldId >= 0) {
                    PortalLinkCommands.list(source, manager, worldId == 0 ? null : worldId, page);
                }
            }
            case "worlds" -> WorldManagerCommands.list(source, manager, page);
            case "world_info" -> {
                // World views need a positive id, which is passed to the command as a decimal
                // string reference.
                int worldId = data.getIntOr("world_id", 0);
                if (worldId > 0) {
                    WorldManagerCommands.info(source, manager, Integer.toString(worldId), page);
                }
            }
            case "world_flags" -> {
                int worldId = data.getIntOr("world_id", 0);
                if (worldId > 0) {
                    WorldManagerCommands.flags(source, manager, Integer.toString(worldId), page);
                }
            }
            default -> player.sendSystemMessage(
                    ChatMessages.playerMessage("commands.world_navigation_clicks.20f4f681b1").withStyle(ChatFormatting.RED)
            );
        }
    }
}
