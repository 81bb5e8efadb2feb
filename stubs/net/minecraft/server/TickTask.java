// Stand-in for Minecraft's net.minecraft.server.TickTask (a task queued on the server thread); not the game's code.
package net.minecraft.server;

/** The tick it was queued at is not used: the stand-in runs every queued task at the next chance. */
public class TickTask implements Runnable {
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
