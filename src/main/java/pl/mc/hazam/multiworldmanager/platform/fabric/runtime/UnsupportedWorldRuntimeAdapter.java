/*
 * A WorldRuntimeAdapter that reports itself unsupported. load, save and unload each return an
 * already-failed future carrying UnsupportedOperationException with REASON instead of throwing, so
 * callers see the failure through the completion stage.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeAdapter;
import pl.mc.hazam.multiworldmanager.modules.lifecycle.WorldRuntimeHandle;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class UnsupportedWorldRuntimeAdapter implements WorldRuntimeAdapter {
    /**
     * Resolved in English once, when the class initialises, and shared by unsupportedReason and
     * every failed future.
     */
    public static final String REASON =
            Messages.english("messages.unsupported_world_runtime_adapter.61b3e07c8b");

    @Override
    public boolean supported() {
        return false;
    }

    @Override
    public String unsupportedReason() {
        return REASON;
    }

    @Override
    public CompletionStage<WorldRuntimeHandle> load(int worldId) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(REASON));
    }

    @Override
    public CompletionStage<Void> save(WorldRuntimeHandle handle) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(REASON));
    }

    @Override
    public CompletionStage<Void> unload(WorldRuntimeHandle handle) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(REASON));
    }
}
