/*
 * Checks and converts the feature rules of generator templates for the four overworld features in
 * PLACED_IDS. validate is the shared check: it rejects unknown feature keys, null rules and mob
 * lists on anything but dungeons, then returns an unmodifiable copy. fromDocument reads the stored
 * form, an overworld map of feature keys, into rules and validates them. document does the reverse
 * under the same overworld key.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.mc.hazam.multiworldmanager.api.generator.FeatureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Overworld placed features that generator templates may configure. */
public final class VanillaFeatureRules {
    /**
     * Each configurable key maps to the one or two vanilla placed-feature ids it covers.
     */
    public static final Map<String, List<String>> PLACED_IDS = Map.of("dungeons",
            List.of("minecraft:monster_room", "minecraft:monster_room_deep"),
            "desert_wells", List.of("minecraft:desert_well"),
            "amethyst_geodes", List.of("minecraft:amethyst_geode"),
            "fossils", List.of("minecraft:fossil_upper", "minecraft:fossil_lower"));
    private VanillaFeatureRules() {}
    public static boolean supportsSpawners(String id) { return id.equals("dungeons"); }
    public static Map<String, FeatureGenerationRule> validate(Map<String, FeatureGenerationRule> rules) {
        // Null means no rules, so a template built with null feature rules stores an empty map.
        if (rules == null) return Map.of();
        rules.forEach((id, rule) -> {
            if (!PLACED_IDS.containsKey(id) || rule == null)
                throw new IllegalArgumentException(Messages.english("messages.vanilla_feature_rules.88053a4e67", id));
            // Only dungeons carry spawners, so mob lists on other features are rejected.
            if (!supportsSpawners(id) && !rule.settings().mobs().isEmpty())
                throw new IllegalArgumentException(Messages.english("messages.vanilla_feature_rules.3e3f1a4bc1", id));
        });
        return Map.copyOf(rules);
    }
    public static Map<String, FeatureGenerationRule> fromDocument(Object value) {
        // A non-map root, or any key other than overworld, fails; a root map without overworld
        // yields no rules.
        if (!(value instanceof Map<?, ?> root) || root.keySet().stream().anyMatch(key -> !key.equals("overworld")))
            throw new IllegalArgumentException(Messages.english("messages.vanilla_feature_rules.46dae7150e"));
        if (!root.containsKey("overworld")) return Map.of();
        if (!(root.get("overworld") instanceof Map<?, ?> entries))
            throw new IllegalArgumentException(Messages.english("messages.vanilla_feature_rules.b6ba6ce02d"));
        LinkedHashMap<String, FeatureGenerationRule> result = new LinkedHashMap<>();
        entries.forEach((id, rule) -> {
            if (!(id instanceof String text)) throw new IllegalArgumentException(Messages.english("messages.vanilla_feature_rules.a774abc0fa"));
            result.put(text, FeatureGenerationRule.fromDocument(rule));
        });
        return validate(result);
    }
    public static Map<String, Object> document(Map<String, FeatureGenerationRule> rules) {
        // Validating first makes invalid rules throw instead of being written.
        validate(rules);
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        rules.forEach((id, rule) -> values.put(id, rule.document()));
        return Map.of("overworld", Map.copyOf(values));
    }
}
