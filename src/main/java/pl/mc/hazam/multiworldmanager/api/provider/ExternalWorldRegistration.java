/*
 * Checks the data for registering an externally created world while the record is built. Any
 * instance therefore holds a namespaced dimension key, a usable display name, a directory, and a
 * dimension type that is either absent or namespaced.
 */
package pl.mc.hazam.multiworldmanager.api.provider;

import java.util.regex.Pattern;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Data required to register an externally initialized world. */
public record ExternalWorldRegistration(String dimensionKey, String displayName, String directory,
        String dimensionType) {
    /**
     * Lowercase namespace and path joined by a colon; only the path may contain slashes, e.g.
     * "myplugin:worlds/arena".
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public ExternalWorldRegistration {
        if (dimensionKey == null || !KEY.matcher(dimensionKey).matches())
            throw new IllegalArgumentException(Messages.english("messages.external_world_registration.a4e35071bd"));
        // The name must be 1–128 characters, not only whitespace, and contain no control
        // characters.
        if (displayName == null || displayName.isBlank() || displayName.length() > 128
                || displayName.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException(Messages.english("messages.external_world_registration.e961a546c5"));
        // The directory is only checked for blankness and control characters, not for path form.
        if (directory == null || directory.isBlank() || directory.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException(Messages.english("messages.external_world_registration.eec1ef3223"));
        // A null dimension type is allowed; only a non-null one must match the key pattern.
        if (dimensionType != null && !KEY.matcher(dimensionType).matches())
            throw new IllegalArgumentException(Messages.english("messages.external_world_registration.3cb72f4c28"));
    }
}
