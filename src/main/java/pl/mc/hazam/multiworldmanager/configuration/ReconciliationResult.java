package pl.mc.hazam.multiworldmanager.configuration;

import java.util.List;

/** Whether reconcile changed the document, and the worlds it added in id order of allocation. */
public record ReconciliationResult(boolean changed, List<ReconciledWorld> addedWorlds) {
    public ReconciliationResult {
        addedWorlds = List.copyOf(addedWorlds);
    }
}
