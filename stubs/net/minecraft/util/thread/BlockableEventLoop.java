// Stand-in for Minecraft's net.minecraft.util.thread.BlockableEventLoop (a thread that runs queued tasks); not the game's code.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.CrashReport;

/**
 * Tasks from other threads are queued and run on the owning thread, in order, when it polls them
 * (between ticks, or while it waits in {@link #managedBlock}). On the owning thread
 * {@link #execute} runs at once, unless a queued task is running, in which case it queues too.
 */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private static volatile CrashReport delayedCrash;

    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile Thread waiting;
    private int runningTask;

    protected abstract R wrapRunnable(Runnable runnable);

    protected abstract Thread getRunningThread();

    /** Crashes the loop at its next check, from any thread; used for errors that must not be swallowed. */
    public static void relayDelayCrash(CrashReport report) {
        if (delayedCrash == null) {
            delayedCrash = report;
        }
    }

    /** The crash relayed so far, cleared by reading it. */
    protected static CrashReport takeDelayedCrash() {
        CrashReport report = delayedCrash;
        delayedCrash = null;
        return report;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == getRunningThread();
    }

    @Override
    public void execute(Runnable runnable) {
        if (isSameThread() && runningTask == 0) {
            runnable.run();
        } else {
            schedule(wrapRunnable(runnable));
        }
    }

    public void schedule(R task) {
        pendingRunnables.add(task);
        Thread sleeper = waiting;
        if (sleeper != null) {
            LockSupport.unpark(sleeper);
        }
    }

    /** Runs one queued task; false when none is queued. */
    public boolean pollTask() {
        R task = pendingRunnables.poll();
        if (task == null) {
            return false;
        }
        runningTask++;
        try {
            task.run();
        } finally {
            runningTask--;
        }
        return true;
    }

    public void runAllTasks() {
        while (pollTask()) {
            // keep going until the queue is empty
        }
    }

    /** On the owning thread: runs queued tasks until the condition holds, sleeping while none are queued. */
    public void managedBlock(BooleanSupplier done) {
        if (!isSameThread()) {
            throw new IllegalStateException("managedBlock called off the loop thread");
        }
        while (!done.getAsBoolean()) {
            if (!pollTask()) {
                waiting = Thread.currentThread();
                try {
                    if (pendingRunnables.isEmpty() && !done.getAsBoolean()) {
                        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1));
                    }
                } finally {
                    waiting = null;
                }
            }
        }
    }
}
