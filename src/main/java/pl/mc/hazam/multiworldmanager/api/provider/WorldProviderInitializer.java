/*
 * A single-method callback that is handed the WorldManagerApi, usable as a lambda.
 */
package pl.mc.hazam.multiworldmanager.api.provider;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;

@FunctionalInterface
public interface WorldProviderInitializer {
    void initialize(WorldManagerApi api);
}
