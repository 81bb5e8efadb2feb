// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (the play phase of a player's connection); not the game's code.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    @Override
    protected GameProfile playerProfile() {
        return player.getGameProfile();
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public void tick() {
        player.doTick();
    }

    /** The client moved its player. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    /** The client selected a hotbar slot. */
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.slot() >= 0 && packet.slot() < 9) {
            player.getInventory().setSelectedSlot(packet.slot());
        }
    }

    /** A dead player asks to respawn; the player list puts a new player entity in its place. */
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.action() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && !player.isAlive()) {
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        }
    }

    /** The player leaves: the player list saves and removes it. */
    @Override
    public void onDisconnect(Component reason) {
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
