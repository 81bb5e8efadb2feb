/*
 * Keeps inventory-groups.yml in step with the world catalog and persists edits to it. Both public
 * methods run under the instance lock and turn model errors into ConfigException through parse.
 * After a write they read the file back, so what they return is the parsed disk content.
 * synchronize brings the file up to date with the catalog; commit applies an edit only if the file
 * still matches the configuration the edit started from.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import pl.mc.hazam.multiworldmanager.modules.playerdata.inventory.InventoryGroupsConfiguration;

/**
 * Reads and atomically writes inventory-groups.yml. An invalid or unreadable file is reported
 * and left untouched.
 */
public final class InventoryGroupsConfigurationStore {
    public static final String FILE = "inventory-groups.yml";

    private final Path directory;

    public InventoryGroupsConfigurationStore(Path configurationDirectory) {
        this.directory = configurationDirectory.toAbsolutePath().normalize();
    }

    /**
     * Reads the file, or starts from the default document when there is none, adds every catalog
     * world missing from it to main, and writes the result only when it differs from the file.
     */
    public synchronized InventoryGroupsConfiguration synchronize(Set<Integer> catalogWorldIds) throws ConfigException {
        Path file = directory.resolve(FILE);
        boolean exists = Files.exists(file, LinkOption.NOFOLLOW_LINKS);
        // A present but invalid file fails here, before anything is written. A missing one is
        // built from the defaults through the same parser, so the defaults are validated too.
        InventoryGroupsConfiguration loaded = exists
                ? read(file) : parse(() -> InventoryGroupsConfiguration.from(defaultsDocument()));
        InventoryGroupsConfiguration reconciled = parse(() -> loaded.reconcile(catalogWorldIds));
        // When the file exists and reconcile added nothing, no write happens; a missing file is
        // always written, even for an empty catalog.
        if (exists && reconciled.documentCopy().equals(loaded.documentCopy())) {
            return loaded;
        }
        return write(file, reconciled);
    }

    /** Persists next in place of current and returns what the file holds afterwards. */
    public synchronized InventoryGroupsConfiguration commit(InventoryGroupsConfiguration current,
            InventoryGroupsConfiguration next) throws ConfigException {
        Path file = directory.resolve(FILE);
        // The whole document read now is compared with the one current holds, so a change made to
        // the file after current was read makes the commit fail instead of being overwritten.
        if (!read(file).documentCopy().equals(current.documentCopy())) {
            throw new ConfigException(FILE + " changed on disk since it was read; nothing was written");
        }
        return write(file, next);
    }

    private static InventoryGroupsConfiguration write(Path file, InventoryGroupsConfiguration configuration)
            throws ConfigException {
        try {
            // Creating the parent lets the first write succeed when the configuration directory
            // does not exist yet.
            Files.createDirectories(file.getParent());
            YamlFile.write(file, YamlFile.dump(configuration.documentCopy()));
        } catch (IOException failure) {
            throw new ConfigException(FILE + ": " + failure.getMessage(), failure);
        }
        return read(file);
    }

    private static InventoryGroupsConfiguration read(Path file) throws ConfigException {
        try {
            Map<String, Object> document = YamlFile.read(file);
            return parse(() -> InventoryGroupsConfiguration.from(document));
        } catch (IOException failure) {
            throw new ConfigException(FILE + ": " + failure.getMessage(), failure);
        }
    }

    /** The document model reports invalid content as IllegalArgumentException. */
    private static InventoryGroupsConfiguration parse(Supplier<InventoryGroupsConfiguration> parser)
            throws ConfigException {
        try {
            // Only IllegalArgumentException is wrapped; other runtime exceptions propagate
            // unchanged.
            return parser.get();
        } catch (IllegalArgumentException invalid) {
            throw new ConfigException(invalid.getMessage(), invalid);
        }
    }

    private static Map<String, Object> defaultsDocument() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schema_version", InventoryGroupsConfiguration.SCHEMA_VERSION);
        root.put("default_group", InventoryGroupsConfiguration.MAIN);
        root.put("groups", Map.of(InventoryGroupsConfiguration.MAIN, Map.of("name", InventoryGroupsConfiguration.MAIN)));
        root.put("worlds", Map.of());
        return root;
    }
}
