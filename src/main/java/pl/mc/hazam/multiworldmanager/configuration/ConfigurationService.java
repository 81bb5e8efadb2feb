package pl.mc.hazam.multiworldmanager.configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;

/**
 * Owns the main configuration file and the world groups file in the configuration directory, and
 * the hworld-world.yml marker that names the configured world inside each world folder.
 * Every write is atomic; transactions read the written file back, let the caller verify what was
 * read, and put the previous file and markers back when anything fails.
 */
public final class ConfigurationService {
    public static final String MAIN_FILE = "config.yml";
    public static final String GROUPS_FILE = "world-groups.yml";
    public static final String WORLD_MARKER = "hworld-world.yml";

    /** Returns the new player limit tree for the current one. */
    @FunctionalInterface
    public interface PolicyEdit {
        Map<String, Object> apply(Map<String, Object> raw) throws ConfigException;
    }

    /** Checks the configuration read back from the written files; throwing rolls the write back. */
    @FunctionalInterface
    public interface Verification<T> {
        T verify(ConfigurationBundle parsed) throws ConfigException;
    }

    private final Path directory;
    /** World ids whose folder was moved, mapped to the folder's new location. */
    private final Map<Integer, Path> relocated = new ConcurrentHashMap<>();
    private volatile Path saveRoot;

    public ConfigurationService(Path configurationDirectory) {
        this.directory = configurationDirectory.toAbsolutePath().normalize();
    }

    public Path directory() {
        return directory;
    }

    /** World folders, and with them the markers, are resolved against this save directory. */
    public void bindSaveRoot(Path save) {
        saveRoot = save.toAbsolutePath().normalize();
    }

    /**
     * Creates the directory and any missing file with defaults (the world groups from the
     * discovered dimensions), then reads both files.
     */
    public synchronized ConfigurationBundle loadOrCreate(
            Collection<DiscoveredDimension> discovered, String primarySaveName) throws ConfigException, IOException {
        Files.createDirectories(directory);
        Path main = directory.resolve(MAIN_FILE);
        if (!Files.exists(main, LinkOption.NOFOLLOW_LINKS)) {
            YamlFile.write(main, YamlFile.dump(MainConfiguration.defaultsDocument()));
        }
        Path groups = directory.resolve(GROUPS_FILE);
        boolean created = !Files.exists(groups, LinkOption.NOFOLLOW_LINKS);
        if (created) {
            YamlFile.write(groups, YamlFile.dump(WorldGroupsConfiguration.defaults(discovered, primarySaveName)));
        }
        ConfigurationBundle bundle = read();
        if (created) markWorlds(bundle.worldGroups(), new LinkedHashMap<>());
        return bundle;
    }

    /** Reads both files again and creates nothing. */
    public synchronized ConfigurationBundle readExisting() throws ConfigException {
        try {
            return read();
        } catch (IOException failure) {
            throw new ConfigException(failure.getMessage(), failure);
        }
    }

    /**
     * Adds newly discovered dimensions to the bundle's own world groups document, in place, and
     * saves the file when that changed it.
     */
    public synchronized ReconciliationResult reconcile(
            ConfigurationBundle bundle, Collection<DiscoveredDimension> discovered) throws ConfigException, IOException {
        ReconciliationResult result = bundle.worldGroups().reconcile(discovered, bundle.main().managedNamespaces());
        if (result.changed()) {
            YamlFile.write(directory.resolve(GROUPS_FILE), YamlFile.dump(bundle.worldGroups().raw()));
            markWorlds(bundle.worldGroups(), new LinkedHashMap<>());
        }
        return result;
    }

    /** Writes the candidate world groups and verifies them as read back with the current main file. */
    public synchronized <T> T writeGroupsTransaction(ConfigurationBundle current,
            WorldGroupsConfiguration candidate, Verification<T> verification) throws ConfigException {
        return transaction(directory.resolve(GROUPS_FILE), YamlFile.dump(candidate.raw()),
                parsed -> new ConfigurationBundle(current.main(), WorldGroupsConfiguration.from(parsed)), verification);
    }

    /**
     * Replaces the player limit section of the main file with the edited tree and verifies the
     * main file as read back with the current world groups.
     */
    public synchronized <T> T writeFullWorldPolicyTransaction(ConfigurationBundle current, PolicyEdit edit,
            Verification<T> verification) throws ConfigException {
        Path file = directory.resolve(MAIN_FILE);
        Map<String, Object> root;
        try {
            root = YamlFile.read(file);
        } catch (IOException failure) {
            throw new ConfigException(failure.getMessage(), failure);
        }
        root.put(MainConfiguration.PLAYER_LIMIT, edit.apply(
                ConfigValues.optionalMap(root, MainConfiguration.PLAYER_LIMIT, "config")));
        return transaction(file, YamlFile.dump(root),
                parsed -> new ConfigurationBundle(MainConfiguration.from(parsed), current.worldGroups()), verification);
    }

    /**
     * Records that the folder of world oldId now lives at newFolder, so its marker is looked for
     * there. The returned callback drops the record.
     */
    public Runnable relocatedWorld(int oldId, Path newFolder) {
        Path folder = newFolder.toAbsolutePath().normalize();
        relocated.put(oldId, folder);
        return () -> relocated.remove(oldId, folder);
    }

    @FunctionalInterface
    private interface Reader {
        ConfigurationBundle read(Map<String, Object> parsed) throws ConfigException;
    }

    private <T> T transaction(Path file, byte[] bytes, Reader reader, Verification<T> verification)
            throws ConfigException {
        byte[] previous;
        try {
            previous = Files.readAllBytes(file);
            YamlFile.write(file, bytes);
        } catch (IOException failure) {
            throw new ConfigException(failure.getMessage(), failure);
        }
        Map<Path, byte[]> markers = new LinkedHashMap<>();
        try {
            ConfigurationBundle parsed = reader.read(YamlFile.read(file));
            markWorlds(parsed.worldGroups(), markers);
            return verification.verify(parsed);
        } catch (IOException | ConfigException | RuntimeException failure) {
            try {
                YamlFile.write(file, previous);
            } catch (IOException restore) {
                failure.addSuppressed(restore);
            }
            try {
                restoreMarkers(markers);
            } catch (IOException restore) {
                failure.addSuppressed(restore);
            }
            if (failure instanceof ConfigException configuration) throw configuration;
            if (failure instanceof RuntimeException runtime) throw runtime;
            throw new ConfigException(failure.getMessage(), failure);
        }
    }

    private ConfigurationBundle read() throws ConfigException, IOException {
        return new ConfigurationBundle(
                MainConfiguration.from(YamlFile.read(directory.resolve(MAIN_FILE))),
                WorldGroupsConfiguration.from(YamlFile.read(directory.resolve(GROUPS_FILE))));
    }

    /**
     * Writes a marker naming the world into every existing world folder inside the save whose
     * marker is missing or different. Folders are never created. The earlier content of each
     * marker written (null when there was none) is added to previous.
     */
    private void markWorlds(WorldGroupsConfiguration groups, Map<Path, byte[]> previous)
            throws ConfigException, IOException {
        Path save = saveRoot;
        if (save == null) return;
        for (WorldDefinition world : groups.worlds().values()) {
            Path folder = relocated.getOrDefault(world.id(), save.resolve(world.directory()).normalize());
            if (!folder.startsWith(save) || !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) continue;
            Map<String, Object> marker = new LinkedHashMap<>();
            marker.put("world_id", world.id());
            marker.put("dimension_key", world.dimensionKey());
            byte[] bytes = YamlFile.dump(marker);
            Path file = folder.resolve(WORLD_MARKER);
            byte[] existing = Files.exists(file, LinkOption.NOFOLLOW_LINKS) ? Files.readAllBytes(file) : null;
            if (Arrays.equals(bytes, existing)) continue;
            previous.putIfAbsent(file, existing);
            YamlFile.write(file, bytes);
        }
    }

    private static void restoreMarkers(Map<Path, byte[]> previous) throws IOException {
        for (Map.Entry<Path, byte[]> marker : previous.entrySet()) {
            if (marker.getValue() == null) Files.deleteIfExists(marker.getKey());
            else YamlFile.write(marker.getKey(), marker.getValue());
        }
    }
}
