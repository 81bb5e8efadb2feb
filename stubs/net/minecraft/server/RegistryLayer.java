// Stand-in for Minecraft's net.minecraft.server.RegistryLayer (the layers of a server's registries); not the game's code.
package net.minecraft.server;

public enum RegistryLayer {
    STATIC, WORLDGEN, DIMENSIONS, RELOADABLE
}
