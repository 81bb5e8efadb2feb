// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSystemChatPacket (a system message to a player); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
