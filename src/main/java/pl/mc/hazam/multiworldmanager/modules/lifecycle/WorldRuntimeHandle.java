package pl.mc.hazam.multiworldmanager.modules.lifecycle;

/** A loaded world as the runtime adapter knows it. */
public interface WorldRuntimeHandle {
    int worldId();
}
