/*
 * Holds one directed link from a source world to a target world; construction rejects IDs below 1
 * and a null kind or scale.
 */
package pl.mc.hazam.multiworldmanager.modules.portals;

import java.util.Objects;

/** Immutable one-way portal association carrying its coordinate scale. */
public record PortalLink(int sourceWorldId, int targetWorldId, PortalKind kind, PortalScale scale) {
    public PortalLink {
        if (sourceWorldId < 1 || targetWorldId < 1) {
            throw new IllegalArgumentException("Portal world IDs must be positive");
        }
        Objects.requireNonNull(kind);
        Objects.requireNonNull(scale);
    }
}
