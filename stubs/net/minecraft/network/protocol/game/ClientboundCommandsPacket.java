// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundCommandsPacket (the command tree a player may use); not the game's code.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

/** The visible nodes as space-separated paths, e.g. "hworld list". */
public record ClientboundCommandsPacket(List<String> visiblePaths) implements Packet<Object> {
}
