// Stand-in for Minecraft's dedicated server (net.minecraft.server.MinecraftServer); not the game's code.
package net.minecraft.server;

public class MinecraftServer {
}
