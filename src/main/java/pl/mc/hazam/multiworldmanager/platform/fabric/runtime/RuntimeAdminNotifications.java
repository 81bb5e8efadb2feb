/*
 * Shows a world's generation notices, as produced by WorldgenNoticeFormatter, to operators in
 * chat. announce logs each notice line as a warning and offers it to every online player. onJoin
 * offers the same lines to one player as they join.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenNoticeFormatter;
import pl.mc.hazam.multiworldmanager.platform.fabric.command.ChatMessages;

public final class RuntimeAdminNotifications {
    private RuntimeAdminNotifications() {}

    public static void announce(MinecraftServer server, WorldCatalogEntry world) {
        for (String line : WorldgenNoticeFormatter.notices(world)) {
            LoggerFactory.getLogger("HazamMultiworldMenager").warn(line);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                send(player, line);
            }
        }
    }

    public static void onJoin(ServerPlayer player, WorldCatalogEntry world) {
        for (String line : WorldgenNoticeFormatter.notices(world)) {
            send(player, line);
        }
    }

    private static void send(ServerPlayer player, String line) {
        // Only players whose command source passes the gamemaster permission level receive the
        // line, styled yellow; everyone else gets nothing.
        if (Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
            player.sendSystemMessage(ChatMessages.playerText(line).withStyle(ChatFormatting.YELLOW));
        }
    }
}
