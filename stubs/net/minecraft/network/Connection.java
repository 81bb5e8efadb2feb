// Stand-in for Minecraft's net.minecraft.network.Connection (a player's connection); not the game's code.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

/**
 * There is no network: packets sent to the client are kept in order for whoever plays the client,
 * and the server ticks the connection's listener. A disconnect is handled at the next tick.
 */
public class Connection {
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private ServerCommonPacketListenerImpl listener;
    private boolean connected = true;
    private boolean disconnectionHandled;
    private Component disconnectReason;

    /** Server-side connections receive {@link PacketFlow#SERVERBOUND} packets; there is no other kind here. */
    public Connection(PacketFlow receiving) {
    }

    public void setListener(ServerCommonPacketListenerImpl listener) {
        this.listener = listener;
    }

    /** A disconnect packet also closes the connection, as the client leaves when told to. */
    public void send(Packet<?> packet) {
        if (connected) {
            sentPackets.add(packet);
            if (packet instanceof ClientboundDisconnectPacket disconnect) {
                disconnect(disconnect.reason());
            }
        }
    }

    /** Every packet sent to the client so far, oldest first. */
    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect(Component reason) {
        if (connected) {
            connected = false;
            disconnectReason = reason;
        }
    }

    /** Ticks the listener while connected; once disconnected, tells the listener once. */
    public void tick() {
        if (connected) {
            if (listener != null) {
                listener.tick();
            }
        } else {
            handleDisconnection();
        }
    }

    public void handleDisconnection() {
        if (!connected && !disconnectionHandled) {
            disconnectionHandled = true;
            if (listener != null) {
                listener.onDisconnect(disconnectReason);
            }
        }
    }
}
