/*
 * Builds a world catalog from a freshly created default configuration and checks that one text
 * reference can resolve a world by name, by numeric id or by dimension key, and that an unknown
 * name yields NOT_FOUND.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationService;
import pl.mc.hazam.multiworldmanager.modules.catalog.WorldCatalogBuilder;
import pl.mc.hazam.multiworldmanager.modules.discovery.DimensionDiscoveryService;

class WorldReferenceResolverTest {
    @TempDir Path root;

    @Test
    void configuredWorldsResolveByTechnicalNameIdOrDimensionKey() throws Exception {
        // Creating DIM-1 under the save root gives discovery a second dimension beside the
        // overworld; the assertions expect ids 1 and 2 for them.
        Path save = Files.createDirectories(root.resolve("world").resolve("DIM-1"));
        List<DiscoveredDimension> discovered = new DimensionDiscoveryService().discover(save.getParent());
        ConfigurationService files = new ConfigurationService(root.resolve("config"));
        files.bindSaveRoot(save.getParent());
        WorldCatalog catalog = new WorldCatalogBuilder().build(files.loadOrCreate(discovered, "world"), discovered);
        WorldReferenceResolver resolver = new WorldReferenceResolver();

        // The spaces around the name show that input is expected to be trimmed before matching.
        assertEquals(2, resolver.resolve(catalog, " The_Nether ").world().id());
        assertEquals(2, resolver.resolve(catalog, "2").world().id());
        assertEquals(1, resolver.resolve(catalog, "minecraft:overworld").world().id());
        assertEquals(WorldResolution.Status.NOT_FOUND, resolver.resolve(catalog, "lobby").status());
    }
}
