// Stand-in for Minecraft's net.minecraft.server.players.ServerOpListEntry (one operator); not the game's code.
package net.minecraft.server.players;

public class ServerOpListEntry {
    private final NameAndId user;

    public ServerOpListEntry(NameAndId user) {
        this.user = user;
    }

    public NameAndId getUser() {
        return user;
    }
}
