// Stand-in for Minecraft's net.minecraft.server.players.ServerOpList (the server operators); not the game's code.
package net.minecraft.server.players;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Keyed by player id, so a lookup by id finds an operator whatever name it carries. */
public class ServerOpList {
    private final Map<UUID, ServerOpListEntry> entries = new LinkedHashMap<>();

    public void add(ServerOpListEntry entry) {
        entries.put(entry.getUser().id(), entry);
    }

    public ServerOpListEntry get(NameAndId user) {
        return entries.get(user.id());
    }

    public Collection<ServerOpListEntry> getEntries() {
        return entries.values();
    }
}
