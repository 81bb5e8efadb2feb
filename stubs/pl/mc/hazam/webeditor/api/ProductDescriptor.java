// Stand-in for the web editor mod's pl.mc.hazam.webeditor.api.ProductDescriptor; not its code.
package pl.mc.hazam.webeditor.api;

import java.util.List;

public record ProductDescriptor(String id, String titleKey, String version, ApiVersion requiredApi,
        List<PanelDescriptor> panels) {
    public ProductDescriptor {
        panels = List.copyOf(panels);
    }
}
