// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundChangeDifficultyPacket (the difficulty shown to the client); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.Difficulty;

public record ClientboundChangeDifficultyPacket(Difficulty difficulty, boolean locked) implements Packet<Object> {
}
