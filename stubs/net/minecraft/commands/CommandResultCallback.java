// Stand-in for Minecraft's net.minecraft.commands.CommandResultCallback (told how a command ended); not the game's code.
package net.minecraft.commands;

@FunctionalInterface
public interface CommandResultCallback {
    CommandResultCallback EMPTY = (success, result) -> {
    };

    void onResult(boolean success, int result);
}
