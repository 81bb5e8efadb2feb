/*
 * Changes a world's portal links by editing a copied world document, rebuilding and revalidating
 * the whole configuration, and then committing it to the repository. link and unlink both hold the
 * repository monitor across the read, edit and commit, so two edits made through this service run
 * one after the other. sourceNode locates a world's map inside the copied document by its numeric
 * key.
 */
package pl.mc.hazam.multiworldmanager.modules.portals;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.grouping.GroupingRepository;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Persists explicit portal associations in the world document under the repository lock. */
public final class PortalLinkService {
    private final GroupingRepository repository;

    public PortalLinkService(GroupingRepository repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    /**
     * Creates or replaces a one-way source-to-target association after a full candidate validation.
     *
     * @throws ConfigException when either world is absent or the resulting model is invalid
     */
    public PortalLink link(int sourceId, int targetId, PortalKind kind, PortalScale scale)
            throws ConfigException {
        synchronized (repository) {
            WorldGroupsConfiguration current = repository.current().configuration().worldGroups();
            Map<Integer, WorldDefinition> worlds = current.worlds();
            // Both IDs are checked against the typed worlds first, so a link that names an absent
            // world fails before any document is built.
            if (!worlds.containsKey(sourceId) || !worlds.containsKey(targetId)) {
                throw new ConfigException(Messages.english("portals.world_missing"));
            }
            Map<String, Object> document = current.documentCopy();
            Map<String, Object> world = sourceNode(document, sourceId);
            Object rawLinks = world.get("portal_links");
            if (rawLinks != null && !(rawLinks instanceof Map<?, ?>)) {
                throw new ConfigException(Messages.english("portals.invalid_configuration", "portal_links"));
            }
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> links = rawLinks == null ? new LinkedHashMap<>()
                    : new LinkedHashMap<>((Map<String, Object>) rawLinks);
            // An existing key that matches the kind in any case is reused, for example a stored
            // "Nether" for NETHER; otherwise the canonical lower-case key is used.
            String storedKind = links.keySet().stream()
                    .filter(candidate -> kind.key().equalsIgnoreCase(candidate))
                    .findFirst().orElse(kind.key());
            Object previous = links.get(storedKind);
            LinkedHashMap<String, Object> value;
            // Copying the previous entry keeps any extra keys it held; only target and scale are
            // overwritten.
            if (previous instanceof Map<?, ?> rawPrevious) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) rawPrevious);
                value = copy;
            } else {
                value = new LinkedHashMap<>();
            }
            value.put("target", targetId);
            // The scale is stored as text such as 8:1, the form that PortalLinkConfiguration reads
            // back.
            value.put("scale", scale.toString());
            // The old key is removed before the canonical key is inserted, so "Nether" becomes
            // "nether", no second entry for the kind remains, and the entry moves to the end of
            // the map order.
            links.remove(storedKind);
            links.put(kind.key(), value);
            world.put("portal_links", links);
            // Both rebuilds run the load-time checks; the topology result is discarded and is
            // built only so that an invalid document throws before commit is reached.
            WorldGroupsConfiguration replacement = WorldGroupsConfiguration.from(document);
            PortalLinkConfiguration.from(replacement);
            repository.commit(replacement);
            return new PortalLink(sourceId, targetId, kind, scale);
        }
    }

    /**
     * Removes a directed association and returns whether it existed.
     *
     * @throws ConfigException when the source world is absent
     */
    public boolean unlink(int sourceId, PortalKind kind) throws ConfigException {
        synchronized (repository) {
            WorldGroupsConfiguration current = repository.current().configuration().worldGroups();
            if (!current.worlds().containsKey(sourceId)) {
                throw new ConfigException(Messages.english("portals.world_missing"));
            }
            // An absent link returns false without building or committing a document.
            if (PortalLinkConfiguration.from(current).find(sourceId, kind).isEmpty()) {
                return false;
            }
            Map<String, Object> document = current.documentCopy();
            Map<String, Object> world = sourceNode(document, sourceId);
            @SuppressWarnings("unchecked")
            Map<String, Object> links = (Map<String, Object>) world.get("portal_links");
            // Every key that parses to this kind is removed, whatever its letter case.
            links.keySet().removeIf(candidate -> PortalKind.parse(candidate) == kind);
            // An emptied map is dropped so that the world node no longer carries a portal_links
            // key.
            if (links.isEmpty()) {
                world.remove("portal_links");
            }
            WorldGroupsConfiguration replacement = WorldGroupsConfiguration.from(document);
            PortalLinkConfiguration.from(replacement);
            repository.commit(replacement);
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sourceNode(Map<String, Object> document, int id)
            throws ConfigException {
        // Keys are matched by numeric value through intValue, so an Integer or a Long key with the
        // same value qualifies, and the first match in iteration order wins.
        Map<Object, Object> worlds = (Map<Object, Object>) document.get("worlds");
        return (Map<String, Object>) worlds.entrySet().stream()
                .filter(entry -> entry.getKey() instanceof Number number && number.intValue() == id)
                .findFirst()
                .orElseThrow(() -> new ConfigException(Messages.english("portals.world_missing")))
                .getValue();
    }
}
