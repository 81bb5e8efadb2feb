package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;

/** Schedules work on the server thread at the current tick. */
final class MinecraftServerTasks {
    private MinecraftServerTasks() {
    }

    /**
     * The task is queued with the current tick count and runs on the server thread.
     */
    static void enqueue(MinecraftServer server, Runnable action) {
        server.schedule(new TickTask(server.getTickCount(), action));
    }
}
