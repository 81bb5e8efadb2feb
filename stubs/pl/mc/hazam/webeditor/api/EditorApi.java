// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.EditorApi; not its code.
package pl.mc.hazam.webeditor.api;

/** The editor's side, handed to each integration: products register here. */
public interface EditorApi {
    void register(EditorProduct product);
}
