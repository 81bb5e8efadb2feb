// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow (the direction of a connection); not the game's code.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
