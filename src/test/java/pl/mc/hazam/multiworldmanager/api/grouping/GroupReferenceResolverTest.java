/*
 * Resolves group references against the group views of a default configuration: a match by key, a
 * match by display name that lands on the quarantine group's key "non", and NOT_FOUND for a group
 * the defaults do not contain.
 */
package pl.mc.hazam.multiworldmanager.api.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationService;
import pl.mc.hazam.multiworldmanager.configuration.validation.ConfigurationValidator;
import pl.mc.hazam.multiworldmanager.modules.discovery.DimensionDiscoveryService;
import pl.mc.hazam.multiworldmanager.modules.grouping.ConfigurationGroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.grouping.WorldGroupingService;

class GroupReferenceResolverTest {
    @TempDir Path root;

    @Test
    void configuredGroupsResolveByKeyOrDisplayName() throws Exception {
        // The save root has no dimension folders, so only the default groups made for what
        // discovery finds there are present.
        Path save = Files.createDirectories(root.resolve("world"));
        List<DiscoveredDimension> discovered = new DimensionDiscoveryService().discover(save);
        ConfigurationService files = new ConfigurationService(root.resolve("config"));
        files.bindSaveRoot(save);
        ConfigurationBundle bundle = files.loadOrCreate(discovered, "world");
        ConfigurationValidator validator = new ConfigurationValidator();
        // The repository gets the loaded bundle, its first validation result and a validator for
        // candidate edits; the publish callback does nothing and log lines are discarded, since
        // only the resulting views are read.
        List<WorldGroupView> groups = new WorldGroupingService(new ConfigurationGroupingRepository(files, bundle,
                validator.validate(bundle, discovered, save), candidate -> validator.validate(candidate, discovered, save),
                snapshot -> {}, () -> true), line -> {}).groups();
        GroupReferenceResolver resolver = new GroupReferenceResolver();

        assertEquals("primary_world", resolver.resolve(groups, "primary_world").group().key());
        assertEquals("non", resolver.resolve(groups, "QUARANTINE").group().key());
        assertEquals(GroupResolution.Status.NOT_FOUND, resolver.resolve(groups, "survival").status());
    }
}
