// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents; not Fabric's code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Fired when the server adds a level or removes one. */
public final class ServerLevelEvents {
    public static final Event<Load> LOAD = new Event<>(listeners -> (server, level) -> {
        for (Load listener : listeners) listener.onLevelLoad(server, level);
    });
    public static final Event<Unload> UNLOAD = new Event<>(listeners -> (server, level) -> {
        for (Unload listener : listeners) listener.onLevelUnload(server, level);
    });

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLevelLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
