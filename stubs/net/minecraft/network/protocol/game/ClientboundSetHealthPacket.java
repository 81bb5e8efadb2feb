// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHealthPacket (health and food); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<Object> {
}
