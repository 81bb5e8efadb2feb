// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundClientCommandPacket (a client request such as respawning); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<Object> {
    public enum Action {
        PERFORM_RESPAWN
    }
}
