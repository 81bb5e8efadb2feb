// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent (a chat hover action); not the game's code.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
