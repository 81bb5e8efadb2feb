/*
 * Reads and edits a nested map document that records worlds by numeric id, named groups of those
 * ids, and an id allocator. `from` deep-copies the input and fills per-world defaults; `worlds`,
 * `groups` and `allocator` parse the tree through ConfigValues into typed records and raise
 * ConfigException with a dotted path on bad data. Mutating methods such as `reconcile`,
 * `addCreatedWorld`, `registerExternalWorld`, `putGroup` and `setFlag` edit the same shared root
 * in place, first swapping each touched section for a writable map or list through the mutable
 * helpers. New world ids start at `id_allocator.next_id` and skip ids in use or listed as retired,
 * and the counter is written back after allocation. The static builders `defaults`, `worldNode`
 * and `group` produce the node shapes the readers expect.
 */
package pl.mc.hazam.multiworldmanager.configuration;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.access.WorldAccessConfiguration;
import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.LoadPolicyDescriptor;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenApproval;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;
import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.provider.ExternalWorldRegistration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldFlagValues;

/**
 * Typed view over the world groups configuration document.
 */
public final class WorldGroupsConfiguration {
    /**
     * Written by `defaults` as `schema_version`; `schemaVersion()` reports what a loaded document
     * actually holds instead of this constant.
     */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Group id for worlds with no chosen home: `reconcile` puts non-standard discovered dimensions
     * here and `registerExternalWorld` puts new external worlds here, while `addCreatedWorld`
     * refuses it as a target and `reconcile` forces its `primary` to null.
     */
    public static final String QUARANTINE_GROUP = "non";
    /**
     * Group that `defaults` fills with the standard dimensions, with world 1 as primary, and that
     * `reconcile` extends with newly found nether and end dimensions.
     */
    public static final String PRIMARY_GROUP = "primary_world";

    /**
     * Shared by every method: readers parse it afresh on each call and mutators edit it in place,
     * so a definition read earlier can go stale after a mutation.
     */
    private final Map<String, Object> root;

    private WorldGroupsConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * Builds an instance over a deep copy, so later edits never reach the caller's map. Each map
     * under `worlds` gets missing `access`, `default_spawn_location` and `flags` entries. The
     * permission suffix is the key after the first colon with '/' turned into '.', e.g.
     * "example:caves/deep" gives "hworld.world.enter.caves.deep", unless
     * `worldgen.properties.technical_name` is a string, which replaces it. Entries that are not
     * maps are left as they are.
     */
    public static WorldGroupsConfiguration from(Map<String, Object> root) {
        Map<String, Object> copy = deepCopyMap(root);
        if (copy.get("worlds") instanceof Map<?, ?> worlds) {
            for (Object value : worlds.values()) {
                if (value instanceof Map<?, ?> raw) {
                    Map<String, Object> node = (Map<String, Object>) raw;
                    // String.valueOf turns a missing key into the text "null", so the lines below
                    // never see null; with no colon, indexOf gives -1 and the whole key is kept.
                    String key = String.valueOf(node.get("dimension_key"));
                    String name = key.substring(key.indexOf(':') + 1).replace('/', '.');
                    if (node.get("worldgen") instanceof Map<?, ?> generation
                            && generation.get("properties") instanceof Map<?, ?> properties
                            && properties.get("technical_name") instanceof String technicalName) {
                        name = technicalName;
                    }
                    // Map.of is immutable, so it is wrapped in a LinkedHashMap to let the
                    // overworld branch below set `public` in place; an existing `access` node is
                    // left untouched.
                    node.putIfAbsent("access", new LinkedHashMap<>(Map.of(
                            "public", key.equals("minecraft:overworld"),
                            "permission", "hworld.world.enter." + name)));
                    node.putIfAbsent("default_spawn_location", null);
                    // `flags` is created only when the key is absent; an explicit null value
                    // stays, and then the instanceof check below skips the default merge.
                    if (!node.containsKey("flags")) {
                        node.put("flags", new LinkedHashMap<>());
                    }
                    if (node.get("flags") instanceof Map<?, ?> flags) {
                        Map<String, Object> writableFlags = (Map<String, Object>) flags;
                        // Missing flag entries are filled into the writable node map by
                        // WorldFlagValues.addDefaults.
                        WorldFlagValues.addDefaults(writableFlags);
                    }
                    // The overworld is forced public even when stored `access` says otherwise;
                    // `worlds()` and `worldNode` apply the same rule.
                    if (key.equals("minecraft:overworld")
                            && node.get("access") instanceof Map<?, ?> access) {
                        Map<String, Object> writable = (Map<String, Object>) access;
                        writable.put("public", true);
                    }
                }
            }
        }
        return new WorldGroupsConfiguration(copy);
    }

    /**
     * Deep-copies the current tree into a new instance so edits on one never show in the other;
     * unlike `from`, no defaults are added.
     */
    public WorldGroupsConfiguration mutableCopy() {
        return new WorldGroupsConfiguration(deepCopyMap(root));
    }

    /**
     * Returns -1 when `schema_version` is absent or not a number; a fractional value is truncated
     * by intValue, e.g. 2.7 reads as 2.
     */
    public int schemaVersion() {
        Object value = root.get("schema_version");
        return value instanceof Number number ? number.intValue() : -1;
    }

    /**
     * Requires the `server` section to be a map and falls back to an empty string when
     * `primary_save` is missing.
     */
    public String primarySaveName() throws ConfigException {
        Map<String, Object> server = ConfigValues.requiredMap(root, "server", "groups");
        return ConfigValues.string(server, "primary_save", "", "groups.server");
    }

    /**
     * next_id defaults to 1; retired ids go into an unmodifiable set, so duplicates in the stored
     * list collapse to one.
     */
    public IdAllocatorConfiguration allocator() throws ConfigException {
        Map<String, Object> allocator = ConfigValues.requiredMap(root, "id_allocator", "groups");
        return new IdAllocatorConfiguration(
                ConfigValues.integer(allocator, "next_id", 1, "groups.id_allocator"),
                Set.copyOf(ConfigValues.integers(allocator, "retired_ids", "groups.id_allocator")));
    }

    /**
     * Parses every entry of `worlds` into a WorldDefinition keyed by integer id, keeping document
     * order, and reports failures with a path such as "groups.worlds.7". `worldgen` and
     * `load_policy` are required, while `properties`, `links` and `access` may be missing.
     */
    public Map<Integer, WorldDefinition> worlds() throws ConfigException {
        Map<Integer, Object> nodes = ConfigValues.numericMap(root.get("worlds"), "groups.worlds");
        Map<Integer, WorldDefinition> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, Object> entry : nodes.entrySet()) {
            int id = entry.getKey();
            String path = "groups.worlds." + id;
            Map<String, Object> node = ConfigValues.map(entry.getValue(), path);
            Map<String, Object> worldgen = ConfigValues.requiredMap(node, "worldgen", path);
            Map<String, Object> properties = ConfigValues.optionalMap(
                    worldgen, "properties", path + ".worldgen");
            Map<String, Object> policy = ConfigValues.requiredMap(node, "load_policy", path);
            Map<String, Object> linksNode = ConfigValues.optionalMap(node, "links", path);
            Map<String, Integer> links = new LinkedHashMap<>();
            // Link values may be null, meaning no link, or a number truncated to int; any other
            // type, such as the string "3", aborts the whole parse.
            for (Map.Entry<String, Object> link : linksNode.entrySet()) {
                if (link.getValue() == null) {
                    links.put(link.getKey(), null);
                } else if (link.getValue() instanceof Number number) {
                    links.put(link.getKey(), number.intValue());
                } else {
                    throw new ConfigException(Messages.english("messages.world_groups_configuration.3a39cd003c",
                            path, link.getKey()));
                }
            }
            // A null timeout becomes a null Duration in the descriptor, as for world 1 built by
            // `worldNode`; 300 becomes Duration.ofSeconds(300).
            Integer idleSeconds = ConfigValues.nullableInteger(
                    policy, "idle_timeout_seconds", path + ".load_policy");
            Map<String, Object> access = ConfigValues.optionalMap(node, "access", path);
            String dimensionKey = ConfigValues.string(node, "dimension_key", "", path);
            WorldAccessConfiguration accessConfiguration;
            WorldSpawnLocation spawn;
            WorldBorderSettings border;
            try {
                // The overworld is public regardless of the stored flag. The permission fallback
                // comes from the dimension key only, without the technical_name override that
                // `from` applies, and is used only when `permission` is missing.
                accessConfiguration = new WorldAccessConfiguration(
                        dimensionKey.equals("minecraft:overworld")
                                || ConfigValues.bool(access, "public", false, path + ".access"),
                        ConfigValues.string(access, "permission",
                                "hworld.world.enter." + dimensionKey
                                        .substring(dimensionKey.indexOf(':') + 1).replace('/', '.'),
                                path + ".access"));
                spawn = WorldSpawnLocation.from(node.get("default_spawn_location"));
                border = WorldBorderSettings.from(node.get("world_border"));
            } catch (IllegalArgumentException invalid) {
                throw new ConfigException(path + ": " + invalid.getMessage(), invalid);
            }
            // Fallbacks for missing fields: worldgen source and management "external", load mode
            // "never", save_before_unload true, and a display name from a message built with the
            // id. Links are wrapped unmodifiable and flags come from `flags`.
            result.put(id, new WorldDefinition(
                    id,
                    ConfigValues.string(node, "dimension_key", "", path),
                    ConfigValues.string(node, "display_name",
                            Messages.english("messages.world_groups_configuration.dc9093c95f", id), path),
                    ConfigValues.string(node, "directory", "", path),
                    ConfigValues.string(node, "environment", null, path),
                    ConfigValues.string(node, "dimension_type", "", path),
                    new WorldgenDescriptor(
                            ConfigValues.string(worldgen, "source", "external", path + ".worldgen"),
                            ConfigValues.string(worldgen, "generator", "", path + ".worldgen"),
                            ConfigValues.string(worldgen, "settings_key", null, path + ".worldgen"),
                            properties),
                    ConfigValues.string(node, "management", "external", path),
                    ConfigValues.string(node, "owner_namespace", "", path),
                    new LoadPolicyDescriptor(
                            ConfigValues.string(policy, "mode", "never", path + ".load_policy"),
                            idleSeconds == null ? null : Duration.ofSeconds(idleSeconds),
                            ConfigValues.strings(policy, "triggers", path + ".load_policy"),
                            ConfigValues.bool(policy, "save_before_unload", true,
                                    path + ".load_policy")),
                    Collections.unmodifiableMap(links),
                    accessConfiguration, spawn, border, flags(node, path)));
        }
        // The result is read-only; changes must go through the mutating methods, which edit the
        // tree rather than these records.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Requires `groups` to be a map; each display name falls back to the group's own key,
     * `primary` may be null, and `worlds` is read as an integer list.
     */
    public Map<String, WorldGroupDefinition> groups() throws ConfigException {
        Map<String, Object> nodes = ConfigValues.requiredMap(root, "groups", "groups");
        Map<String, WorldGroupDefinition> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            String path = "groups.groups." + entry.getKey();
            Map<String, Object> node = ConfigValues.map(entry.getValue(), path);
            result.put(entry.getKey(), new WorldGroupDefinition(
                    entry.getKey(),
                    ConfigValues.string(node, "display_name", entry.getKey(), path),
                    ConfigValues.nullableInteger(node, "primary", path),
                    ConfigValues.integers(node, "worlds", path)));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Assigns ids to discovered dimensions not yet recorded, matching by dimension key. The
     * quarantine and primary groups, their `worlds` lists and the allocator are made writable, or
     * created, before anything is added. Nether and end get mode "startup" and join the primary
     * group; every other new dimension joins quarantine. Returns whether anything was added, with
     * the added worlds in discovery order.
     */
    public ReconciliationResult reconcile(
            Collection<DiscoveredDimension> discovered,
            Collection<String> managedNamespaces) throws ConfigException {
        Map<Object, Object> worldNodes = mutableNumericSection("worlds");
        Map<String, Object> groups = mutableStringSection("groups");
        Map<String, Object> quarantine = mutableChild(groups, QUARANTINE_GROUP, "groups.groups.non");
        // An existing quarantine display name is kept, but `primary` is reset to null on every
        // call.
        quarantine.putIfAbsent("display_name", "Quarantine");
        quarantine.put("primary", null);
        List<Object> quarantined = mutableList(quarantine, "worlds", "groups.groups.non");

        Map<String, Object> allocator = mutableStringChild(root, "id_allocator", "groups.id_allocator");
        List<Object> retiredRaw = mutableList(allocator, "retired_ids", "groups.id_allocator");
        Set<Integer> retired = new LinkedHashSet<>();
        // Every retired id must be numeric; one non-number fails the call before any world is
        // added.
        for (Object value : retiredRaw) {
            if (value instanceof Number number) retired.add(number.intValue());
            else throw new ConfigException(Messages.english("messages.world_groups_configuration.f511dea053"));
        }

        // Known dimension keys and used ids come from the current tree; if a key is recorded
        // twice, the later id wins in byDimension.
        Map<Integer, WorldDefinition> definitions = worlds();
        Map<String, Integer> byDimension = new LinkedHashMap<>();
        definitions.values().forEach(world -> byDimension.put(world.dimensionKey(), world.id()));
        Set<Integer> used = new HashSet<>(definitions.keySet());
        int next = ConfigValues.integer(allocator, "next_id", 1, "groups.id_allocator");
        List<ReconciledWorld> added = new ArrayList<>();

        Set<String> managed = new HashSet<>(managedNamespaces);
        Map<String, Object> primary = mutableChild(
                groups, PRIMARY_GROUP, "groups.groups.primary_world");
        List<Object> primaryWorlds = mutableList(primary, "worlds", "groups.groups.primary_world");

        for (DiscoveredDimension dimension : discovered) {
            // Dimensions already in the document are skipped, including ones added earlier in this
            // loop, since byDimension is updated below.
            if (byDimension.containsKey(dimension.id())) continue;
            while (used.contains(next) || retired.contains(next)) next++;
            int id = next++;
            String namespace = namespace(dimension.id());
            // "managed" only when the key's namespace is in managedNamespaces; namespace()
            // lowercases, so matches are against lowercase text.
            String management = managed.contains(namespace) ? "managed" : "external";
            Map<String, Object> node = worldNode(id, dimension, management);
            // Only these two keys take the primary-group path; all other keys, the overworld
            // included, go to quarantine.
            boolean standard = Set.of(
                    "minecraft:the_nether", "minecraft:the_end").contains(dimension.id());
            if (standard) {
                // worldNode always stores a writable LinkedHashMap under `load_policy`, which this
                // cast relies on.
                Map<String, Object> policy = (Map<String, Object>) node.get("load_policy");
                policy.put("mode", "startup");
                primaryWorlds.add(id);
            } else {
                quarantined.add(id);
            }
            worldNodes.put(id, node);
            used.add(id);
            byDimension.put(dimension.id(), id);
            added.add(new ReconciledWorld(id, dimension.id(), management));
        }

        // Stores the first id not yet handed out; when nothing was added it keeps its read value,
        // but the key is still written, as 1 if it was absent.
        allocator.put("next_id", next);
        return new ReconciliationResult(!added.isEmpty(), added);
    }

    /** Live document tree, without copying. */
    Map<String, Object> raw() {
        return root;
    }

    /** Unmodifiable view of the raw document tree. */
    public Map<String, Object> rawForValidation() {
        // Collections.unmodifiableMap wraps only the top level; nested sections returned through
        // it are still the live maps.
        return Collections.unmodifiableMap(root);
    }

    /**
     * Merges into an existing group node, so keys other than display_name, primary and worlds
     * survive; a new id gets a fresh node. The member list is copied by `group`.
     */
    public void putGroup(WorldGroupDefinition group) throws ConfigException {
        Map<String, Object> groups = mutableStringSection("groups");
        Map<String, Object> node = groups.containsKey(group.id())
                ? ConfigValues.map(groups.get(group.id()), "groups.groups." + group.id())
                : new LinkedHashMap<>();
        node.putAll(group(group.displayName(), group.primary(), group.worlds()));
        groups.put(group.id(), node);
    }

    public void removeGroup(String groupId) throws ConfigException {
        // Removing an unknown id does nothing; member worlds are not moved to another group and no
        // world entry is touched.
        mutableStringSection("groups").remove(groupId);
    }

    /**
     * Records a created world under key "hazam:" plus the trimmed, lowercased request name, e.g. "
     * Farm " becomes "hazam:farm" with directory "dimensions/hazam/farm". Fails when the key is
     * taken or the target group is missing or is quarantine. The new id is appended to the group's
     * members and becomes its primary when it had none, and is returned.
     */
    public int addCreatedWorld(
            WorldCreationRequest request,
            PreparedWorldCreation prepared)
            throws ConfigException {
        String technical = request.name().trim().toLowerCase(Locale.ROOT);
        String key = "hazam:" + technical;
        Map<Integer, WorldDefinition> existing = worlds();
        if (existing.values().stream().anyMatch(world -> world.dimensionKey().equals(key))) {
            throw new ConfigException(Messages.english("messages.world_groups_configuration.a931ce98c8", key));
        }
        Map<String, WorldGroupDefinition> existingGroups = groups();
        WorldGroupDefinition group = existingGroups.get(request.group());
        if (group == null || QUARANTINE_GROUP.equals(request.group())) {
            throw new ConfigException(Messages.english("messages.world_groups_configuration.389f3c0bad"));
        }
        // Taken first so the allocator node is writable; `allocator()` below reads the same node,
        // so next_id counts as 1 when absent.
        Map<String, Object> allocator = mutableStringChild(root, "id_allocator", "groups.id_allocator");
        int id = allocator().nextId();
        Set<Integer> retired = allocator().retiredIds();
        while (existing.containsKey(id) || retired.contains(id)) id++;
        if (id == Integer.MAX_VALUE) {
            throw new ConfigException(Messages.english("messages.world_groups_configuration.e3e05819e7"));
        }
        allocator.put("next_id", id + 1);
        String directory = "dimensions/hazam/" + technical;
        DiscoveredDimension dimension = new DiscoveredDimension(
                key, directory, Path.of(directory));
        Map<String, Object> node = worldNode(id, dimension, "managed");
        // The alias wins for display; otherwise the request name is used untrimmed, unlike the
        // key.
        node.put("display_name", request.alias() == null ? request.name() : request.alias());
        // Replaces the default access from worldNode; the permission uses the same lowercased name
        // as the key.
        node.put("access", new LinkedHashMap<>(Map.of(
                "public", request.publicAccess(),
                "permission", "hworld.world.enter." + technical)));
        node.put("default_spawn_location", request.defaultSpawnLocation() == null
                ? null : request.defaultSpawnLocation().document());
        if (request.worldBorder() != null) node.put("world_border", request.worldBorder().document());
        node.put("dimension_type", prepared.dimensionType());
        // Environment is looked up by dimension type; only the three standard keys map to named
        // environments, anything else gives "custom".
        node.put("environment", standardEnvironment(prepared.dimensionType()));
        Map<String, Object> worldgen = ConfigValues.requiredMap(
                node, "worldgen", Messages.english("messages.world_groups_configuration.2ed44f742b"));
        worldgen.put("source", "hworld:create");
        worldgen.put("generator", prepared.generator());
        worldgen.put("settings_key", prepared.settingsKey());
        Map<String, Object> properties = ConfigValues.requiredMap(
                worldgen, "properties", Messages.english("messages.world_groups_configuration.86eb5070de"));
        Map<String, Object> facts = new LinkedHashMap<>(prepared.worldgenFacts());
        // The accepted fingerprint is computed from the same facts stored below; a null result
        // aborts before the node enters the `worlds` section.
        String fingerprint = WorldgenApproval
                .fingerprint(facts);
        if (fingerprint == null) {
            throw new ConfigException(Messages.english("messages.world_groups_configuration.e1ab8beb25"));
        }
        // The same facts are stored as configured and detected worldgen, with their fingerprint as
        // accepted, so the three start in agreement.
        properties.put("configured_worldgen", facts);
        if (request.template() != null) {
            // A template record is stored only when a template id is given, with its own schema
            // version 1.
            properties.put("creation_template", new LinkedHashMap<>(Map.of(
                    "id", request.template(), "schema_version", 1)));
        }
        properties.put("detected_worldgen", facts);
        properties.put("metadata_status", "AVAILABLE");
        properties.put("accepted_worldgen", fingerprint);
        worldgen.put("properties", properties);
        node.put("worldgen", worldgen);
        Map<String, Object> policy = ConfigValues.requiredMap(
                node, "load_policy", Messages.english("messages.world_groups_configuration.2ed44f742b"));
        // Created worlds load on demand, replacing the "never" that worldNode sets for any id
        // other than 1.
        policy.put("mode", "on_demand");
        node.put("load_policy", policy);
        // Stored under an Integer key; lookups by id elsewhere compare by intValue, so any Number
        // key type matches.
        mutableNumericSection("worlds").put(id, node);
        List<Integer> members = new ArrayList<>(group.worlds());
        members.add(id);
        // An existing primary is kept; only a group without one gets the new world as primary.
        putGroup(new WorldGroupDefinition(
                group.id(), group.displayName(),
                group.primary() == null ? id : group.primary(), members));
        return id;
    }

    /**
     * Registers or re-claims an external world by dimension key for a provider and returns its id.
     * A new key gets a fresh id, an "external" node and a place in quarantine; a known key must be
     * external, keep the same directory, have no other provider, and keep a compatible dimension
     * type. In both cases the provider id is stamped into `worldgen.properties.external_provider`,
     * and a non-null dimension type replaces the stored type and environment.
     */
    public int registerExternalWorld(
            String providerId,
            ExternalWorldRegistration registration)
            throws ConfigException {
        WorldDefinition existing = worlds().values().stream()
                .filter(world -> world.dimensionKey().equals(registration.dimensionKey()))
                .findFirst().orElse(null);
        int id;
        Map<String, Object> node;
        Object worldKey = null;
        if (existing == null) {
            Map<Integer, WorldDefinition> definitions = worlds();
            // allocator() is re-read on each check but returns the same values, since nothing is
            // written until after the loop.
            for (id = allocator().nextId(); definitions.containsKey(id)
                    || allocator().retiredIds().contains(id); id++) {
                if (id == Integer.MAX_VALUE) throw new ConfigException(
                        Messages.english("messages.world_groups_configuration.e3e05819e7"));
            }
            // A next_id of zero or below would yield a non-positive id; that case and the upper
            // limit raise the same error.
            if (id <= 0 || id == Integer.MAX_VALUE) throw new ConfigException(
                    Messages.english("messages.world_groups_configuration.e3e05819e7"));
            // Stores the id after the one taken, so the next allocation starts past it.
            mutableStringChild(root, "id_allocator", "groups.id_allocator").put("next_id", id + 1);
            node = worldNode(id, new DiscoveredDimension(
                    registration.dimensionKey(), registration.directory(),
                    Path.of(registration.directory())), "external");
            node.put("display_name", registration.displayName());
            // The quarantine group must already exist; unlike `reconcile`, this path does not
            // create it.
            WorldGroupDefinition quarantine = groups().get(QUARANTINE_GROUP);
            if (quarantine == null) throw new ConfigException(
                    Messages.english("messages.world_groups_configuration.799edd6aea"));
            List<Integer> members = new ArrayList<>(quarantine.worlds());
            members.add(id);
            putGroup(new WorldGroupDefinition(
                    quarantine.id(), quarantine.displayName(), null, members));
        } else {
            id = existing.id();
            if (!"external".equals(existing.management())) throw new ConfigException(
                    Messages.english("messages.world_groups_configuration.98bd06fff2"));
            // Directories are compared as exact text, so a different spelling of the same location
            // is rejected.
            if (!existing.directory().equals(registration.directory())) throw new ConfigException(
                    Messages.english("messages.world_groups_configuration.d26873a68e"));
            // A world with no recorded provider can be claimed by any provider; once stamped, only
            // that provider may register it again.
            Object owner = existing.worldgen().properties().get("external_provider");
            if (owner != null && !providerId.equals(owner)) throw new ConfigException(
                    Messages.english("messages.world_groups_configuration.9c73581b65", owner));
            // A new dimension type is refused only when both sides are known and differ; a stored
            // type ending in ":unresolved_dimension_type" accepts any value.
            if (registration.dimensionType() != null
                    && !existing.dimensionType().endsWith(":unresolved_dimension_type")
                    && !registration.dimensionType().equals(existing.dimensionType())) {
                throw new ConfigException(Messages.english("messages.world_groups_configuration.e0eb62a18b"));
            }
            Map<Object, Object> worlds = mutableNumericSection("worlds");
            // Finds the actual key object, which may be any Number type from the parsed document,
            // so the put below replaces that entry rather than adding a second one under an
            // Integer key; with no match, id is used.
            worldKey = worlds.keySet().stream()
                    .filter(candidate -> candidate instanceof Number number
                            && number.intValue() == existing.id())
                    .findFirst().orElse(id);
            node = ConfigValues.map(worlds.get(worldKey), "groups.worlds." + id);
        }
        if (registration.dimensionType() != null) {
            node.put("dimension_type", registration.dimensionType());
            node.put("environment", standardEnvironment(registration.dimensionType()));
        }
        Map<String, Object> worldgen = mutableStringChild(
                node, "worldgen", "groups.worlds." + id);
        mutableStringChild(worldgen, "properties", "groups.worlds." + id + ".worldgen")
                .put("external_provider", providerId);
        // For a new world worldKey stays null, so the Integer id is the key.
        mutableNumericSection("worlds").put(worldKey == null ? id : worldKey, node);
        return id;
    }

    /**
     * Finds the world by the numeric value of its key and raises ConfigException when none
     * matches. The mode text is stored as given, creating `load_policy` if absent.
     */
    public void setLoadPolicyMode(int worldId, String mode) throws ConfigException {
        Map<Object, Object> worlds = mutableNumericSection("worlds");
        Object key = worlds.keySet().stream()
                .filter(candidate -> candidate instanceof Number number && number.intValue() == worldId)
                .findFirst().orElseThrow(() -> new ConfigException(
                        Messages.english("messages.world_groups_configuration.267a73e407", worldId)));
        Map<String, Object> world = ConfigValues.map(worlds.get(key), "groups.worlds." + worldId);
        Map<String, Object> policy = mutableStringChild(
                world, "load_policy", "groups.worlds." + worldId + ".load_policy");
        policy.put("mode", mode);
        // Writes the node back under the found key so the section refers to the map just edited,
        // whatever ConfigValues.map returned.
        worlds.put(key, world);
    }

    /**
     * Invalid flag values found by WorldFlagValues.snapshot are reported as ConfigException at the
     * world path plus ".flags".
     */
    private static Map<String, Object> flags(Map<String, Object> node, String path) throws ConfigException {
        try {
            return WorldFlagValues.snapshot(ConfigValues.optionalMap(node, "flags", path));
        } catch (IllegalArgumentException invalid) {
            throw new ConfigException(path + ".flags: " + invalid.getMessage(), invalid);
        }
    }

    /**
     * Key and value are stored without any check here; WorldFlagValues.snapshot sees them on the
     * next `worlds()` call. The `flags` map is created if absent.
     */
    public void setFlag(int worldId, String key, Object value) throws ConfigException {
        Map<Object, Object> worlds = mutableNumericSection("worlds");
        Object id = worlds.keySet().stream()
                .filter(item -> item instanceof Number n && n.intValue() == worldId)
                .findFirst().orElseThrow(() -> new ConfigException("World not found: " + worldId));
        Map<String, Object> node = ConfigValues.map(worlds.get(id), "groups.worlds." + worldId);
        mutableStringChild(node, "flags", "groups.worlds." + worldId).put(key, value);
        worlds.put(id, node);
    }

    /** Deep copy of the whole document tree. */
    public Map<String, Object> documentCopy() {
        // Maps, lists and sets are rebuilt; leaf values such as strings and numbers are shared.
        return deepCopyMap(root);
    }

    /**
     * Builds a new document for a first start. Only the three standard dimension keys among those
     * discovered get nodes, with fixed ids 1, 2 and 3; other dimensions are left for `reconcile`.
     * The primary group lists the created ids in ascending order, next_id starts at 4 and retired
     * ids start empty.
     */
    static Map<String, Object> defaults(
            Collection<DiscoveredDimension> discovered, String primarySaveName) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schema_version", SCHEMA_VERSION);
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("primary_save", primarySaveName);
        root.put("server", server);

        Map<Object, Object> worlds = new LinkedHashMap<>();
        Map<String, Integer> standardIds = Map.of(
                "minecraft:overworld", 1,
                "minecraft:the_nether", 2,
                "minecraft:the_end", 3);
        List<Integer> primaryWorlds = new ArrayList<>();
        for (DiscoveredDimension dimension : discovered) {
            Integer id = standardIds.get(dimension.id());
            if (id == null) continue;
            Map<String, Object> node = worldNode(id, dimension, "managed");
            // Nether and end load at startup with no idle timeout; world 1 keeps the pinned policy
            // from worldNode.
            if (id != 1) {
                Map<String, Object> policy = (Map<String, Object>) node.get("load_policy");
                policy.put("mode", "startup");
                policy.put("idle_timeout_seconds", null);
            }
            worlds.put(id, node);
            primaryWorlds.add(id);
        }
        // Gives the group order 1, 2, 3 whatever the discovery order.
        primaryWorlds.sort(Integer::compareTo);
        // Without a discovered overworld, a fallback node for id 1 with directory "." is added, so
        // the primary group's primary id 1 always has a node; addFirst keeps 1 at the head of the
        // sorted list.
        if (!worlds.containsKey(1)) {
            DiscoveredDimension fallback = new DiscoveredDimension(
                    "minecraft:overworld", ".", PathPlaceholder.ROOT);
            worlds.put(1, worldNode(1, fallback, "managed"));
            primaryWorlds.addFirst(1);
        }
        root.put("worlds", worlds);

        Map<String, Object> groups = new LinkedHashMap<>();
        groups.put(PRIMARY_GROUP, group(
                Messages.english("messages.world_groups_configuration.016e299d22"), 1, primaryWorlds));
        // Quarantine starts empty with no primary.
        groups.put(QUARANTINE_GROUP, group("Quarantine", null, List.of()));
        root.put("groups", groups);

        Map<String, Object> allocator = new LinkedHashMap<>();
        allocator.put("next_id", 4);
        allocator.put("retired_ids", new ArrayList<>());
        root.put("id_allocator", allocator);

        // Written only here; nothing in this class reads `storage_policy` back.
        Map<String, Object> storage = new LinkedHashMap<>();
        storage.put("default_action", "keep_existing_layout");
        Map<String, Object> migration = new LinkedHashMap<>();
        migration.put("enabled_by_default", false);
        migration.put("execution", "offline_only");
        migration.put("validate_before_move", true);
        migration.put("rollback_required", true);
        migration.put("external_worlds", "never_move_automatically");
        storage.put("migration", migration);
        root.put("storage_policy", storage);
        return root;
    }

    /**
     * Builds the full node shape that `worlds()` parses. Example for "example:caves/deep" with id
     * 7 and "external": permission "hworld.world.enter.caves.deep", environment "custom",
     * dimension type "example:unresolved_dimension_type", generator
     * "example:unresolved_generator", settings key null, source "external", and mode "never" with
     * a 300-second idle timeout. Id 1 instead gets mode "pinned" with no timeout.
     */
    static Map<String, Object> worldNode(int id, DiscoveredDimension dimension, String management) {
        String key = dimension.id();
        String namespace = namespace(key);
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("dimension_key", key);
        node.put("access", new LinkedHashMap<>(Map.of(
                "public", key.equals("minecraft:overworld"),
                "permission", "hworld.world.enter."
                        + key.substring(key.indexOf(':') + 1).replace('/', '.'))));
        node.put("default_spawn_location", null);
        // A separate map per node, so `setFlag` on one world writes only to that world's map.
        node.put("flags", new LinkedHashMap<>(WorldFlagValues.DEFAULTS));
        // Defaults to the raw dimension key; `addCreatedWorld` and `registerExternalWorld`
        // overwrite it.
        node.put("display_name", key);
        node.put("directory", dimension.relativeDirectory());
        node.put("environment", standardEnvironment(key));
        node.put("dimension_type", standardDimensionType(key, namespace));
        Map<String, Object> worldgen = new LinkedHashMap<>();
        // "minecraft" for that namespace whatever the management; other namespaces get "external"
        // or "mod" by management.
        worldgen.put("source", "minecraft".equals(namespace) ? "minecraft"
                : management.equals("external") ? "external" : "mod");
        worldgen.put("generator", standardGenerator(key, namespace));
        worldgen.put("settings_key", standardSettings(key));
        worldgen.put("properties", new LinkedHashMap<>());
        node.put("worldgen", worldgen);
        node.put("management", management);
        node.put("owner_namespace", namespace);
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("mode", id == 1 ? "pinned" : "never");
        policy.put("idle_timeout_seconds", id == 1 ? null : 300);
        policy.put("triggers", new ArrayList<>());
        policy.put("save_before_unload", true);
        node.put("load_policy", policy);
        Map<String, Object> links = new LinkedHashMap<>();
        // All three link slots are present but unset; `worlds()` reads null as no link.
        links.put("overworld", null); links.put("nether", null); links.put("end", null);
        node.put("links", links);
        return node;
    }

    /**
     * The members are copied into a fresh ArrayList, so later in-place edits through mutableList
     * never touch the caller's collection.
     */
    static Map<String, Object> group(String displayName, Integer primary, Collection<Integer> worlds) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("display_name", displayName);
        node.put("primary", primary);
        node.put("worlds", new ArrayList<>(worlds));
        return node;
    }

    static String namespace(String dimensionKey) {
        int separator = dimensionKey.indexOf(':');
        // Only text before a colon at index 1 or later counts: "Example:x" gives "example", while
        // "x" or ":x" give "unknown".
        return separator > 0 ? dimensionKey.substring(0, separator).toLowerCase(Locale.ROOT) : "unknown";
    }

    /**
     * Only exact standard keys map to named environments; everything else, including non-standard
     * dimension types passed by the creation and registration paths, gives "custom".
     */
    static String standardEnvironment(String key) {
        return switch (key) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "custom";
        };
    }

    /**
     * Non-standard keys get a placeholder under their namespace; `registerExternalWorld` treats
     * the ":unresolved_dimension_type" suffix as not yet known.
     */
    static String standardDimensionType(String key, String namespace) {
        return switch (key) {
            case "minecraft:overworld" -> "minecraft:overworld";
            case "minecraft:the_nether" -> "minecraft:the_nether";
            case "minecraft:the_end" -> "minecraft:the_end";
            default -> namespace + ":unresolved_dimension_type";
        };
    }

    /**
     * Every key in the "minecraft:" namespace, not only the three standard ones, gets
     * "minecraft:noise".
     */
    static String standardGenerator(String key, String namespace) {
        return key.startsWith("minecraft:") ? "minecraft:noise" : namespace + ":unresolved_generator";
    }

    /**
     * Nether and end map to "minecraft:nether" and "minecraft:end", which differ from their
     * dimension keys; all other keys get null.
     */
    static String standardSettings(String key) {
        return switch (key) {
            case "minecraft:overworld" -> "minecraft:overworld";
            case "minecraft:the_nether" -> "minecraft:nether";
            case "minecraft:the_end" -> "minecraft:end";
            default -> null;
        };
    }

    /**
     * A stored LinkedHashMap is returned as is, so edits hit the tree; any other map type is
     * copied into a LinkedHashMap that replaces it. A missing or non-map section raises
     * ConfigException naming the key.
     */
    private Map<Object, Object> mutableNumericSection(String key) throws ConfigException {
        Object value = root.get(key);
        if (value instanceof Map<?, ?> map) {
            if (value instanceof LinkedHashMap) return (Map<Object, Object>) value;
            Map<Object, Object> copy = new LinkedHashMap<>(map);
            root.put(key, copy);
            return copy;
        }
        throw new ConfigException(Messages.english("messages.world_groups_configuration.e475548c5f", key));
    }

    /**
     * Puts back whatever map ConfigValues.requiredMap returns, so edits through the result land on
     * the map the root holds.
     */
    private Map<String, Object> mutableStringSection(String key) throws ConfigException {
        Map<String, Object> copy = ConfigValues.requiredMap(root, key, "groups");
        root.put(key, copy);
        return copy;
    }

    /**
     * A missing or null child is created empty and attached; otherwise the value is checked by
     * ConfigValues.map and the returned map is put back under the key.
     */
    private static Map<String, Object> mutableStringChild(
            Map<String, Object> parent, String key, String path) throws ConfigException {
        Object value = parent.get(key);
        if (value == null) {
            Map<String, Object> created = new LinkedHashMap<>();
            parent.put(key, created);
            return created;
        }
        Map<String, Object> copy = ConfigValues.map(value, path);
        parent.put(key, copy);
        return copy;
    }

    private static Map<String, Object> mutableChild(
            Map<String, Object> parent, String key, String path) throws ConfigException {
        return mutableStringChild(parent, key, path);
    }

    /**
     * A null value gets a new attached ArrayList; an ArrayList is returned as stored; any other
     * list is copied into an ArrayList that replaces it; a non-list raises ConfigException with
     * path and key.
     */
    private static List<Object> mutableList(
            Map<String, Object> parent, String key, String path) throws ConfigException {
        Object value = parent.get(key);
        if (value == null) {
            List<Object> created = new ArrayList<>();
            parent.put(key, created);
            return created;
        }
        if (value instanceof List<?> list) {
            if (list instanceof ArrayList) return (List<Object>) list;
            List<Object> copy = new ArrayList<>(list);
            parent.put(key, copy);
            return copy;
        }
        throw new ConfigException(Messages.english("messages.world_groups_configuration.6901802fe6", path, key));
    }

    /**
     * Rebuilds maps as LinkedHashMap and lists as ArrayList at every depth, so the mutable helpers
     * later find these types and edit in place instead of replacing them.
     */
    private static Map<String, Object> deepCopyMap(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        source.forEach((key, value) -> copy.put(key, deepCopyValue(value)));
        return copy;
    }

    private static Object deepCopyValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(key, deepCopyValue(child)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            list.forEach(child -> copy.add(deepCopyValue(child)));
            return copy;
        }
        // Sets become LinkedHashSet, keeping iteration order; any other value is returned
        // unchanged.
        if (value instanceof Set<?> set) {
            Set<Object> copy = new LinkedHashSet<>();
            set.forEach(child -> copy.add(deepCopyValue(child)));
            return copy;
        }
        return value;
    }

    /**
     * ROOT is computed when this holder is first used, which only the overworld fallback in
     * `defaults` does; it is the absolute, normalized working directory.
     */
    private static final class PathPlaceholder {
        private static final Path ROOT = Path.of(".").toAbsolutePath().normalize();
    }
}
