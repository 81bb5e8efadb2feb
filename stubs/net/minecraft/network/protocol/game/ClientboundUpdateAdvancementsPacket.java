// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket (advancement changes); not the game's code.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

/**
 * Keeps the collections as passed; the game's packet copies them.
 */
public record ClientboundUpdateAdvancementsPacket(boolean reset, Collection<AdvancementHolder> added,
        Set<Identifier> removed, Map<Identifier, AdvancementProgress> progress, boolean showAdvancements)
        implements Packet<Object> {
}
