// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.ApiVersion; not its code.
package pl.mc.hazam.webeditor.api;

/** A version of the editor API; a product names the lowest one it needs. */
public record ApiVersion(int major, int minor) {
}
