/*
 * Finds the dimensions of a save folder and returns them in a fixed order: the overworld first,
 * then the nether and the end if present, then every other dimension sorted by id. `discover`
 * walks `dimensions/<namespace>/<path...>` for folders holding region, entities or poi data. It
 * falls back to the save root and the DIM-1/DIM1 folders for the standard three.
 * `withRuntimeDefinitions` then merges definitions known at runtime into a list built from disk.
 */
package pl.mc.hazam.multiworldmanager.modules.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;

public final class DimensionDiscoveryService {

    // Runtime definitions only replace disk entries whose folder holds no dimension data.
    public List<DiscoveredDimension> withRuntimeDefinitions(Collection<DiscoveredDimension> disk, Collection<DiscoveredDimension> definitions) {
        // A LinkedHashMap keeps the disk order, so runtime-only ids are appended after all disk
        // entries.
        Map<String, DiscoveredDimension> merged = new LinkedHashMap<>();
        disk.forEach(value -> merged.put(value.id(), value));
        for (DiscoveredDimension definition : definitions) {
            DiscoveredDimension existing = merged.get(definition.id());
            // A disk entry whose folder already holds dimension data wins over the runtime
            // definition with the same id; an entry with an empty folder is replaced in place.
            if (existing != null && looksLikeDimensionDirectory(existing.absoluteDirectory())) {
                continue;
            }
            merged.put(definition.id(), definition);
        }
        return List.copyOf(merged.values());
    }

    public List<DiscoveredDimension> discover(Path primarySaveDirectory) throws IOException {
        Path saveRoot = primarySaveDirectory.toAbsolutePath().normalize();
        // A TreeMap keeps the custom dimensions left over after the standard ones sorted by id.
        Map<String, DiscoveredDimension> dimensionFolders = new TreeMap<>();

        Path dimensionsRoot = saveRoot.resolve("dimensions");
        if (Files.isDirectory(dimensionsRoot)) {
            try (Stream<Path> paths = Files.walk(dimensionsRoot)) {
                // The walk descends into nested folders, so a data folder inside another data
                // folder yields its own id too.
                paths.filter(path -> !path.equals(dimensionsRoot))
                        .filter(Files::isDirectory)
                        .filter(DimensionDiscoveryService::looksLikeDimensionDirectory)
                        .map(path -> toDimension(dimensionsRoot, saveRoot, path))
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(DiscoveredDimension::id))
                        .forEach(dimension -> dimensionFolders.putIfAbsent(dimension.id(), dimension));
            }
        }

        Map<String, DiscoveredDimension> result = new LinkedHashMap<>();
        // `remove` returns null when no folder matched, and the save root itself then stands in as
        // the overworld with directory ".".
        result.put("minecraft:overworld", dimensionFolders.remove("minecraft:overworld"));
        if (result.get("minecraft:overworld") == null) {
            result.put("minecraft:overworld", new DiscoveredDimension("minecraft:overworld", ".", saveRoot));
        }

        addStandard(result, dimensionFolders, "minecraft:the_nether", "DIM-1", saveRoot.resolve("DIM-1"));
        addStandard(result, dimensionFolders, "minecraft:the_end", "DIM1", saveRoot.resolve("DIM1"));
        // Whatever the standard lookups did not remove follows in sorted id order.
        result.putAll(dimensionFolders);
        return List.copyOf(result.values());
    }

    // Prefers a folder under "dimensions", falling back to the legacy DIM folder.
    private static void addStandard(Map<String, DiscoveredDimension> result, Map<String, DiscoveredDimension> dimensionFolders, String id, String legacyRelative, Path legacyPath) {
        DiscoveredDimension explicit = dimensionFolders.remove(id);
        if (explicit != null) {
            result.put(id, explicit);
        } else if (Files.isDirectory(legacyPath)) {
            result.put(id, new DiscoveredDimension(id, legacyRelative, legacyPath.toAbsolutePath().normalize()));
        }
    }

    private static boolean looksLikeDimensionDirectory(Path path) {
        return Files.isDirectory(path.resolve("region"))
                || Files.isDirectory(path.resolve("entities"))
                || Files.isDirectory(path.resolve("poi"));
    }

    // Builds "namespace:path/segments" from dimensions/<namespace>/<path...>.
    private static DiscoveredDimension toDimension(Path dimensionsRoot, Path saveRoot, Path path) {
        Path relative = dimensionsRoot.relativize(path);
        // A folder directly under `dimensions` is only a namespace and gives no id; for example
        // `dimensions/mymod/sky/deep` becomes `mymod:sky/deep`.
        if (relative.getNameCount() < 2) {
            return null;
        }
        String namespace = relative.getName(0).toString().toLowerCase(Locale.ROOT);
        StringBuilder value = new StringBuilder();
        for (int index = 1; index < relative.getNameCount(); index++) {
            if (!value.isEmpty()) {
                value.append('/');
            }
            value.append(relative.getName(index).toString().toLowerCase(Locale.ROOT));
        }
        // Backslashes become slashes, so the stored directory is the same on every platform.
        String directory = saveRoot.relativize(path).toString().replace('\\', '/');
        return new DiscoveredDimension(namespace + ":" + value, directory, path.toAbsolutePath().normalize());
    }
}
