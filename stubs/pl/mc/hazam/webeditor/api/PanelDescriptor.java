// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.PanelDescriptor; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.List;

/** One panel of a product; its operations are open to holders of the permission. */
public record PanelDescriptor(String id, String titleKey, String descriptionKey, String permission,
        List<OperationDescriptor> operations) {
    public PanelDescriptor {
        operations = List.copyOf(operations);
    }
}
