/*
 * Parses a template document into a world-creation request plus its top-level section names. It
 * also records whether the template specifies structures: true when a top-level plots key exists,
 * or when a noise object contains structures.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.application;

import com.google.gson.JsonObject;

import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.creation.WorldCreationRequest;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.modules.generator.GeneratorTemplateService;
import pl.mc.hazam.multiworldmanager.modules.generator.io.GeneratorTemplateCodec;

public record TemplateApplicationSpec(TemplateManagementApi.Document source,
        WorldCreationRequest request, Set<String> sections,
        boolean structuresSpecified) {
    public TemplateApplicationSpec {
        sections = Set.copyOf(sections);
    }

    public static TemplateApplicationSpec read(
            GeneratorTemplateService templates,
            TemplateManagementApi.Document document) {
        JsonObject root = GeneratorTemplateCodec.parseObject(document.json());
        WorldCreationRequest request = templates.documentRequest(document.json());
        // && binds tighter than ||, so this reads as plots, or noise together with
        // noise.structures.
        boolean structures = root.has("plots")
                || root.has("noise") && root.getAsJsonObject("noise").has("structures");
        return new TemplateApplicationSpec(document, request, root.keySet(), structures);
    }
}
