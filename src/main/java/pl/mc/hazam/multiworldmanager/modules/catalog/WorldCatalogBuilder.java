/*
 * Turns the configured world definitions into a catalog with one entry per configured world, keyed
 * by world id in configuration order. Each entry takes its dimension type and worldgen values from
 * the first usable facts map in the world's worldgen properties, falling back to the configured
 * values. It also gets the world's group ids, inverted from the group definitions, and a flag for
 * whether its dimension key was discovered. Discovered dimensions with no configured world add no
 * entry, and membership in the group with id "non" quarantines a world. No state is kept between
 * calls.
 */
package pl.mc.hazam.multiworldmanager.modules.catalog;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.catalog.LoadPolicyDescriptor;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenDescriptor;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupDefinition;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Builds the world catalog from the configured worlds and the discovered dimensions. */
public final class WorldCatalogBuilder {

    /**
     * Walks the configured worlds once; each entry is built only from that world, its groups and
     * the discovered key set, so the order of worlds does not change any single entry.
     */
    public WorldCatalog build(
            ConfigurationBundle configuration,
            Collection<DiscoveredDimension> discovered
    ) throws ConfigException {
        var configuredWorlds = configuration.worldGroups().worlds();
        var memberships = memberships(configuration.worldGroups().groups());
        // Collects discovered ids into a set so the per-world membership test is a lookup;
        // duplicate ids collapse.
        var discoveredKeys = new LinkedHashSet<String>();
        discovered.forEach(dimension -> discoveredKeys.add(dimension.id()));
        var entries = new LinkedHashMap<Integer, WorldCatalogEntry>();
        for (var world : configuredWorlds.values()) {
            // Picks the facts that override the configured values: the configured_worldgen map
            // always wins, detected_worldgen counts only while metadata_status is "AVAILABLE", and
            // otherwise an empty map makes every field fall back to the world definition.
            var actual = world.worldgen().properties().get("configured_worldgen") instanceof Map<?, ?> configured
                    ? configured
                    : "AVAILABLE".equals(world.worldgen().properties().get("metadata_status"))
                    && world.worldgen().properties().get("detected_worldgen") instanceof Map<?, ?> facts
                    ? facts
                    : Map.of();
            // A world listed in no group gets an empty set, which also leaves it unquarantined.
            var groups = memberships.getOrDefault(world.id(), Set.of());
            var quarantined = groups.contains("non");
            var reasons = quarantined
                    ? Set.of(Messages.english("messages.world_catalog_builder.aa2a73f00b"))
                    : Set.<String>of();
            // Quarantine overrides only the mode; the idle timeout, triggers and
            // save-before-unload setting still come from the configured policy.
            var effectiveMode = quarantined ? "never" : world.loadPolicy().mode();
            // The settings key follows the chosen facts map: for example, facts {generator: g}
            // without settings_key give a null settings key rather than the configured one, while
            // an empty facts map keeps the configured settings key.
            entries.put(world.id(), new WorldCatalogEntry(
                    world.id(),
                    world.dimensionKey(),
                    world.displayName(),
                    world.directory(),
                    world.environment(),
                    actual.get("dimension_type") instanceof String type ? type : world.dimensionType(),
                    new WorldgenDescriptor(
                            actual.get("origin") instanceof String source ? source : world.worldgen().source(),
                            actual.get("generator") instanceof String generator
                                    ? generator
                                    : world.worldgen().generator(),
                            actual.get("settings_key") instanceof String settings
                                    ? settings
                                    : actual.isEmpty() ? world.worldgen().settingsKey() : null,
                            world.worldgen().properties()
                    ),
                    world.management(),
                    world.ownerNamespace(),
                    new LoadPolicyDescriptor(
                            effectiveMode,
                            world.loadPolicy().idleTimeout(),
                            world.loadPolicy().triggers(),
                            world.loadPolicy().saveBeforeUnload()
                    ),
                    world.links(),
                    discoveredKeys.contains(world.dimensionKey()),
                    groups,
                    quarantined,
                    reasons,
                    world.access(),
                    world.defaultSpawnLocation(),
                    world.worldBorder(),
                    world.flags()
            ));
        }
        return new WorldCatalog(entries);
    }

    /**
     * Inverts group -> worlds into world id -> group ids; a world in several groups collects every
     * id in group iteration order, and a world listed twice in one group is recorded once.
     */
    private static Map<Integer, Set<String>> memberships(
            Map<String, WorldGroupDefinition> groups
    ) {
        var result = new LinkedHashMap<Integer, Set<String>>();
        for (var group : groups.values()) {
            for (int worldId : group.worlds()) {
                result.computeIfAbsent(worldId, ignored -> new LinkedHashSet<>()).add(group.id());
            }
        }
        return result;
    }
}
