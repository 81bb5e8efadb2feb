// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundGameEventPacket (a change of rain, thunder and the like); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<Object> {
    public enum Type {
        START_RAINING, STOP_RAINING, RAIN_LEVEL_CHANGE, THUNDER_LEVEL_CHANGE
    }
}
