/*
 * Immutable description of one managed world: identity, on-disk directory, generation descriptor,
 * load policy, named links to other world ids, groups, quarantine state, access, spawn, border and
 * flags. The shorter constructors fill trailing fields with defaults and chain down to the
 * canonical one. That constructor copies every collection, so later changes to the caller's maps
 * and sets don't reach the entry. providerId and technicalName read optional string hints from the
 * worldgen property map and give a fallback when a hint is missing or not a string.
 */
package pl.mc.hazam.multiworldmanager.api.catalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.access.WorldAccessConfiguration;
import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagSnapshot;

public record WorldCatalogEntry(
		int id,
		String dimensionKey,
		String displayName,
		String directory,
		String environment,
		String dimensionType,
		WorldgenDescriptor worldgen,
		String management,
		String ownerNamespace,
		LoadPolicyDescriptor loadPolicy,
		Map<String, Integer> links,
		boolean discovered,
		Set<String> worldGroups,
		boolean quarantined,
		Set<String> quarantineReasons,
		WorldAccessConfiguration access,
		WorldSpawnLocation defaultSpawnLocation,
		WorldBorderSettings worldBorder,
		Map<String, Object> flags
) {
	/**
	 * Omits flags; they default to an empty map, which still passes through
	 * WorldFlagSnapshot.copyOf in the canonical constructor.
	 */
	public WorldCatalogEntry(
			int id,
			String dimensionKey,
			String displayName,
			String directory,
			String environment,
			String dimensionType,
			WorldgenDescriptor worldgen,
			String management,
			String ownerNamespace,
			LoadPolicyDescriptor loadPolicy,
			Map<String, Integer> links,
			boolean discovered,
			Set<String> worldGroups,
			boolean quarantined,
			Set<String> quarantineReasons,
			WorldAccessConfiguration access,
			WorldSpawnLocation defaultSpawnLocation,
			WorldBorderSettings worldBorder
	) {
		this(
				id,
				dimensionKey,
				displayName,
				directory,
				environment,
				dimensionType,
				worldgen,
				management,
				ownerNamespace,
				loadPolicy,
				links,
				discovered,
				worldGroups,
				quarantined,
				quarantineReasons,
				access,
				defaultSpawnLocation,
				worldBorder,
				Map.of()
		);
	}

	/**
	 * Also omits the world border, leaving it null; WorldInfoFormatter reports a null border with
	 * its own placeholder message.
	 */
	public WorldCatalogEntry(
			int id,
			String dimensionKey,
			String displayName,
			String directory,
			String environment,
			String dimensionType,
			WorldgenDescriptor worldgen,
			String management,
			String ownerNamespace,
			LoadPolicyDescriptor loadPolicy,
			Map<String, Integer> links,
			boolean discovered,
			Set<String> worldGroups,
			boolean quarantined,
			Set<String> quarantineReasons,
			WorldAccessConfiguration access,
			WorldSpawnLocation defaultSpawnLocation
	) {
		this(
				id,
				dimensionKey,
				displayName,
				directory,
				environment,
				dimensionType,
				worldgen,
				management,
				ownerNamespace,
				loadPolicy,
				links,
				discovered,
				worldGroups,
				quarantined,
				quarantineReasons,
				access,
				defaultSpawnLocation,
				null
		);
	}

	/**
	 * Also omits access and spawn. Access comes from WorldAccessConfiguration.defaults for the
	 * dimension key, so only minecraft:overworld becomes public, and the spawn location stays
	 * null.
	 */
	public WorldCatalogEntry(
			int id,
			String dimensionKey,
			String displayName,
			String directory,
			String environment,
			String dimensionType,
			WorldgenDescriptor worldgen,
			String management,
			String ownerNamespace,
			LoadPolicyDescriptor loadPolicy,
			Map<String, Integer> links,
			boolean discovered,
			Set<String> worldGroups,
			boolean quarantined,
			Set<String> quarantineReasons
	) {
		this(
				id,
				dimensionKey,
				displayName,
				directory,
				environment,
				dimensionType,
				worldgen,
				management,
				ownerNamespace,
				loadPolicy,
				links,
				discovered,
				worldGroups,
				quarantined,
				quarantineReasons,
				WorldAccessConfiguration.defaults(dimensionKey),
				null
		);
	}

	/**
	 * Every constructor path ends here, so the stored collections are copies the caller can no
	 * longer change.
	 */
	public WorldCatalogEntry {
		flags = WorldFlagSnapshot.copyOf(flags);
		// A LinkedHashMap copy keeps the caller's link order and, unlike Map.copyOf, accepts null
		// target ids, which describeTarget in WorldInfoFormatter handles.
		links = Collections.unmodifiableMap(new LinkedHashMap<>(links));
		// Set.copyOf removes duplicates and fails on a null set or a null element.
		worldGroups = Set.copyOf(worldGroups);
		quarantineReasons = Set.copyOf(quarantineReasons);
	}

	/**
	 * Returns the external_provider property when it is a String, otherwise null, including when
	 * it is absent.
	 */
	public String providerId() {
		Object provider = worldgen.properties().get("external_provider");
		return provider instanceof String id ? id : null;
	}

	/**
	 * Falls back to the part of the dimension key after the colon, e.g. example:sky gives sky when
	 * no technical_name string is stored.
	 */
	public String technicalName() {
		Object name = worldgen.properties().get("technical_name");
		return name instanceof String value
				? value
				: dimensionKey.substring(dimensionKey.indexOf(':') + 1);
	}
}
