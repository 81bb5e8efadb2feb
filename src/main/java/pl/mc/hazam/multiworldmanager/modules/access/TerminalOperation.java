package pl.mc.hazam.multiworldmanager.modules.access;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

/** Exactly one result for an asynchronous complete-or-cancel operation. */
public final class TerminalOperation<T> {

    private final CompletableFuture<T> result = new CompletableFuture<>();

    private final AtomicBoolean claimed = new AtomicBoolean();

    private final AtomicBoolean cancelled = new AtomicBoolean();

    public CompletableFuture<T> result() {
        return result;
    }

    public boolean cancelled() {
        return cancelled.get();
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Runs the action once, using the recovery on a synchronous failure, and forwards its outcome
     * to the shared result. Cleanup always runs afterwards.
     */
    public void finish(Supplier<? extends CompletionStage<T>> action,
            Function<Throwable, ? extends CompletionStage<T>> recovery, Runnable cleanup) {
        // Only the first finish or stop proceeds. An earlier stop has already set the flag, so
        // this call returns without running the action or cleanup.
        if (!claimed.compareAndSet(false, true)) {
            return;
        }
        try {
            CompletionStage<T> next;
            try {
                next = action.get();
            } catch (Throwable failure) {
                next = recovery.apply(failure);
            }
            // Forwarding is asynchronous, so the cleanup below can run before the result
            // completes.
            next.whenComplete((value, failure) -> {
                if (failure == null) {
                    result.complete(value);
                } else {
                    result.completeExceptionally(failure);
                }
            });
        } catch (Throwable failure) {
            result.completeExceptionally(failure);
        } finally {
            try {
                cleanup.run();
            } catch (Throwable failure) {
                // Takes effect only while the result is still open; a value already forwarded is
                // kept.
                result.completeExceptionally(failure);
            }
        }
    }

    /**
     * Cancels the operation and, if no finish or stop has claimed it yet, runs the cleanup and
     * completes with the given result.
     */
    public void stop(T stoppedResult, Runnable cleanup) {
        cancel();
        if (!claimed.compareAndSet(false, true)) {
            return;
        }
        try {
            cleanup.run();
        } finally {
            // Completes even if cleanup throws.
            result.complete(stoppedResult);
        }
    }
}
