// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket (where the client moved its player); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<Object> {
}
