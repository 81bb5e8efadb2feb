package pl.mc.hazam.multiworldmanager.modules.portals;

import java.util.Locale;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Supported vanilla portal networks. */
public enum PortalKind {
    NETHER,
    END;

    /** Returns the canonical lower-case YAML and command key. */
    public String key() {
        // Locale.ROOT keeps the key the same on every host, whatever the default locale, so stored
        // YAML keys always match.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses one supported portal kind, ignoring case and surrounding whitespace.
     *
     * @throws IllegalArgumentException when the supplied value is not supported
     */
    public static PortalKind parse(String value) {
        if (value != null) {
            for (PortalKind kind : values()) {
                // Matching trims and ignores case, so " Nether " parses to NETHER.
                if (kind.key().equalsIgnoreCase(value.trim())) {
                    return kind;
                }
            }
        }
        // A null value also ends here and shows as "null" in the message.
        throw new IllegalArgumentException(Messages.english("portals.invalid_kind", String.valueOf(value)));
    }
}
