/*
 * Unchecked IllegalStateException subtype carrying only a caller-supplied message.
 */
package pl.mc.hazam.multiworldmanager.modules.catalog;

public final class WorldgenUnavailableException extends IllegalStateException {

    public WorldgenUnavailableException(String message) {
        super(message);
    }
}
