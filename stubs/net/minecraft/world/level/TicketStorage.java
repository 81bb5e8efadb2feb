// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage (the chunk tickets of a level); not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.TicketType;

public class TicketStorage {
    private final Map<Long, List<Ticket>> tickets = new LinkedHashMap<>();

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(pos.pack(), ignored -> new ArrayList<>()).add(new Ticket(type, radius));
    }

    /** Removes one matching ticket. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        List<Ticket> atPos = tickets.get(pos.pack());
        if (atPos == null) return;
        atPos.remove(new Ticket(type, radius));
        if (atPos.isEmpty()) tickets.remove(pos.pack());
    }

    /** True while a ticket whose type keeps the dimension active is held. */
    public boolean shouldKeepDimensionActive() {
        return tickets.values().stream().flatMap(List::stream).anyMatch(ticket -> ticket.type().shouldKeepDimensionActive());
    }

    private record Ticket(TicketType type, int radius) {
    }
}
