// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl (the server side of a connection, in any phase); not the game's code.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;

public abstract class ServerCommonPacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerCommonPacketListenerImpl.class);

    protected final MinecraftServer server;
    protected final Connection connection;
    private final int latency;
    private final boolean transferred;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.latency = cookie.latency();
        this.transferred = cookie.transferred();
    }

    protected abstract GameProfile playerProfile();

    /** Called each server tick while connected. */
    public abstract void tick();

    /** Called once, on the server thread, after the connection closed. */
    public abstract void onDisconnect(Component reason);

    protected CommonListenerCookie createCookie(ClientInformation clientInformation) {
        return new CommonListenerCookie(playerProfile(), latency, clientInformation, transferred);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void disconnect(Component reason) {
        send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
    }

    /** A click on a custom chat action; no handler of the game's own claims one. */
    public void handleCustomClickAction(ServerboundCustomClickActionPacket packet) {
        LOGGER.debug("Custom click action {} from {}", packet.id(), playerProfile().name());
    }
}
