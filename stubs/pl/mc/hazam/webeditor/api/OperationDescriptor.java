// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.OperationDescriptor; not its code.
package pl.mc.hazam.webeditor.api;

public record OperationDescriptor(String id, String labelKey, Kind kind, String permission) {
    /** Whether the operation only reads or also changes something. */
    public enum Kind {
        READ,
        WRITE
    }
}
