/*
 * Checks that synchronizing the inventory groups file assigns worlds to main and leaves an invalid
 * file untouched.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryGroupsConfigurationStoreTest {
    @TempDir Path directory;

    @Test
    void newWorldsJoinMainAndAnInvalidFileIsLeftAlone() throws Exception {
        new InventoryGroupsConfigurationStore(directory).synchronize(Set.of(1, 2));
        // Synchronizing only world 2 still returns world 1, so a world absent from the set keeps
        // its earlier assignment.
        assertEquals(Map.of(1, "main", 2, "main"),
                new InventoryGroupsConfigurationStore(directory).synchronize(Set.of(2)).assignments());

        Path file = directory.resolve(InventoryGroupsConfigurationStore.FILE);
        // An unsupported schema version makes synchronize throw, and the file keeps exactly the
        // text written here.
        Files.writeString(file, "schema_version: 9\n");
        assertThrows(ConfigException.class, () -> new InventoryGroupsConfigurationStore(directory).synchronize(Set.of(1)));
        assertEquals("schema_version: 9\n", Files.readString(file));
    }
}
