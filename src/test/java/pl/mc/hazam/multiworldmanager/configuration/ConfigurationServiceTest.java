/*
 * Drives ConfigurationService against a real save directory in a temporary root: defaults written
 * on first start, reconciling a newly found dimension, rolling back a group edit whose publish
 * fails, and refusing a file that no longer parses. Each test builds its save with save() and
 * binds it with files(), then reads the disk back through readExisting, so assertions check what
 * was written rather than what is held in memory.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.configuration.validation.ConfigurationValidator;
import pl.mc.hazam.multiworldmanager.modules.discovery.DimensionDiscoveryService;
import pl.mc.hazam.multiworldmanager.modules.grouping.ConfigurationGroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.grouping.WorldGroupingService;

class ConfigurationServiceTest {
    @TempDir Path root;

    /**
     * Adds DIM-1 and DIM1 beside the overworld so discovery reports three dimensions, which the
     * first test expects as worlds 1, 2 and 3.
     */
    private Path save() throws Exception {
        Path save = Files.createDirectories(root.resolve("world"));
        Files.createDirectories(save.resolve("DIM-1"));
        Files.createDirectories(save.resolve("DIM1"));
        return save;
    }

    /**
     * Keeps the config directory beside the save, not inside it, and binds the save root before
     * any load; the first test later finds a world marker inside DIM-1.
     */
    private ConfigurationService files(Path save) {
        ConfigurationService files = new ConfigurationService(root.resolve("config"));
        files.bindSaveRoot(save);
        return files;
    }

    @Test
    void firstStartWritesValidDefaultsThatReadBack() throws Exception {
        Path save = save();
        List<DiscoveredDimension> discovered = new DimensionDiscoveryService().discover(save);
        ConfigurationService files = files(save);
        files.loadOrCreate(discovered, "world");

        ConfigurationBundle read = files.readExisting();
        assertEquals(MainConfiguration.from(MainConfiguration.defaultsDocument()), read.main());
        assertEquals(WorldGroupsConfiguration.from(WorldGroupsConfiguration.defaults(discovered, "world")).documentCopy(),
                read.worldGroups().documentCopy());
        assertEquals(Set.of(1, 2, 3), read.worldGroups().worlds().keySet());
        assertTrue(new ConfigurationValidator().validate(read, discovered, save).valid());
        // The marker inside DIM-1 is expected to record world id 2.
        assertTrue(Files.readString(save.resolve("DIM-1").resolve(ConfigurationService.WORLD_MARKER)).contains("world_id: 2"));
    }

    @Test
    void reconcileSavesNewDimensionsInQuarantine() throws Exception {
        Path save = save();
        ConfigurationService files = files(save);
        ConfigurationBundle bundle = files.loadOrCreate(new DimensionDiscoveryService().discover(save), "world");
        // A namespaced dimension with a region folder appears only after the first load, so the
        // second discovery has one dimension more than the bundle.
        Files.createDirectories(save.resolve("dimensions/othermod/sky/region"));
        List<DiscoveredDimension> discovered = new DimensionDiscoveryService().discover(save);

        // Ids 1 to 3 are taken, so the new dimension gets 4; it is reported with the external
        // label and is placed in the quarantine group.
        assertEquals(List.of(new ReconciledWorld(4, "othermod:sky", "external")),
                files.reconcile(bundle, discovered).addedWorlds());
        ConfigurationBundle read = files.readExisting();
        assertEquals(List.of(4), read.worldGroups().groups().get(WorldGroupsConfiguration.QUARANTINE_GROUP).worlds());
        // Reconciling the saved bundle against the same discovery again finds nothing to add, so
        // changed() is false.
        assertFalse(files.reconcile(read, discovered).changed());
    }

    @Test
    void refusedGroupEditRestoresTheFile() throws Exception {
        Path save = save();
        List<DiscoveredDimension> discovered = new DimensionDiscoveryService().discover(save);
        ConfigurationService files = files(save);
        ConfigurationBundle bundle = files.loadOrCreate(discovered, "world");
        Path groupsFile = files.directory().resolve(ConfigurationService.GROUPS_FILE);
        byte[] before = Files.readAllBytes(groupsFile);
        ConfigurationValidator validator = new ConfigurationValidator();
        // While set, the publish callback throws ConfigException, so the first create fails at the
        // point the repository tries to publish.
        AtomicBoolean refuse = new AtomicBoolean(true);
        WorldGroupingService grouping = new WorldGroupingService(new ConfigurationGroupingRepository(files, bundle,
                validator.validate(bundle, discovered, save), candidate -> validator.validate(candidate, discovered, save),
                snapshot -> {
                    if (refuse.get()) throw new ConfigException("publish refused");
                }, () -> true), line -> {});

        assertFalse(grouping.create("survival", "Survival", "tester").successful());
        // The groups file is byte for byte as before, so a refused publish must leave no partial
        // write behind.
        assertArrayEquals(before, Files.readAllBytes(groupsFile));
        refuse.set(false);
        assertTrue(grouping.create("survival", "Survival", "tester").successful());
        assertTrue(files.readExisting().worldGroups().groups().containsKey("survival"));
    }

    @Test
    void unparsableFileIsRefusedOnReload() throws Exception {
        Path save = save();
        ConfigurationService files = files(save);
        files.loadOrCreate(new DimensionDiscoveryService().discover(save), "world");
        // An unclosed flow sequence makes the main file unparsable YAML.
        Files.writeString(files.directory().resolve(ConfigurationService.MAIN_FILE), "schema_version: [2\n");

        ConfigException failure = assertThrows(ConfigException.class, files::readExisting);
        assertTrue(failure.getMessage().startsWith(ConfigurationService.MAIN_FILE));
    }
}
