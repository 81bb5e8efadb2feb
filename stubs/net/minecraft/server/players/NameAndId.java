// Stand-in for Minecraft's net.minecraft.server.players.NameAndId (a player's id and name); not the game's code.
package net.minecraft.server.players;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
