// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.EditorRequest; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.UUID;

/**
 * One operation asked for from the browser. A retry of the same request keeps its
 * {@code requestId}; the payload is a JSON object as text.
 */
public record EditorRequest(UUID requestId, String productId, String panelId, String operationId,
        String payloadJson) {
}
