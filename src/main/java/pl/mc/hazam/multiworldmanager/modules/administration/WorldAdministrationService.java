/*
 * Administers the world and group configuration: it validates and applies edits to single world or
 * group settings, deletes empty groups, and moves a managed world's save directory into a trash
 * folder while taking it out of the configuration. Every public operation holds the repository's
 * monitor, reads the current configuration snapshot, edits a detached document copy and publishes
 * it through a single repository commit. Deletions take two steps: a caller first obtains a
 * DeletionTarget from worldDeletion or groupDeletion, then passes it back to trashWorld or
 * deleteGroup, which rebuild the target and refuse to act if it no longer equals the observed one.
 * World deletion also keeps the shared list of discovered dimensions and a temporary relocation in
 * the repository in step with the move, and undoes them if any step fails.
 */
package pl.mc.hazam.multiworldmanager.modules.administration;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import pl.mc.hazam.multiworldmanager.api.access.WorldAccessConfiguration;
import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenApproval;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenInspection;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalFromRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldPortalToRule;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldSpawningRule;

/**
 * Has no mutable state of its own beyond the three final references; the repository object doubles
 * as the lock, so callers that synchronize on the same repository are serialized with these edits.
 */
public final class WorldAdministrationService {

    /**
     * Ordered names of every world parameter accepted by editWorld: the fixed list first, then
     * whatever WorldSpawningRule.parameters() yields, joined into one list when the class loads.
     */
    public static final List<String> WORLD_FIELDS =
            Stream.concat(
                            List.of(
                                    "name",
                                    "alias",
                                    "group",
                                    "load_policy",
                                    "idle_timeout",
                                    "public",
                                    "permission",
                                    "default_spawn_location",
                                    "type",
                                    "generator",
                                    "preset",
                                    "seed",
                                    "pvp",
                                    "allow-weather",
                                    "hunger",
                                    "auto-heal",
                                    "bed-respawn",
                                    "anchor-respawn",
                                    "difficulty",
                                    "skipping-nametag-mobs",
                                    "player-limit",
                                    "portal-from",
                                    "portal-to")
                                    .stream(),
                            WorldSpawningRule.parameters().stream())
                    .toList();
    /**
     * Parameters accepted for groups; editGroup itself handles only "name" and "alias" and rejects
     * everything else.
     */
    public static final List<String> GROUP_FIELDS = List.of("name", "alias", "primary");

    /**
     * Source of the current configuration and sink for commits, and also the monitor every public
     * method locks.
     */
    private final GroupingRepository repository;
    /**
     * Directory that world directories are resolved against; trashWorld resolves it to its real
     * path before any containment check.
     */
    private final Path saveRoot;
    /**
     * Shared holder of the discovered dimensions; trashWorld replaces its list rather than
     * mutating it, so the earlier list can be put back on failure.
     */
    private final AtomicReference<List<DiscoveredDimension>> discovered;

    public WorldAdministrationService(
            GroupingRepository repository,
            Path saveRoot,
            AtomicReference<List<DiscoveredDimension>> discovered) {
        this.repository = repository;
        this.saveRoot = saveRoot;
        this.discovered = discovered;
    }

    /**
     * Snapshot of what a deletion would act on. As built here, a world deletion fills world and
     * memberships with group null, and a group deletion fills group with world null and an empty
     * memberships list; the record's component-wise equals is what the confirm step compares.
     */
    public record DeletionTarget(
            WorldDefinition world,
            WorldGroupDefinition group,
            List<WorldGroupDefinition> memberships) {}

    /**
     * Looks up a world by numeric id and checks that it may be deleted, returning the world plus
     * every group that lists it; it changes nothing.
     */
    public DeletionTarget worldDeletion(int world) throws ConfigException {
        synchronized (repository) {
            // Reads one configuration snapshot so all checks below see the same state.
            ConfigurationBundle bundle = repository.current().configuration();
            WorldDefinition definition = bundle.worldGroups().worlds().get(world);
            if (definition == null) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.778773ce4f"));
            }
            // The world currently used as the safe location, and the three vanilla dimension keys,
            // are never deletable.
            if (definition.id() == bundle.main().safeLocation().worldId()
                    || Set.of(
                                    "minecraft:overworld",
                                    "minecraft:the_nether",
                                    "minecraft:the_end")
                            .contains(definition.dimensionKey())) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.c7383ba88b"));
            }
            // Only worlds whose management is exactly "managed" qualify; any other value,
            // including null, is refused.
            if (!"managed".equals(definition.management())) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.445f0a3b86"));
            }
            // A world whose load policy mode is "pinned" must have its policy changed before it
            // can be deleted.
            if ("pinned".equals(definition.loadPolicy().mode())) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.81b62be405"));
            }
            // Collects each group whose world list contains this id; the confirm step compares
            // this list too, so a membership change in between cancels the deletion.
            List<WorldGroupDefinition> memberships =
                    bundle.worldGroups().groups().values().stream()
                            .filter(group -> group.worlds().contains(world))
                            .toList();
            return new DeletionTarget(definition, null, memberships);
        }
    }

    /**
     * Validates a group deletion: the name must not be reserved, must exist, and the group must
     * hold no worlds.
     */
    public DeletionTarget groupDeletion(String group) throws ConfigException {
        synchronized (repository) {
            // Reserved names are refused before the lookup, so "non" and "primary_world" fail with
            // the reserved message even if they exist.
            if (reserved(group)) {
                throw new ConfigException(
                        Messages.english("messages.world_administration_service.3f6b8a8ea5", group));
            }
            WorldGroupDefinition definition =
                    repository.current().configuration().worldGroups().groups().get(group);
            if (definition == null) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.f408d3ba87"));
            }
            // Only empty groups can be removed; worlds must be moved out first.
            if (!definition.worlds().isEmpty()) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.7676a74b65"));
            }
            return new DeletionTarget(null, definition, List.of());
        }
    }

    /**
     * Confirms and applies a group deletion. groupDeletion is called again under the same lock
     * (Java monitors are reentrant), so the group must still exist, still be empty and still equal
     * the snapshot the caller saw.
     */
    public void deleteGroup(DeletionTarget observed) throws ConfigException {
        synchronized (repository) {
            DeletionTarget current = groupDeletion(observed.group().id());
            // A changed alias, primary or world list yields an unequal target and aborts the
            // delete.
            if (!current.equals(observed)) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.ddc6782bd7"));
            }
            // Works on a mutable copy so the live configuration is untouched until commit replaces
            // it.
            WorldGroupsConfiguration candidate =
                    repository.current().configuration().worldGroups().mutableCopy();
            candidate.removeGroup(observed.group().id());
            repository.commit(candidate);
        }
    }

    /**
     * Moves a managed world's save directory into a fresh trash folder and commits a configuration
     * without that world, returning the trash folder. Order matters: validate, write a PREPARED
     * manifest, move the files, rewrite the configuration, commit, then mark the manifest
     * COMMITTED; a failure between move and commit puts files and discovered dimensions back.
     */
    public Path trashWorld(DeletionTarget observed, String actor) throws Exception {
        synchronized (repository) {
            // Rebuilds the target from current state; equality with the observed target guards
            // against edits made after the caller confirmed.
            DeletionTarget current = worldDeletion(observed.world().id());
            if (!current.equals(observed)) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.54b7968288"));
            }
            WorldGroupsConfiguration groups =
                    repository.current().configuration().worldGroups();
            // toRealPath resolves links in the root itself, so the startsWith checks below compare
            // real paths; it throws if the save root does not exist.
            Path root = saveRoot.toRealPath();
            // checkedPath rejects absolute paths, escapes from root, the root itself and any
            // symlinked component on the way.
            Path source = checkedPath(root, observed.world().directory());
            // Refuses the root, anything already under the trash folder, a path that is not a real
            // directory when links are not followed, and a directory with none of region, entities
            // or poi, which would not look like world data.
            if (source.equals(root)
                    || source.startsWith(root.resolve(".hworld-trash"))
                    || !Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)
                    || (!Files.isDirectory(source.resolve("region"))
                            && !Files.isDirectory(source.resolve("entities"))
                            && !Files.isDirectory(source.resolve("poi")))) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.4cbb1a1374"));
            }
            // Refuses the move when another world's directory contains this one or lies inside it,
            // since moving would carry that world's data along.
            for (WorldDefinition other : groups.worlds().values()) {
                if (other.id() == observed.world().id()) continue;
                // Other worlds' paths are only normalized, not link-checked; one that resolves to
                // the root is skipped because every directory would start with it.
                Path existing = root.resolve(other.directory()).normalize();
                if (!existing.equals(root)
                        && (source.startsWith(existing) || existing.startsWith(source))) {
                    throw new ConfigException(
                            Messages.english(
                                    "messages.world_administration_service.576d0bf2fc"));
                }
            }
            // The trash base is checked like a world path, so a symlinked trash folder is refused;
            // createDirectories is a no-op when it already exists.
            Path trashBase = checkedPath(root, ".hworld-trash");
            Files.createDirectories(trashBase);
            // Each deletion gets its own folder named id, dash, random UUID, for example
            // 12-<uuid>; createDirectory fails instead of reusing an existing folder.
            Path trash =
                    Files.createDirectory(
                            trashBase.resolve(
                                    observed.world().id() + "-" + UUID.randomUUID()));
            // The manifest records who deleted what and the full configuration document from
            // before, written with CREATE_NEW before any file moves so a PREPARED manifest marks a
            // deletion that never finished.
            var manifest = new java.util.LinkedHashMap<String, Object>();
            manifest.put("status", "PREPARED");
            manifest.put("world_id", observed.world().id());
            manifest.put("original_directory", observed.world().directory());
            manifest.put("actor", actor);
            manifest.put("configuration_before", groups.documentCopy());
            Files.writeString(
                    trash.resolve("manifest.json"),
                    new com.google.gson.GsonBuilder()
                            .setPrettyPrinting()
                            .create()
                            .toJson(manifest),
                    StandardOpenOption.CREATE_NEW);

            // The world lands in a "world" subfolder next to manifest.json.
            Path destination = trash.resolve("world");
            // Kept so the catch block can restore the exact previous list.
            List<DiscoveredDimension> before = discovered.get();
            boolean moved = false;
            // Starts as a no-op so the finally block can always run it, even when the move fails
            // before a relocation is registered.
            Runnable clearRelocation = () -> {};
            try {
                // ATOMIC_MOVE either moves the directory in one step or throws, so no half-copied
                // world is left; moved is set only after it succeeds, which tells the catch block
                // whether to move it back.
                Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
                moved = true;
                // Registers the new location of the world's files with the repository for the
                // duration of the commit; the returned Runnable undoes that registration and runs
                // in finally.
                clearRelocation = repository.relocatedWorld(observed.world().id(), destination);
                // Edits a detached copy of the document; world keys can be numeric, so removal
                // matches by intValue.
                Map<String, Object> document = groups.documentCopy();
                Map<Object, Object> worlds = (Map<Object, Object>) document.get("worlds");
                worlds.keySet()
                        .removeIf(
                                key ->
                                        key instanceof Number number
                                                && number.intValue() == observed.world().id());
                // Any link entry in another world that points at the removed id is set to null in
                // place, keeping the key.
                for (Object value : worlds.values()) {
                    Map<String, Object> node = (Map<String, Object>) value;
                    if (node.get("links") instanceof Map<?, ?> links) {
                        ((Map<Object, Object>) links)
                                .replaceAll(
                                        (key, target) ->
                                                target instanceof Number number
                                                                && number.intValue()
                                                                        == observed.world().id()
                                                        ? null
                                                        : target);
                    }
                }
                // Appends the removed id to the allocator's retired_ids list inside the copied
                // document.
                Map<String, Object> allocator =
                        (Map<String, Object>) document.get("id_allocator");
                List<Object> retired = (List<Object>) allocator.get("retired_ids");
                retired.add(observed.world().id());
                // Groups are rewritten on the parsed candidate rather than in the raw document.
                // Primary example: worlds [3, 5, 7] with primary 5, deleting 5, gives worlds [3,
                // 7] and primary 3; a group holding only 5 ends empty with primary null; a group
                // whose primary is 7 keeps 7.
                WorldGroupsConfiguration candidate = WorldGroupsConfiguration.from(document);
                for (WorldGroupDefinition group : groups.groups().values()) {
                    if (!group.worlds().contains(observed.world().id())) continue;
                    List<Integer> worldIds =
                            group.worlds().stream()
                                    .filter(id -> id != observed.world().id())
                                    .toList();
                    Integer primary =
                            java.util.Objects.equals(
                                            group.primary(), observed.world().id())
                                    ? worldIds.stream().min(Integer::compareTo).orElse(null)
                                    : group.primary();
                    candidate.putGroup(
                            new WorldGroupDefinition(
                                    group.id(), group.displayName(), primary, worldIds));
                }
                // The dimension is dropped from the discovered list before commit and put back in
                // the catch block if the commit throws.
                discovered.set(
                        before.stream()
                                .filter(item -> !item.id().equals(
                                        observed.world().dimensionKey()))
                                .toList());
                // Single point where the new configuration becomes current; anything that throws
                // before or here triggers the rollback.
                repository.commit(candidate);
            } catch (Exception failure) {
                discovered.set(before);
                if (moved) {
                    try {
                        Files.move(destination, source, StandardCopyOption.ATOMIC_MOVE);
                    } catch (Exception restore) {
                        failure.addSuppressed(restore);
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.cb71a2ee43",
                                        destination),
                                failure);
                    }
                }
                // Otherwise the original exception propagates unchanged.
                throw failure;
            } finally {
                // Runs on success and on failure, so the relocation never outlives this call.
                clearRelocation.run();
            }

            // Overwrites the PREPARED manifest (default options truncate the file) with the same
            // content and status COMMITTED.
            try {
                manifest.put("status", "COMMITTED");
                Files.writeString(
                        trash.resolve("manifest.json"),
                        new com.google.gson.GsonBuilder()
                                .setPrettyPrinting()
                                .create()
                                .toJson(manifest));
            } catch (java.io.IOException ignored) {
                // The deletion is already committed; failing here would report it as failed.
            }
            // Caller receives the trash folder, which holds manifest.json and the moved world.
            return trash;
        }
    }

    /**
     * Applies one parameter change to a managed world. The caller's catalog entry must still match
     * the stored definition on key, names, dimension type, load mode, worldgen properties, access
     * and default spawn, otherwise the edit is refused as stale. Each parameter is validated,
     * written into a copy of the document and committed once.
     */
    @SuppressWarnings("unchecked")
    public void editWorld(
            WorldCatalogEntry expected,
            String parameter,
            String value,
            WorldgenInspection generation)
            throws ConfigException {
        synchronized (repository) {
            WorldGroupsConfiguration current =
                    repository.current().configuration().worldGroups();
            WorldDefinition definition = current.worlds().get(expected.id());
            if (definition == null
                    || !definition.dimensionKey().equals(expected.dimensionKey())
                    || !definition.displayName().equals(expected.displayName())
                    || !definition.dimensionType().equals(expected.dimensionType())
                    || !definition.loadPolicy().mode().equals(expected.loadPolicy().mode())
                    || !definition.worldgen().properties().equals(
                            expected.worldgen().properties())
                    || !definition.access().equals(expected.access())
                    || !java.util.Objects.equals(
                            definition.defaultSpawnLocation(),
                            expected.defaultSpawnLocation())) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.59643e8e50"));
            }
            // Unmanaged worlds are read-only here even if the expected entry matches.
            if (!"managed".equals(definition.management())) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.b1b57789fa"));
            }
            // World entries are keyed by numeric objects, so the node is found by comparing
            // intValue with the definition id rather than by map lookup.
            Map<String, Object> document = current.documentCopy();
            Map<Object, Object> worlds = (Map<Object, Object>) document.get("worlds");
            Map<String, Object> node =
                    (Map<String, Object>) worlds.get(
                            worlds.keySet().stream()
                                    .filter(key ->
                                            ((Number) key).intValue() == definition.id())
                                    .findFirst()
                                    .orElseThrow());
            Map<String, Object> worldgen = (Map<String, Object>) node.get("worldgen");
            Map<String, Object> properties =
                    (Map<String, Object>) worldgen.get("properties");
            // Spawning rule parameters are validated and written by WorldSpawningRule itself; its
            // IllegalArgumentException becomes a ConfigException and the method commits and
            // returns early.
            if (WorldSpawningRule.parameter(parameter)) {
                try {
                    WorldSpawningRule.edit(
                            (Map<String, Object>) node.get("flags"), parameter, value);
                } catch (IllegalArgumentException invalid) {
                    throw new ConfigException(invalid.getMessage(), invalid);
                }
                repository.commit(WorldGroupsConfiguration.from(document));
                return;
            }
            switch (parameter) {
                case "skipping-nametag-mobs" -> {
                    // Only the exact lowercase strings are accepted; "TRUE" or "yes" are rejected
                    // before parseBoolean runs.
                    if (!"true".equals(value) && !"false".equals(value)) {
                        throw new ConfigException(
                                Messages.english(
                                        "worldrules.invalid_choice",
                                        parameter,
                                        value,
                                        "true, false"));
                    }
                    ((Map<String, Object>) node.get("flags"))
                            .put(parameter, Boolean.parseBoolean(value));
                }
                // Portal rules are parsed against all current worlds, so a value may name another
                // world; parse errors propagate from the rule classes.
                case "portal-from" -> ((Map<String, Object>) node.get("flags"))
                        .put("portal-from", WorldPortalFromRule.parse(value, current.worlds().values()));
                case "portal-to" -> ((Map<String, Object>) node.get("flags"))
                        .put("portal-to", WorldPortalToRule.parse(value, current.worlds().values()));
                case "name" -> {
                    // Technical names are 1 to 64 chars of lowercase letters, digits, underscore,
                    // dot and dash; "my_world.v2" passes, "My" and "a b" fail, and "." and ".."
                    // are refused outright.
                    if (!value.matches("[a-z0-9_.-]{1,64}")
                            || value.equals(".")
                            || value.equals("..")) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.de598c6599"));
                    }
                    // A name is taken if any other world uses it, ignoring case, as its technical
                    // or display name, so names and aliases share one namespace.
                    if (current.worlds().values().stream()
                            .anyMatch(
                                    other ->
                                            other.id() != definition.id()
                                                    && (other.technicalName()
                                                                    .equalsIgnoreCase(value)
                                                            || other.displayName()
                                                                    .equalsIgnoreCase(value)))) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.bd7fbe3f79"));
                    }
                    // The technical name lives in worldgen properties, not at the top of the node.
                    properties.put("technical_name", value);
                }
                case "alias" -> {
                    // Aliases may use any characters but must be non-blank and at most 64 chars.
                    if (value.isBlank() || value.length() > 64) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.396258d2a7"));
                    }
                    if (current.worlds().values().stream()
                            .anyMatch(
                                    other ->
                                            other.id() != definition.id()
                                                    && (other.displayName()
                                                                    .equalsIgnoreCase(value)
                                                            || other.technicalName()
                                                                    .equalsIgnoreCase(value)))) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.eb0ce384db"));
                    }
                    node.put("display_name", value);
                }
                case "load_policy" -> {
                    // Only these four modes are accepted.
                    if (!Set.of("pinned", "startup", "on_demand", "never").contains(value)) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.bf3d41d0cc"));
                    }
                    // A world listed in group "non" may only have mode "never".
                    if (!value.equals("never")
                            && current.groups()
                                    .get("non")
                                    .worlds()
                                    .contains(definition.id())) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.a6c6af8239"));
                    }
                    ((Map<String, Object>) node.get("load_policy")).put("mode", value);
                }
                // Value must be a whole number of seconds above zero; "300" is stored, "0" and
                // "-5" are refused, and "1.5" fails parsing.
                case "idle_timeout" -> {
                    int seconds;
                    try {
                        seconds = Integer.parseInt(value);
                    } catch (NumberFormatException invalid) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.7b87b85d9b"));
                    }
                    if (seconds <= 0) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.2f7f40ed05"));
                    }
                    ((Map<String, Object>) node.get("load_policy"))
                            .put("idle_timeout_seconds", seconds);
                }
                case "public" -> {
                    if (!value.equals("true") && !value.equals("false")) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.81e7457b4f"));
                    }
                    // The overworld dimension may not be made non-public.
                    if (definition.dimensionKey().equals("minecraft:overworld")
                            && value.equals("false")) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.e10af39061"));
                    }
                    ((Map<String, Object>) node.get("access"))
                            .put("public", Boolean.parseBoolean(value));
                }
                // The permission is validated by building a WorldAccessConfiguration with the
                // current public flag; the object is discarded and only the string is stored.
                case "permission" -> {
                    try {
                        new WorldAccessConfiguration(definition.access().publicAccess(), value);
                    } catch (IllegalArgumentException invalid) {
                        throw new ConfigException(invalid.getMessage(), invalid);
                    }
                    ((Map<String, Object>) node.get("access")).put("permission", value);
                }
                // "native" stores null, clearing the override; anything else must parse as a
                // WorldSpawnLocation and is stored as its document form.
                case "default_spawn_location" -> {
                    try {
                        node.put(
                                "default_spawn_location",
                                value.equals("native")
                                        ? null
                                        : WorldSpawnLocation.parse(value).document());
                    } catch (IllegalArgumentException invalid) {
                        throw new ConfigException(invalid.getMessage(), invalid);
                    }
                }
                // Every other parameter name lands here, and value is not read: the edit instead
                // adopts the worldgen found by the inspection. It needs an inspection with status
                // AVAILABLE whose detected data yields a fingerprint.
                default -> {
                    if (generation == null
                            || generation.status() != WorldgenInspection.Status.AVAILABLE
                            || WorldgenApproval.fingerprint(generation.detected()) == null) {
                        throw new ConfigException(
                                Messages.english(
                                        "messages.world_administration_service.bec13dfcb3"));
                    }
                    // Copies the detected map so later changes to the inspection do not leak into
                    // the stored document.
                    var detected = new java.util.LinkedHashMap<String, Object>(
                            generation.detected());
                    properties.put("configured_worldgen", detected);
                    // Removing accepted_worldgen and marking metadata AVAILABLE makes the newly
                    // configured worldgen the one on record.
                    properties.remove("accepted_worldgen");
                    properties.put("metadata_status", "AVAILABLE");
                    node.put("dimension_type", detected.get("dimension_type"));
                    // Environment follows the detected dimension type: the three vanilla types map
                    // to overworld, nether and end, and any other type maps to custom.
                    node.put(
                            "environment",
                            switch ((String) detected.get("dimension_type")) {
                                case "minecraft:overworld" -> "overworld";
                                case "minecraft:the_nether" -> "nether";
                                case "minecraft:the_end" -> "end";
                                default -> "custom";
                            });
                    worldgen.put("generator", detected.get("generator"));
                    worldgen.put("settings_key", detected.get("settings_key"));
                }
            }
            // One commit for every switch branch; validation failures above throw before this,
            // leaving the configuration unchanged.
            repository.commit(WorldGroupsConfiguration.from(document));
        }
    }

    /**
     * Renames a group or changes its alias by editing a document copy and committing it; any other
     * parameter is rejected.
     */
    @SuppressWarnings("unchecked")
    public void editGroup(String group, String parameter, String value) throws ConfigException {
        synchronized (repository) {
            WorldGroupsConfiguration current =
                    repository.current().configuration().worldGroups();
            WorldGroupDefinition definition = current.groups().get(group);
            if (definition == null) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.f408d3ba87"));
            }
            Map<String, Object> document = current.documentCopy();
            // Groups are keyed by their name string, so a rename moves the same node to a new key.
            Map<String, Object> groups = (Map<String, Object>) document.get("groups");
            Map<String, Object> node = (Map<String, Object>) groups.get(group);
            if (parameter.equals("name")) {
                // Neither a reserved group can be renamed nor can any group take a reserved name.
                if (reserved(group) || reserved(value)) {
                    throw new ConfigException(
                            Messages.english(
                                    "messages.world_administration_service.3c517e9094"));
                }
                // Same character rule as world names, but "." and ".." are not singled out here.
                if (!value.matches("[a-z0-9_.-]{1,64}")) {
                    throw new ConfigException(
                            Messages.english(
                                    "messages.world_administration_service.13743fd0d6"));
                }
                // The duplicate check is an exact, case-sensitive key match.
                if (groups.containsKey(value)) {
                    throw new ConfigException(
                            Messages.english(
                                    "messages.world_administration_service.fb7e0acb53"));
                }
                groups.remove(group);
                groups.put(value, node);
            } else if (parameter.equals("alias")) {
                // Same alias limits as for worlds: non-blank, at most 64 chars.
                if (value.isBlank() || value.length() > 64) {
                    throw new ConfigException(
                            Messages.english(
                                    "messages.world_administration_service.396258d2a7"));
                }
                node.put("display_name", value);
            } else {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.68c4e7227c"));
            }
            repository.commit(WorldGroupsConfiguration.from(document));
        }
    }

    /**
     * The two group names that cannot be renamed, deleted or taken by a rename.
     */
    private static boolean reserved(String value) {
        return Set.of("non", "primary_world").contains(value);
    }

    /**
     * Resolves a relative path under root and refuses anything that is absolute, escapes root
     * after normalizing, equals root, or passes through a symbolic link. For example "a/../../x"
     * normalizes outside root and "a/.." normalizes to root itself; both are refused.
     */
    private static Path checkedPath(Path root, String relative) throws Exception {
        Path requested = Path.of(relative);
        Path resolved = root.resolve(requested).normalize();
        if (requested.isAbsolute() || !resolved.startsWith(root) || resolved.equals(root)) {
            throw new ConfigException(
                    Messages.english(
                            "messages.world_administration_service.71d6fa9f28"));
        }
        // Walks each component from root; a component that is a link, or that exists but whose
        // real path differs from its lexical path, is refused. The isSymbolicLink test also
        // catches dangling links, which exists would report as missing.
        Path current = root;
        for (Path part : root.relativize(resolved)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)
                    || (Files.exists(current) && !current.toRealPath().equals(current))) {
                throw new ConfigException(
                        Messages.english(
                                "messages.world_administration_service.dd32249457"));
            }
        }
        // The result is normalized but need not exist yet, which is how trashWorld uses it for the
        // trash base.
        return resolved;
    }
}
