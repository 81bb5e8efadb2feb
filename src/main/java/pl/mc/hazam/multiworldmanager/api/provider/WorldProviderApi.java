/*
 * Declares how providers are registered and looked up by ID, how a world is registered for a
 * provider with the result arriving later in a future, and how a provider's worlds are listed.
 */
package pl.mc.hazam.multiworldmanager.api.provider;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.lifecycle.WorldOperationResult;

/** Boundary for external world providers and the worlds they register. */
public interface WorldProviderApi {
    void register(WorldProviderDescriptor descriptor);

    List<WorldProviderDescriptor> providers();

    Optional<WorldProviderDescriptor> find(String providerId);

    CompletableFuture<WorldOperationResult> registerWorld(String providerId, ExternalWorldRegistration worldRegistration);

    List<WorldCatalogEntry> worlds(String providerId);
}
