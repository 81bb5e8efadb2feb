// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.HweIntegration; not its code.
package pl.mc.hazam.webeditor.api;

/** Another mod's hook into the editor, created by the editor with its no-argument constructor. */
public interface HweIntegration {
    void register(EditorApi api);
}
