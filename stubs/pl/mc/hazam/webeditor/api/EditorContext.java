// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.EditorContext; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.UUID;

/** Who asks, in which editor session; permissions are checked live on each call. */
public interface EditorContext {
    UUID serverId();

    UUID sessionId();

    UUID administratorId();

    String administratorName();

    boolean hasPermission(String permission);
}
