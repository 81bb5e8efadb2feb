// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket (the selected hotbar slot); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet<Object> {
}
