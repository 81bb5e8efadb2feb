/*
 * Checks a provider's namespaced ID and display name at construction, using the same key pattern
 * and name limits as world registration.
 */
package pl.mc.hazam.multiworldmanager.api.provider;

import java.util.Set;
import java.util.regex.Pattern;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Identifies a world provider by namespaced ID and display name. */
public record WorldProviderDescriptor(String id, String displayName) {
    /**
     * Lowercase namespace and path joined by a colon, e.g. "myplugin:core".
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    public WorldProviderDescriptor {
        if (id == null || !KEY.matcher(id).matches()) throw new IllegalArgumentException(Messages.english("messages.world_provider_descriptor.47f746bbc6"));
        if (displayName == null || displayName.isBlank() || displayName.length() > 128
                || displayName.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException(Messages.english("messages.world_provider_descriptor.5d999f9bec"));
    }
    /**
     * Every descriptor reports both capabilities; the set is fixed and does not depend on the
     * record's fields.
     */
    public Set<WorldProviderCapability> capabilities() { return Set.of(WorldProviderCapability.OBSERVE, WorldProviderCapability.GROUP); }
}
