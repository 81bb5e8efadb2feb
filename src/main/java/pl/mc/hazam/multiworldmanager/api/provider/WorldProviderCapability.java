package pl.mc.hazam.multiworldmanager.api.provider;

/** Operations a provider may perform through the core API. */
public enum WorldProviderCapability {
    /**
     * WorldProviderDescriptor.capabilities always returns both values.
     */
    OBSERVE,
    GROUP
}
