// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (a network packet); not the game's code.
package net.minecraft.network.protocol;

/** There is no network: packets are plain values that a connection records. */
public interface Packet<T> {
}
