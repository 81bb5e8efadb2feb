package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

/** Lets pending generation work held by a chunk holder be cancelled. */
public interface ManagedGenerationHolder {
    /**
     * Cancels generation work still pending on this holder.
     */
    void hazam$cancelPending();
}
