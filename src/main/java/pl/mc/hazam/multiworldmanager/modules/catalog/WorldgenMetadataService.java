/*
 * Edits the worldgen section of a managed world inside the grouping repository's configuration
 * document and commits a new world-groups configuration. Each public operation locks both this
 * service and the repository and rejects unmanaged worlds. It also rejects a catalog entry whose
 * dimension key, directory, dimension type or worldgen properties no longer match the current
 * definition. It then edits a document copy and commits only when the copy differs, returning
 * whether a commit happened. Because a commit usually changes those properties, a caller must
 * rebuild its entry before the next call. Acceptance of detected facts needs metadata_status
 * "AVAILABLE", which only persist writes.
 */
package pl.mc.hazam.multiworldmanager.modules.catalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenApproval;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenInspection;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepositorySnapshot;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Persists worldgen facts in the existing grouping snapshot. */
public final class WorldgenMetadataService {

    /**
     * Supplies the current snapshot, receives commits, and is the monitor every edit here holds,
     * so concurrent edits through the same repository object are serialized.
     */
    private final GroupingRepository repository;

    public WorldgenMetadataService(GroupingRepository repository) {
        this.repository = repository;
    }

    /** Accepts the fingerprint of the configured worldgen, or of the detected one if none is configured. */
    public boolean accept(WorldCatalogEntry inspected) throws ConfigException {
        // A null configured map selects the acceptance branch of editGenerator instead of storing
        // new facts.
        return editGenerator(inspected, null);
    }

    /** Saves operator-entered generator data only when its validation found it available. */
    public boolean configure(
            WorldCatalogEntry inspected,
            WorldgenInspection validated
    ) throws ConfigException {
        // The validated detected map is what gets stored as configured_worldgen, so it must
        // already produce a non-null fingerprint; any other status is refused before any lock is
        // taken.
        if (validated.status() != WorldgenInspection.Status.AVAILABLE
                || WorldgenApproval.fingerprint(validated.detected()) == null) {
            throw new ConfigException(Messages.english("messages.worldgen_metadata_service.ebf5a1aed0"));
        }
        return editGenerator(inspected, validated.detected());
    }

    /**
     * Shared by accept and configure; the service lock plus the repository lock keep the
     * read-check-commit sequence atomic against other edits of the same repository.
     */
    private synchronized boolean editGenerator(
            WorldCatalogEntry inspected,
            Map<String, Object> configured
    ) throws ConfigException {
        synchronized (repository) {
            var groups = repository.current().configuration().worldGroups();
            var world = groups.worlds().get(inspected.id());
            if (world == null || !"managed".equals(world.management())) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.2e3dc6342f"));
            }
            // Refuses entries built from an older snapshot, so facts or fingerprints are never
            // applied to a world whose definition changed since it was inspected.
            if (!world.dimensionKey().equals(inspected.dimensionKey())
                    || !world.directory().equals(inspected.directory())
                    || !Objects.equals(world.dimensionType(), inspected.dimensionType())
                    || !world.worldgen().properties().equals(inspected.worldgen().properties())) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.e3fac5d8b1"));
            }
            // Works on a copy so the live configuration is untouched if any later check throws.
            var candidate = groups.documentCopy();
            @SuppressWarnings("unchecked")
            var worlds = (Map<Object, Object>) candidate.get("worlds");
            // Matches the document key by numeric value, not by boxed type, so a Long key 7
            // matches world id 7; orElseThrow fails if the document lacks the world.
            var id = worlds.keySet().stream()
                    .filter(key -> key instanceof Number number && number.intValue() == world.id())
                    .findFirst()
                    .orElseThrow();
            @SuppressWarnings("unchecked")
            var node = (Map<String, Object>) worlds.get(id);
            @SuppressWarnings("unchecked")
            var generation = (Map<String, Object>) node.get("worldgen");
            // Creates the properties map when the worldgen node has none, so the writes below
            // always have a target.
            @SuppressWarnings("unchecked")
            var properties = (Map<String, Object>) generation.computeIfAbsent("properties", ignored -> new LinkedHashMap<>());
            if (configured != null) {
                // Storing identical configured facts is a no-op and keeps the existing acceptance.
                if (Objects.equals(properties.get("configured_worldgen"), configured)) return false;
                properties.put("configured_worldgen", new LinkedHashMap<>(configured));
                // A new operator-entered fingerprint must never inherit older acceptance.
                properties.remove("accepted_worldgen");
            } else {
                // Detected facts are only accepted when no worldgen is configured and the metadata is available.
                var reviewed = properties.getOrDefault("configured_worldgen", properties.get("detected_worldgen"));
                // getOrDefault means a present configured_worldgen key that is not a map also
                // fails here; detected_worldgen is not consulted in that case.
                if (!(reviewed instanceof Map<?, ?> facts)) {
                    throw new ConfigException(Messages.english("messages.worldgen_metadata_service.aa85cd0d2f"));
                }
                var fingerprint = WorldgenApproval.fingerprint(facts);
                // Configured facts can be accepted whatever the metadata status; detected facts
                // need status "AVAILABLE".
                if (fingerprint == null || (!properties.containsKey("configured_worldgen")
                        && !"AVAILABLE".equals(properties.get("metadata_status")))) {
                    throw new ConfigException(Messages.english("messages.worldgen_metadata_service.aa85cd0d2f"));
                }
                // Replaces any earlier accepted fingerprint.
                properties.put("accepted_worldgen", fingerprint);
            }
            // Compares against a fresh copy, so re-accepting the same fingerprint returns false
            // without a commit.
            if (groups.documentCopy().equals(candidate)) return false;
            repository.commit(WorldGroupsConfiguration.from(candidate));
            return true;
        }
    }

    /** Binds one standard dimension type to an imported world whose metadata is not available. */
    public synchronized boolean confirmImportType(
            WorldCatalogEntry inspected,
            String dimensionType
    ) throws ConfigException {
        // Only the three standard dimension types are accepted, checked before any lock is taken.
        if (!Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end").contains(dimensionType)) {
            throw new ConfigException(Messages.english("messages.worldgen_metadata_service.fea2178663"));
        }
        synchronized (repository) {
            var groups = repository.current().configuration().worldGroups();
            var world = groups.worlds().get(inspected.id());
            if (world == null || !"managed".equals(world.management())) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.dc19c3a3b2"));
            }
            if (!world.dimensionKey().equals(inspected.dimensionKey())
                    || !world.directory().equals(inspected.directory())
                    || !Objects.equals(world.dimensionType(), inspected.dimensionType())
                    || !world.worldgen().properties().equals(inspected.worldgen().properties())) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.d7a18b5880"));
            }
            // A world whose metadata is available keeps its detected type; this path is only for
            // worlds without that metadata.
            if ("AVAILABLE".equals(world.worldgen().properties().get("metadata_status"))) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.fcffe8f214"));
            }
            // A resolved dimension type may only be confirmed, never changed.
            if (!world.dimensionType().endsWith(":unresolved_dimension_type")
                    && !dimensionType.equals(world.dimensionType())) {
                // For example, a world already typed "minecraft:the_nether" may confirm
                // "minecraft:the_nether" but not "minecraft:the_end", while an unresolved
                // placeholder accepts any of the three.
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.6cb2fad7ce"));
            }
            var candidate = groups.documentCopy();
            @SuppressWarnings("unchecked")
            var worlds = (Map<Object, Object>) candidate.get("worlds");
            var id = worlds.keySet().stream()
                    .filter(key -> key instanceof Number number && number.intValue() == world.id())
                    .findFirst()
                    .orElseThrow();
            @SuppressWarnings("unchecked")
            var node = (Map<String, Object>) worlds.get(id);
            node.put("dimension_type", dimensionType);
            // Keeps the environment in step with the type: the_nether -> "nether", the_end ->
            // "end", overworld -> "overworld".
            node.put("environment", switch (dimensionType) {
                case "minecraft:the_nether" -> "nether";
                case "minecraft:the_end" -> "end";
                default -> "overworld";
            });
            @SuppressWarnings("unchecked")
            var generation = (Map<String, Object>) node.get("worldgen");
            @SuppressWarnings("unchecked")
            var properties = (Map<String, Object>) generation.computeIfAbsent("properties", ignored -> new LinkedHashMap<>());
            // Records the confirmed type and a notice in the worldgen properties as well; this
            // changes the properties, so an entry inspected before this call no longer passes the
            // match check afterwards.
            properties.put("import_dimension_type", dimensionType);
            properties.put("dimension_type_notice", Messages.english("messages.worldgen_metadata_service.130f4e1118", dimensionType));
            // Confirming the same type again yields an identical document and returns false.
            if (groups.documentCopy().equals(candidate)) return false;
            repository.commit(WorldGroupsConfiguration.from(candidate));
            return true;
        }
    }


    /** Merges inspected worldgen facts into the current snapshot of a managed world. */
    public synchronized boolean persist(
            WorldCatalogEntry inspected,
            WorldgenInspection facts
    ) throws ConfigException {
        synchronized (repository) {
            var current = repository.current();
            var world = current.configuration().worldGroups().worlds().get(inspected.id());
            if (world == null || !"managed".equals(world.management())) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.1bbe7b05bd"));
            }
            if (!world.dimensionKey().equals(inspected.dimensionKey())
                    || !world.directory().equals(inspected.directory())
                    || !Objects.equals(world.dimensionType(), inspected.dimensionType())
                    || !world.worldgen().properties().equals(inspected.worldgen().properties())) {
                throw new ConfigException(Messages.english("messages.worldgen_metadata_service.d4525ab72e"));
            }
            // Two independent copies: before stays unmodified for the change test, candidate is
            // edited.
            var before = current.configuration().worldGroups().documentCopy();
            var candidate = current.configuration().worldGroups().documentCopy();
            @SuppressWarnings("unchecked")
            var worlds = (Map<Object, Object>) candidate.get("worlds");
            var id = worlds.keySet().stream()
                    .filter(key -> key instanceof Number number && number.intValue() == world.id())
                    .findFirst()
                    .orElseThrow();
            @SuppressWarnings("unchecked")
            var node = (Map<String, Object>) worlds.get(id);
            @SuppressWarnings("unchecked")
            var generation = (Map<String, Object>) node.get("worldgen");
            @SuppressWarnings("unchecked")
            var properties = (Map<String, Object>) generation.computeIfAbsent("properties", ignored -> new LinkedHashMap<>());
            // Status, message and candidate list are written on every call, including
            // non-available results; each candidate becomes a key/description map.
            properties.put("metadata_status", facts.status().name());
            properties.put("metadata_message", facts.message());
            properties.put("source_candidates", facts.candidates().stream()
                    .map(item -> Map.of("key", item.key(), "description", item.description()))
                    .toList());
            if (facts.status() == WorldgenInspection.Status.AVAILABLE) {
                // Keep previously detected keys unless the new observation replaces
                // them; a settings_key missing from the observation is dropped.
                var observed = new LinkedHashMap<String, Object>();
                if (properties.get("detected_worldgen") instanceof Map<?, ?> old) {
                    old.forEach((key, value) -> observed.put(key.toString(), value));
                }
                if (!facts.detected().containsKey("settings_key")) observed.remove("settings_key");
                observed.putAll(facts.detected());
                properties.put("detected_worldgen", observed);
                // The source dimension key is set once and then must match: existing null with new
                // "k" stores "k"; existing "k" with new "j" or null throws, which aborts the whole
                // commit.
                var existing = properties.get("source_dimension_key");
                if (facts.sourceDimensionKey() != null && existing == null) {
                    properties.put("source_dimension_key", facts.sourceDimensionKey());
                } else if (!Objects.equals(existing, facts.sourceDimensionKey())) {
                    throw new ConfigException(Messages.english("messages.worldgen_metadata_service.223522f330"));
                }
                // Replace unresolved placeholders with the detected values.
                if (node.get("dimension_type") instanceof String type && type.endsWith(":unresolved_dimension_type")) {
                    node.put("dimension_type", facts.detected().get("dimension_type"));
                }
                if (generation.get("generator") instanceof String generator && generator.endsWith(":unresolved_generator")) {
                    generation.put("generator", facts.detected().get("generator"));
                }
            }
            // Returns false without a commit when the inspection repeats what is already stored.
            if (before.equals(candidate)) return false;
            repository.commit(WorldGroupsConfiguration.from(candidate));
            return true;
        }
    }
}
