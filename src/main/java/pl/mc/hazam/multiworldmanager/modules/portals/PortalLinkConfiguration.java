/*
 * Reads each world's portal_links map from the raw world document, checks every entry, and indexes
 * the links by source world ID and then by portal kind. from walks the raw map and turns world
 * keys and targets into positive integer IDs through id. It turns kinds and scales into typed
 * values through the PortalKind and PortalScale parsers and reports any fault as a ConfigException
 * naming the document path. The result answers lookups through find and also exposes the same
 * links as one list sorted by source ID and kind ordinal.
 */
package pl.mc.hazam.multiworldmanager.modules.portals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Validated portal topology derived from the world document. */
public final class PortalLinkConfiguration {
    /**
     * Returned whenever no world declares a link, so enabled() reports false for it.
     */
    private static final PortalLinkConfiguration EMPTY = new PortalLinkConfiguration(Map.of());

    private final Map<Integer, Map<PortalKind, PortalLink>> sources;
    private final List<PortalLink> links;

    private PortalLinkConfiguration(Map<Integer, Map<PortalKind, PortalLink>> sources) {
        LinkedHashMap<Integer, Map<PortalKind, PortalLink>> copy = new LinkedHashMap<>();
        // Each inner map is copied with Map.copyOf, so later changes to the caller's EnumMaps
        // cannot reach this instance; the outer LinkedHashMap keeps the insertion order of source
        // IDs.
        sources.forEach((id, links) -> copy.put(id, Map.copyOf(links)));
        this.sources = Collections.unmodifiableMap(copy);
        // The list is sorted independently of map order: links (3, END), (1, END), (1, NETHER)
        // come out as (1, NETHER), (1, END), (3, END), because NETHER is declared before END.
        this.links = copy.values().stream().flatMap(map -> map.values().stream())
                .sorted(Comparator.comparingInt(PortalLink::sourceWorldId)
                        .thenComparing(link -> link.kind().ordinal()))
                .toList();
    }

    /** Returns the shared immutable empty topology. */
    public static PortalLinkConfiguration empty() {
        return EMPTY;
    }

    /** Returns whether any validated portal link exists. */
    public boolean enabled() {
        return !links.isEmpty();
    }

    /** Returns links in deterministic source-world and portal-kind order. */
    public List<PortalLink> links() {
        return links;
    }

    /** Finds the directed link for a source world and portal kind. */
    public Optional<PortalLink> find(int sourceId, PortalKind kind) {
        // A missing source falls back to an empty map, so an unknown world ID and an unlinked kind
        // both yield an empty Optional.
        return Optional.ofNullable(sources.getOrDefault(sourceId, Map.of()).get(kind));
    }

    /**
     * Builds the topology without relying on a previously loaded value.
     *
     * @throws ConfigException when a link is malformed or targets a missing world
     */
    public static PortalLinkConfiguration from(WorldGroupsConfiguration configuration) throws ConfigException {
        Map<Integer, WorldDefinition> worlds = configuration.worlds();
        // The raw document is walked because portal_links entries are read from it; the typed
        // worlds map serves only to check that targets exist.
        Object documentWorlds = configuration.rawForValidation().get("worlds");
        if (!(documentWorlds instanceof Map<?, ?> rawWorlds)) {
            throw invalid("worlds");
        }
        LinkedHashMap<Integer, Map<PortalKind, PortalLink>> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> worldEntry : rawWorlds.entrySet()) {
            int sourceId;
            try {
                // A world key that is not a positive whole number is reported under its own path,
                // not under the generic target path that id uses.
                sourceId = id(worldEntry.getKey());
            } catch (ConfigException exception) {
                throw invalid("worlds." + worldEntry.getKey());
            }
            if (!(worldEntry.getValue() instanceof Map<?, ?> node)) {
                throw invalid("worlds." + sourceId);
            }
            // A world without a portal_links key is skipped, but a present key whose value is not
            // a map is rejected.
            if (!node.containsKey("portal_links")) {
                continue;
            }
            if (!(node.get("portal_links") instanceof Map<?, ?> rawLinks)) {
                throw invalid("worlds." + sourceId + ".portal_links");
            }
            EnumMap<PortalKind, PortalLink> typed = new EnumMap<>(PortalKind.class);
            for (Map.Entry<?, ?> linkEntry : rawLinks.entrySet()) {
                String path = "worlds." + sourceId + ".portal_links." + linkEntry.getKey();
                try {
                    // Kind and scale parse failures arrive as IllegalArgumentException and are
                    // rethrown below with the entry path prefixed.
                    PortalKind kind = PortalKind.parse(String.valueOf(linkEntry.getKey()));
                    if (!(linkEntry.getValue() instanceof Map<?, ?> raw)) {
                        throw invalid(path);
                    }
                    int targetId = id(raw.get("target"));
                    if (!worlds.containsKey(targetId)) {
                        throw new ConfigException(Messages.english(
                                "portals.target_missing", sourceId, kind.key(), targetId));
                    }
                    Object scale = raw.get("scale");
                    // A missing scale is passed on as null and becomes the identity 1:1; a bare
                    // YAML number such as 8 is rejected because only strings are accepted.
                    if (scale != null && !(scale instanceof String)) {
                        throw invalid(path + ".scale");
                    }
                    // Two keys that parse to one kind, such as nether and NETHER, make put return
                    // the earlier link, and the entry is rejected.
                    if (typed.put(kind, new PortalLink(sourceId, targetId, kind,
                            PortalScale.parse((String) scale))) != null) {
                        throw invalid(path);
                    }
                } catch (IllegalArgumentException exception) {
                    throw new ConfigException(path + ": " + exception.getMessage(), exception);
                }
            }
            if (!typed.isEmpty()) {
                result.put(sourceId, typed);
            }
        }
        return result.isEmpty() ? empty() : new PortalLinkConfiguration(result);
    }

    /** Parses a strict positive world ID from a numeric document value. */
    private static int id(Object value) throws ConfigException {
        try {
            // A numeric string such as "2" is rejected; only Number values from the document pass.
            if (!(value instanceof Number)) {
                throw invalid("target");
            }
            // BigDecimal makes conversion exact: 2.0 gives 2, while 2.5 or 3000000000 make
            // intValueExact throw ArithmeticException, which is reported as the same error.
            int result = new BigDecimal(value.toString()).intValueExact();
            if (result < 1) {
                throw invalid("target");
            }
            return result;
        } catch (ArithmeticException | NumberFormatException exception) {
            throw invalid("target");
        }
    }

    private static ConfigException invalid(String path) {
        return new ConfigException(Messages.english("portals.invalid_configuration", path));
    }
}
