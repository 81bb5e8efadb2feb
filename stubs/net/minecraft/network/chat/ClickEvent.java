// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (a chat click action); not the game's code.
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public interface ClickEvent {
    /** Puts the command into the player's chat box without running it. */
    record SuggestCommand(String command) implements ClickEvent {
    }

    /** Sends the id and payload back to the server as a custom click action. */
    record Custom(Identifier id, Optional<Tag> payload) implements ClickEvent {
    }
}
