package pl.mc.hazam.multiworldmanager.api.generator;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagSnapshot;

/**
 * One field of the generator template schema. The rules hold everything else the editor and the
 * validator read, such as minimum, maximum or required_when.
 */
public record TemplateFieldDescriptor(String key, String label, String description, String type,
        boolean required, String whenOmitted, Map<String, Object> rules) {
    public TemplateFieldDescriptor {
        rules = freeze(rules);
    }

    /** The field's entry in the published schema document: its own properties, then its rules. */
    public Map<String, Object> document() {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("key", key);
        document.put("label", label);
        document.put("description", description);
        document.put("type", type);
        document.put("required", required);
        document.put("when_omitted", whenOmitted);
        document.putAll(rules);
        return document;
    }

    /** A deep, immutable, order-keeping copy of a schema document. */
    public static Map<String, Object> freeze(Map<String, Object> document) {
        return WorldFlagSnapshot.copyOf(document);
    }
}
