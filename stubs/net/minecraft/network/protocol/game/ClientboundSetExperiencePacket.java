// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetExperiencePacket (the experience bar); not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel)
        implements Packet<Object> {
}
