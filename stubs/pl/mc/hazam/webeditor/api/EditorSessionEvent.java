// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.EditorSessionEvent; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.UUID;

/** A change in an administrator's editor session, sent to every product. */
public record EditorSessionEvent(Type type, UUID serverId, UUID sessionId, UUID administratorId) {
    public enum Type {
        HEARTBEAT,
        SUSPENDED,
        RESUMED,
        CLOSED
    }
}
