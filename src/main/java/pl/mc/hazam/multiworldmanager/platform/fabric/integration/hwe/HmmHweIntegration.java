/*
 * Registers the manager's editor product with the web editor once the core requirement passes. The
 * product is tagged with the version the Fabric loader reports for the "multiworld_hazam_manager"
 * mod. If registration throws, the product is closed and the same error is rethrown to the caller.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.integration.hwe;

import net.fabricmc.loader.api.FabricLoader;

import pl.mc.hazam.multiworldmanager.modules.editor.integration.HmmEditorProduct;
import pl.mc.hazam.multiworldmanager.platform.fabric.CoreRequirement;
import pl.mc.hazam.webeditor.api.EditorApi;
import pl.mc.hazam.webeditor.api.HweIntegration;

/** Registers HMM's editor-facing domains only when the WorldManager core is available. */
public final class HmmHweIntegration implements HweIntegration {

    @Override
    public void register(EditorApi api) {
        if (!CoreRequirement.available()) {
            return;
        }
        // orElseThrow fails with NoSuchElementException if no mod with this id is loaded, and it
        // does so before any product has been created.
        String version = FabricLoader.getInstance()
                .getModContainer("multiworld_hazam_manager")
                .orElseThrow()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
        HmmEditorProduct product = new HmmEditorProduct(version);
        try {
            api.register(product);
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // Release the product if registration fails.
            product.close();
            throw failure;
        }
    }
}
