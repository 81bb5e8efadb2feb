/*
 * Checks a loaded configuration bundle against the primary save directory and the dimensions found
 * on disk, collecting problems as ValidationIssue records instead of stopping at the first one.
 * validate calls the private checks in a fixed order, and each check appends to the same shared
 * issue list. A ConfigException thrown while reading the bundle ends the remaining checks but
 * keeps any issues already gathered. The groups with ids "primary_world" and "non" get special
 * rules, and "non" is held in variables named quarantine. When nothing at all is recorded, a
 * single INFO issue is returned so the result is never empty.
 */
package pl.mc.hazam.multiworldmanager.configuration.validation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationIssue;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationSeverity;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;
import pl.mc.hazam.multiworldmanager.configuration.IdAllocatorConfiguration;
import pl.mc.hazam.multiworldmanager.configuration.MainConfiguration;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Validates configuration contracts without calling Minecraft code. */
public final class ConfigurationValidator {
    /**
     * Requires a whole lowercase namespace:path string; the path may contain '/', but the
     * namespace may not. For example "minecraft:the_nether" passes, while "Minecraft:x" or
     * "nether" fails.
     */
    private static final Pattern RESOURCE_KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Same character set as a resource-key namespace, so group ids can contain neither ':' nor
     * '/'.
     */
    private static final Pattern GROUP_KEY = Pattern.compile("[a-z0-9_.-]+");
    /**
     * The only accepted load_policy.mode values; later checks compare against "pinned" and "never"
     * from this set.
     */
    private static final Set<String> LOAD_MODES = Set.of("pinned", "startup", "on_demand", "never");

    /**
     * Issues appear in the result in the order the checks below run, so primary-save problems come
     * first and storage-policy problems last.
     */
    public ValidationResult validate(ConfigurationBundle bundle, Collection<DiscoveredDimension> discovered, Path primarySaveDirectory) {
        var issues = new ArrayList<ValidationIssue>();
        try {
            var worlds = bundle.worldGroups().worlds();
            var groups = bundle.worldGroups().groups();
            // Only the last path element is compared; for example a save at /srv/world yields
            // "world", which must equal primary_save exactly, including case.
            var saveName = primarySaveDirectory.getFileName().toString();
            if (!saveName.equals(bundle.worldGroups().primarySaveName())) {
                issues.add(error("PRIMARY_SAVE", "groups.server.primary_save", Messages.english("messages.configuration_validator.dc40cdeda5",saveName)));
            }
            validateMain(bundle, worlds, groups, issues);
            validateAllocator(bundle.worldGroups().allocator(), worlds, issues);
            validateWorlds(worlds, primarySaveDirectory, issues);
            validateGroups(worlds, groups, issues);
            validateLinks(worlds, issues);
            validateDiscovery(worlds, discovered, primarySaveDirectory, issues);
            validateStoragePolicy(bundle.worldGroups().rawForValidation(), issues);
        } catch (ConfigException exception) {
            // The exception message becomes a single structural error, and any checks after the
            // failing step are not run.
            issues.add(error("YAML_STRUCTURE", "configuration", exception.getMessage()));
        }
        // The OK entry is added only for an empty list, so a configuration with only warnings gets
        // no OK entry.
        if (issues.isEmpty()) issues.add(info("OK", "configuration", Messages.english("messages.configuration_validator.53c07e6f4d")));
        return new ValidationResult(issues);
    }

    private static void validateMain(ConfigurationBundle bundle, Map<Integer, WorldDefinition> worlds, Map<String, WorldGroupDefinition> groups, List<ValidationIssue> issues) {
        // A mismatch in either file produces the same single SCHEMA_VERSION error.
        if (bundle.main().schemaVersion() != MainConfiguration.SCHEMA_VERSION || bundle.worldGroups().schemaVersion() != WorldGroupsConfiguration.SCHEMA_VERSION) issues.add(error("SCHEMA_VERSION", "configuration", Messages.english("messages.configuration_validator.4dadc52d2c")));
        // Zero and negative durations are rejected, and any positive duration, even one second, is
        // accepted.
        if (bundle.main().idleTimeout().isZero() || bundle.main().idleTimeout().isNegative()) {
            issues.add(error("IDLE_TIMEOUT", "config.idle_timeout_seconds", Messages.english("messages.configuration_validator.fc213d1646")));
        }
        if (bundle.main().operationTimeout().isZero() || bundle.main().operationTimeout().isNegative()) {
            issues.add(error("OPERATION_TIMEOUT", "config.operation_timeout_seconds", Messages.english("messages.configuration_validator.fc213d1646")));
        }
        var safe = bundle.main().safeLocation();
        // The remaining safe-location checks read this world's definition, so they run only when
        // the id is defined.
        var world = worlds.get(safe.worldId());
        var primary = groups.get("primary_world");
        var quarantine = groups.get("non");
        if (world == null) {
            issues.add(error("SAFE_WORLD", "config.safe_location.world_id", Messages.english("messages.configuration_validator.6446851b1a")));
        } else {
            // The primary_world group must exist and have a primary, and that primary must be the
            // safe world's id.
            if (primary == null || primary.primary() == null || primary.primary() != safe.worldId()) issues.add(error("SAFE_PRIMARY", "config.safe_location.world_id", Messages.english("messages.configuration_validator.7d47a68da3")));
            if (!"pinned".equals(world.loadPolicy().mode())) issues.add(error("SAFE_PINNED", "config.safe_location.world_id", Messages.english("messages.configuration_validator.a14d47e698")));
            if ("external".equals(world.management())) issues.add(error("SAFE_EXTERNAL", "config.safe_location.world_id", Messages.english("messages.configuration_validator.6c2df13e43")));
            // A missing "non" group is reported by validateGroups, so this check only tests
            // membership when the group exists.
            if (quarantine != null && quarantine.worlds().contains(safe.worldId())) issues.add(error("SAFE_QUARANTINE", "config.safe_location.world_id", Messages.english("messages.configuration_validator.1b86eaabc7")));
        }
        // A radius of zero is allowed.
        if (safe.searchRadius() < 0) issues.add(error("SAFE_RADIUS", "config.safe_location.search_radius", Messages.english("messages.configuration_validator.a2f23fe497")));
    }

    private static void validateAllocator(IdAllocatorConfiguration allocator, Map<Integer, WorldDefinition> worlds, List<ValidationIssue> issues) {
        // Highest configured world id, or 0 when there are no worlds.
        var maximum = worlds.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        // next_id must be above every world id and must be neither defined nor retired; for
        // example, with worlds 1, 2 and 5, a next_id of 5 fails and 6 passes unless 6 is retired.
        // With no worlds, any next_id of 0 or less fails.
        if (allocator.nextId() <= maximum || worlds.containsKey(allocator.nextId()) || allocator.retiredIds().contains(allocator.nextId())) {
            issues.add(error("NEXT_ID", "groups.id_allocator.next_id", Messages.english("messages.configuration_validator.ae3e111d4e")));
        }
        // Each retired id that is still defined gets its own error.
        for (var retired : allocator.retiredIds()) if (worlds.containsKey(retired)) issues.add(error("RETIRED_ID_REUSED", "groups.id_allocator.retired_ids", Messages.english("messages.configuration_validator.b9487201d4",retired)));
    }

    private static void validateWorlds(Map<Integer, WorldDefinition> worlds, Path save, List<ValidationIssue> issues) {
        // Absolute and normalized so that the resolve and startsWith checks below compare paths in
        // one form.
        var normalizedSave = save.toAbsolutePath().normalize();
        var directories = new HashMap<Path, Integer>();
        var keys = new HashMap<String, Integer>();
        // Insertion-ordered, so duplicate-name warnings follow first-seen order; keys are
        // lowercased with Locale.ROOT, so "Nether" and "nether" collide.
        var displayNames = new LinkedHashMap<String, List<Integer>>();
        for (var world : worlds.values()) {
            var location = "groups.worlds." + world.id();
            if (world.id() <= 0) issues.add(error("WORLD_ID", location, Messages.english("messages.configuration_validator.f6ce511693")));
            if (world.displayName().isBlank()) issues.add(error("DISPLAY_NAME", location + ".display_name", Messages.english("messages.configuration_validator.7ee0a2bf7d")));
            else displayNames.computeIfAbsent(world.displayName().toLowerCase(Locale.ROOT), ignored -> new ArrayList<>()).add(world.id());
            validateResourceKey(world.dimensionKey(), location + ".dimension_key", issues);
            validateResourceKey(world.dimensionType(), location + ".dimension_type", issues);
            validateResourceKey(world.worldgen().generator(), location + ".worldgen.generator", issues);
            // The settings key is optional and skipped when null, while the three keys above are
            // reported if null.
            if (world.worldgen().settingsKey() != null) validateResourceKey(world.worldgen().settingsKey(), location + ".worldgen.settings_key", issues);
            // putIfAbsent keeps the first world's claim and returns its id, so every later world
            // with the same key gets an error naming that earlier id.
            var duplicateKey = keys.putIfAbsent(world.dimensionKey(), world.id());
            if (duplicateKey != null) issues.add(error("DUPLICATE_DIMENSION_KEY", location + ".dimension_key", Messages.english("messages.configuration_validator.bad71654cf",duplicateKey)));
            // The owner namespace must equal the text before the colon; for example "mymod:mining"
            // requires owner_namespace "mymod".
            var expectedOwner = namespace(world.dimensionKey());
            if (!expectedOwner.equals(world.ownerNamespace())) issues.add(error("OWNER_NAMESPACE", location + ".owner_namespace", Messages.english("messages.configuration_validator.c8a34539b0",expectedOwner)));
            if (!Set.of("managed", "external").contains(world.management())) issues.add(error("MANAGEMENT", location + ".management", Messages.english("messages.configuration_validator.184d17c6e5")));
            if (!LOAD_MODES.contains(world.loadPolicy().mode())) issues.add(error("LOAD_MODE", location + ".load_policy.mode", Messages.english("messages.configuration_validator.13c07d50c8")));
            // The per-world timeout is optional, and null skips the check.
            if (world.loadPolicy().idleTimeout() != null && (world.loadPolicy().idleTimeout().isZero() || world.loadPolicy().idleTimeout().isNegative())) {
                issues.add(error("WORLD_IDLE_TIMEOUT", location + ".load_policy.idle_timeout_seconds", Messages.english("messages.configuration_validator.1d76765c30")));
            }
            // With a blank directory the path checks make no sense, so the rest of this world's
            // checks are skipped.
            if (world.directory().isBlank()) {
                issues.add(error("WORLD_DIRECTORY", location + ".directory", Messages.english("messages.configuration_validator.e4eb0d38f0")));
                continue;
            }
            // Resolving then normalizing collapses ".." segments; with save /srv/world, "../other"
            // becomes /srv/other and fails. Path.startsWith compares whole name elements, so
            // /srv/world2 does not count as inside /srv/world.
            var resolved = normalizedSave.resolve(world.directory()).normalize();
            if (!resolved.startsWith(normalizedSave)) {
                issues.add(error("WORLD_DIRECTORY_ESCAPE", location + ".directory", Messages.english("messages.configuration_validator.dc1c8f39e4")));
                continue;
            }
            // Directories are compared after normalization, so "DIM1" and "./DIM1" count as the
            // same directory.
            var duplicate = directories.putIfAbsent(resolved, world.id());
            if (duplicate != null) issues.add(error("DUPLICATE_DIRECTORY", location + ".directory", Messages.english("messages.configuration_validator.ca5f78268e",duplicate)));
        }
        // Name clashes are warnings, not errors, and are added after all per-world issues.
        displayNames.forEach((name, ids) -> {
            if (ids.size() > 1) issues.add(warning("DUPLICATE_DISPLAY_NAME", "groups.worlds", Messages.english("messages.configuration_validator.3084c2b21d",name,ids)));
        });
    }

    private static void validateGroups(Map<Integer, WorldDefinition> worlds, Map<String, WorldGroupDefinition> groups, List<ValidationIssue> issues) {
        var quarantine = groups.get("non");
        // The "non" group must exist and must not name a primary.
        if (quarantine == null) issues.add(error("MISSING_QUARANTINE", "groups.groups.non", Messages.english("messages.configuration_validator.6b2b22eff6")));
        else if (quarantine.primary() != null) issues.add(error("QUARANTINE_PRIMARY", "groups.groups.non.primary", Messages.english("messages.configuration_validator.9e8ad24cf6")));
        // Built from every group, "non" included, and filled before any group is skipped, so a
        // world listed in "non" and in another group is a duplicate assignment.
        var assignments = new LinkedHashMap<Integer, Set<String>>();
        for (var group : groups.values()) {
            var path = "groups.groups." + group.id();
            if (!GROUP_KEY.matcher(group.id()).matches() || !group.id().equals(group.id().toLowerCase())) issues.add(error("GROUP_ID", path, Messages.english("messages.configuration_validator.c427e5b335")));
            var unique = new HashSet<Integer>();
            for (var worldId : group.worlds()) {
                // Each repeat adds an issue, so [3, 3, 3] gives two; the LinkedHashSet below
                // records the group only once, so repeats alone never cause DUPLICATE_ASSIGNMENT.
                if (!unique.add(worldId)) issues.add(error("DUPLICATE_GROUP_WORLD", path + ".worlds", Messages.english("messages.configuration_validator.46d6faa2cc",worldId)));
                // Undefined ids are still recorded in assignments, but UNASSIGNED_WORLD only walks
                // defined worlds, so they cause no further issue there.
                if (!worlds.containsKey(worldId)) issues.add(error("MISSING_GROUP_WORLD", path + ".worlds", Messages.english("messages.configuration_validator.267a73e407",worldId)));
                assignments.computeIfAbsent(worldId, ignored -> new LinkedHashSet<>()).add(group.id());
            }
            // "non" is exempt from the empty and primary rules below; its primary was already
            // checked above.
            if ("non".equals(group.id())) continue;
            // An empty group with no primary gives only a warning, but primary_world is never let
            // off this way, so an empty primary_world gets a GROUP_PRIMARY error.
            if (!"primary_world".equals(group.id()) && group.worlds().isEmpty() && group.primary() == null) {
                issues.add(warning("GROUP_EMPTY", path, Messages.english("messages.configuration_validator.1b50b1410a")));
                continue;
            }
            // The primary must be a defined world and must also be listed in this group's own
            // worlds.
            if (group.primary() == null || !worlds.containsKey(group.primary()) || !group.worlds().contains(group.primary())) {
                issues.add(error("GROUP_PRIMARY", path + ".primary", Messages.english("messages.configuration_validator.14ca5d9641")));
            }
        }
        // Lists the groups in the order they were iterated, joined with commas.
        assignments.forEach((worldId, memberships) -> {
            if (memberships.size() > 1) issues.add(error("DUPLICATE_ASSIGNMENT", "groups.worlds." + worldId, Messages.english("messages.configuration_validator.06fc81a446",String.join(", ", memberships))));
        });
        // Every defined world must belong to at least one group, and membership in "non" counts.
        worlds.keySet().stream().filter(worldId -> !assignments.containsKey(worldId)).forEach(worldId -> issues.add(error("UNASSIGNED_WORLD", "groups.worlds." + worldId, Messages.english("messages.configuration_validator.eac954d9d5"))));
        if (quarantine != null) {
            // Each defined world in "non" gets one warning based on its management, and ids that
            // are not defined are skipped because MISSING_GROUP_WORLD already covers them.
            for (var id : quarantine.worlds()) {
                var world = worlds.get(id);
                if (world == null) continue;
                if ("managed".equals(world.management())) issues.add(warning("MANAGED_IN_NON", "groups.groups.non.worlds", Messages.english("messages.configuration_validator.2d063243b4",id)));
                else issues.add(warning("EXTERNAL_IN_NON", "groups.groups.non.worlds", Messages.english("messages.configuration_validator.9f13cdc111",id)));
                // Any mode other than "never" adds a second warning for that world.
                if (!"never".equals(world.loadPolicy().mode())) issues.add(warning("NON_FORCES_NEVER", "groups.worlds." + id + ".load_policy.mode", Messages.english("messages.configuration_validator.eee86913e4")));
            }
        }
    }

    private static void validateLinks(Map<Integer, WorldDefinition> worlds, List<ValidationIssue> issues) {
        for (var source : worlds.values()) {
            for (var link : source.links().entrySet()) {
                var targetId = link.getValue();
                // A null target means the link is unset and is not checked.
                if (targetId == null) continue;
                var path = "groups.worlds." + source.id() + ".links." + link.getKey();
                // A self-link is reported once, and the target checks are skipped.
                if (targetId == source.id()) {
                    issues.add(error("SELF_LINK", path, Messages.english("messages.configuration_validator.0ee691c2b7")));
                    continue;
                }
                var target = worlds.get(targetId);
                if (target == null) {
                    issues.add(error("MISSING_LINK", path, Messages.english("messages.configuration_validator.1b01eed7f5",targetId)));
                    continue;
                }
                // The role check runs only when the link key and the target's environment are both
                // one of overworld, nether or end; for example a "nether" link to a world whose
                // environment is "end" fails. Other keys and a null or custom environment are
                // never checked.
                if (Set.of("overworld", "nether", "end").contains(link.getKey())
                        && target.environment() != null && Set.of("overworld", "nether", "end").contains(target.environment())
                        && !link.getKey().equals(target.environment())) {
                    issues.add(error("LINK_ROLE", path, Messages.english("messages.configuration_validator.6683537447",target.environment())));
                }
            }
        }
    }

    private static void validateDiscovery(Map<Integer, WorldDefinition> worlds, Collection<DiscoveredDimension> discovered, Path save, List<ValidationIssue> issues) {
        var byKey = new LinkedHashMap<String, DiscoveredDimension>();
        // put overwrites, so when two discovered dimensions share an id, the later one is the one
        // compared.
        discovered.forEach(value -> byKey.put(value.id(), value));
        var normalizedSave = save.toAbsolutePath().normalize();
        for (var world : worlds.values()) {
            var dimension = byKey.get(world.dimensionKey());
            // A configured world not found on disk is only a warning, and its path comparison is
            // skipped.
            if (dimension == null) {
                issues.add(warning("NOT_DISCOVERED", "groups.worlds." + world.id(), Messages.english("messages.configuration_validator.9299307dfc")));
                continue;
            }
            // Both sides are made absolute and normalized, so different spellings of one path
            // match; the comparison is on path text and does not resolve symbolic links.
            if (!normalizedSave.resolve(world.directory()).normalize().equals(dimension.absoluteDirectory().toAbsolutePath().normalize())) {
                issues.add(error("DISCOVERY_PATH_MISMATCH", "groups.worlds." + world.id() + ".directory", Messages.english("messages.configuration_validator.a45d3984df",dimension.relativeDirectory())));
            }
        }
        var configured = new HashSet<String>();
        worlds.values().forEach(world -> configured.add(world.dimensionKey()));
        // Each discovered dimension whose id no configured world uses is an error, located by its
        // relative directory.
        discovered.stream().filter(value -> !configured.contains(value.id())).forEach(value -> issues.add(error("UNRECONCILED_WORLD", "save." + value.relativeDirectory(), Messages.english("messages.configuration_validator.485ed7598b"))));
    }

    /**
     * Reads the raw YAML root map; a missing section, a non-map value, or any default_action other
     * than exactly "keep_existing_layout" all give the same error.
     */
    private static void validateStoragePolicy(Map<String, Object> root, List<ValidationIssue> issues) {
        var value = root.get("storage_policy");
        if (!(value instanceof Map<?, ?> map) || !"keep_existing_layout".equals(map.get("default_action"))) {
            issues.add(error("STORAGE_POLICY", "groups.storage_policy.default_action", Messages.english("messages.configuration_validator.fd1d05b931")));
        }
    }

    /**
     * A null value is reported the same way as a malformed one.
     */
    private static void validateResourceKey(String value, String path, List<ValidationIssue> issues) {
        if (value == null || !RESOURCE_KEY.matcher(value).matches()) issues.add(error("RESOURCE_KEY", path, Messages.english("messages.configuration_validator.73233381f5")));
    }

    /**
     * Returns the text before the first colon, or an empty string when there is no colon (index
     * -1) or it is the first character (index 0), as in ":x".
     */
    private static String namespace(String key) { var separator = key.indexOf(':'); return separator < 1 ? "" : key.substring(0, separator); }
    /**
     * The three factories differ only in severity, and each takes the issue code, the dotted
     * configuration location and the message text.
     */
    private static ValidationIssue error(String code, String location, String message) { return new ValidationIssue(ValidationSeverity.ERROR, code, location, message); }
    private static ValidationIssue warning(String code, String location, String message) { return new ValidationIssue(ValidationSeverity.WARNING, code, location, message); }
    private static ValidationIssue info(String code, String location, String message) { return new ValidationIssue(ValidationSeverity.INFO, code, location, message); }
}
