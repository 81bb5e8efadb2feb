package pl.mc.hazam.multiworldmanager.configuration;

import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.access.WorldAccessConfiguration;
import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.catalog.LoadPolicyDescriptor;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenDescriptor;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;

/**
 * One configured world as read from the world groups file. Environment, settings key, spawn and
 * border may be null, and so may link targets.
 */
public record WorldDefinition(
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
        WorldAccessConfiguration access,
        WorldSpawnLocation defaultSpawnLocation,
        WorldBorderSettings worldBorder,
        Map<String, Object> flags) {

    /**
     * Same rule as WorldCatalogEntry.technicalName: a String technical_name in the worldgen
     * properties, otherwise the part of the dimension key after the first colon.
     */
    public String technicalName() {
        Object name = worldgen.properties().get("technical_name");
        return name instanceof String value
                ? value
                : dimensionKey.substring(dimensionKey.indexOf(':') + 1);
    }
}
