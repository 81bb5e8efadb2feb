/*
 * Carries out a world creation: it re-checks the request, normalizes name and alias, then, holding
 * the repository's monitor, checks the group and uniqueness against the live configuration. It
 * creates dimensions/hazam/<name>/region under the save root, records the world in a copy of the
 * configuration, publishes an extended discovered-dimension list and commits the copy. On any
 * failure it restores the previous list, removes directories it created and throws a
 * ConfigException. The returned int is the id from addCreatedWorld.
 */
package pl.mc.hazam.multiworldmanager.modules.creation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class WorldCreationService {
    /**
     * Same characters as the planner, but the 1 to 64 length bound is part of the pattern.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]{1,64}");

    private final GroupingRepository repository;
    private final Path saveRoot;
    /**
     * Shared list that is swapped as a whole for an immutable copy, never changed in place.
     */
    private final AtomicReference<List<DiscoveredDimension>> discovered;

    public WorldCreationService(
            GroupingRepository repository,
            Path saveRoot,
            AtomicReference<List<DiscoveredDimension>> discovered
    ) {
        this.repository = repository;
        this.saveRoot = saveRoot;
        this.discovered = discovered;
    }

    public int create(WorldCreationRequest request, PreparedWorldCreation prepared) throws ConfigException {
        if (request == null || request.name() == null || request.group() == null || request.dimensionType() == null) {
            throw new ConfigException(Messages.english("messages.world_creation_service.fe50367eec"));
        }

        // Any extension is refused outright.
        if (!request.extensions().isEmpty()) {
            throw new ConfigException(Messages.english("messages.world_creation_service.b7fd9918ae"));
        }

        // Same normalization as the planner, so names that passed the preview map to the same
        // directory.
        String name = request.name().trim().toLowerCase(Locale.ROOT);
        String alias = request.alias() == null ? request.name().trim() : request.alias().trim();
        if (!NAME.matcher(name).matches() || name.equals(".") || name.equals("..")) {
            throw new ConfigException(Messages.english("messages.world_creation_service.1d1abb7632"));
        }
        if (alias.isEmpty() || alias.length() > 64) {
            throw new ConfigException(Messages.english("messages.world_creation_service.2299a25835"));
        }

        // prepared must be non-null and built for exactly the requested dimension type.
        if (!prepared.dimensionType().equals(request.dimensionType())) {
            throw new ConfigException(Messages.english("messages.world_creation_service.7c40e3c200"));
        }

        // Only name and alias change; every other field is copied as given.
        WorldCreationRequest normalized = new WorldCreationRequest(
                name,
                alias,
                request.group(),
                request.dimensionType(),
                request.generator(),
                request.preset(),
                request.seed(),
                request.generatorParameters(),
                request.extensions(),
                request.generatorOptions(),
                request.publicAccess(),
                request.defaultSpawnLocation(),
                request.template(),
                request.worldBorder(),
                request.generateStructures(),
                request.structureRules(),
                request.structurePlacements(),
                request.featureRules()
        );

        // Holding this lock across the check and the creation keeps two requests in code that
        // locks the same repository from both passing the uniqueness test for one name.
        synchronized (repository) {
            WorldGroupsConfiguration current = repository.current().configuration().worldGroups();
            // Re-checked against the live configuration, which may have changed since the preview.
            if (!current.groups().containsKey(request.group()) || request.group().equals("non")) {
                throw new ConfigException(Messages.english("messages.world_creation_service.389f3c0bad"));
            }
            if (current.worlds().values().stream().anyMatch(world ->
                    world.dimensionKey().equals("hazam:" + name)
                            || world.technicalName().equalsIgnoreCase(name)
                            || world.displayName().equalsIgnoreCase(alias))) {
                throw new ConfigException(Messages.english("messages.world_creation_service.8abba6ff2f"));
            }

            // "." and ".." were rejected above, and the containment test below checks the
            // normalized path against the real save root.
            Path directory = saveRoot.resolve("dimensions/hazam").resolve(name).normalize();
            Path region = directory.resolve("region");
            List<DiscoveredDimension> before = discovered.get();
            boolean created = false;

            try {
                // Resolves symbolic links and requires the save root to exist; an IOException here
                // is wrapped below.
                Path realRoot = saveRoot.toRealPath();
                Path parent = directory.getParent();
                // The parent must exist before toRealPath can resolve it.
                Files.createDirectories(parent);
                // The new world directory must stay inside the save root.
                if (!parent.toRealPath().startsWith(realRoot) || !directory.startsWith(realRoot)) {
                    throw new ConfigException(Messages.english("messages.world_creation_service.5ee7d1f9c7"));
                }
                if (Files.exists(directory)) {
                    throw new ConfigException(Messages.english("messages.world_creation_service.54f2907763", directory));
                }

                // Fails if the directory appeared meanwhile, so an existing directory is never
                // adopted.
                Files.createDirectory(directory);
                // Set only after this service made the directory, so cleanup never deletes one it
                // did not create.
                created = true;
                Files.createDirectory(region);

                // The live configuration stays untouched until commit.
                WorldGroupsConfiguration candidate = current.mutableCopy();
                int id = candidate.addCreatedWorld(normalized, prepared);
                DiscoveredDimension dimension = new DiscoveredDimension(
                        "hazam:" + name,
                        "dimensions/hazam/" + name,
                        directory
                );
                // Published before commit; if commit throws, the catch puts back the earlier list.
                ArrayList<DiscoveredDimension> updated = new ArrayList<>(before);
                updated.add(dimension);
                discovered.set(List.copyOf(updated));
                repository.commit(candidate);
                return id;
            } catch (IOException | ConfigException | RuntimeException failure) {
                discovered.set(before);
                if (created) {
                    try {
                        // The region directory goes first because a directory must be empty to be
                        // deleted.
                        Files.deleteIfExists(region);
                        Files.deleteIfExists(directory);
                    } catch (IOException cleanup) {
                        // A failed cleanup is attached to the original failure instead of
                        // replacing it.
                        failure.addSuppressed(cleanup);
                    }
                }
                // ConfigExceptions pass through as-is; others are wrapped with their message and
                // kept as the cause.
                if (failure instanceof ConfigException configuration) {
                    throw configuration;
                }
                throw new ConfigException(Messages.english("messages.world_creation_service.220a6c4eda", failure.getMessage()), failure);
            }
        }
    }
}
