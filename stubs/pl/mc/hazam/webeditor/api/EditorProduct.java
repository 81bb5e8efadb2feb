// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.EditorProduct; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/** A product the editor shows: its panels and operations, answered by the product. */
public interface EditorProduct {
    ProductDescriptor descriptor();

    /** Texts for the message keys the descriptor and results use, by key. */
    Map<String, String> messageCatalog();

    CompletionStage<EditorResult> onSessionEvent(EditorSessionEvent event);

    CompletionStage<EditorResult> execute(EditorRequest request, EditorContext context);

    /** Called once the editor drops the product. */
    void close();
}
