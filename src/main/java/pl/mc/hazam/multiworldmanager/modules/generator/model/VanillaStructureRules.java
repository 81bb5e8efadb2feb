/*
 * Holds the fixed list of vanilla structure ids grouped into overworld, nether and end, and
 * converts between nested config documents and flat id-to-enabled maps. parseDocument reads the
 * richest form: a category map with an optional "defaults" group and per-structure detail maps. It
 * hands the plain boolean part on to fromDocument, which in turn ends in validate. document goes
 * the other way, regrouping a flat map under its categories. Placement options for single
 * structures travel separately as StructureGenerationRule values through placementsFromDocument
 * and placementsDocument, and every id check goes against CATEGORIES.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.generator.StructureGenerationRule;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class VanillaStructureRules {
    /**
     * Category name to its namespaced ids, in insertion order; the map is unmodifiable and each
     * list comes from Stream.toList, so neither can be changed after class load.
     */
    public static final Map<String, List<String>> CATEGORIES;

    static {
        LinkedHashMap<String, List<String>> categories = new LinkedHashMap<>();
        // Each short name gets the "minecraft:" prefix from ids, so lookups elsewhere must use the
        // full form, e.g. "minecraft:igloo".
        categories.put("overworld", ids(
                "ancient_city", "buried_treasure", "desert_pyramid", "igloo", "jungle_pyramid", "mansion",
                "mineshaft", "mineshaft_mesa", "monument", "ocean_ruin_cold", "ocean_ruin_warm", "pillager_outpost",
                "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain",
                "ruined_portal_ocean", "ruined_portal_swamp", "shipwreck", "shipwreck_beached", "stronghold",
                "swamp_hut", "trail_ruins", "trial_chambers", "village_desert", "village_plains", "village_savanna",
                "village_snowy", "village_taiga"));
        categories.put("nether", ids("bastion_remnant", "fortress", "nether_fossil", "ruined_portal_nether"));
        categories.put("end", ids("end_city"));
        CATEGORIES = Collections.unmodifiableMap(categories);
    }

    private VanillaStructureRules() {
    }

    /**
     * Exact match on the namespaced id, so "mineshaft" without the prefix gives false; the set is
     * rebuilt on each call.
     */
    public static boolean supportsSpawners(String id) {
        return Set.of("minecraft:mineshaft", "minecraft:mineshaft_mesa", "minecraft:mansion", "minecraft:stronghold",
                "minecraft:fortress", "minecraft:trial_chambers").contains(id);
    }

    /**
     * flags is the validated id-to-enabled map; placements holds extra options only for ids given
     * as detail maps.
     */
    public record Parsed(Map<String, Boolean> flags, Map<String, StructureGenerationRule> placements) {
    }

    public static Parsed parseDocument(Object document) {
        if (!(document instanceof Map<?, ?> groups)) {
            throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.ce8544454c"));
        }
        LinkedHashMap<String, Boolean> flags = new LinkedHashMap<>();
        LinkedHashMap<String, StructureGenerationRule> placements = new LinkedHashMap<>();
        // Defaults are spread over every id of their category before the explicit groups are read,
        // so a later entry overrides them: with defaults {nether: false} and nether
        // {"minecraft:fortress": true}, all four nether ids end false except fortress, which ends
        // true.
        if (groups.containsKey("defaults")) {
            if (!(groups.get("defaults") instanceof Map<?, ?> defaults)) {
                throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.4099e608ad"));
            }
            for (Map.Entry<?, ?> entry : defaults.entrySet()) {
                if (!(entry.getKey() instanceof String category)
                        || !CATEGORIES.containsKey(category)
                        || !(entry.getValue() instanceof Boolean enabled)) {
                    throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.e3b7741f36"));
                }
                CATEGORIES.get(category).forEach(id -> flags.put(id, enabled));
            }
        }
        // Collects the boolean part of every group in the plain shape fromDocument accepts, so its
        // per-value checks apply here too.
        LinkedHashMap<String, Object> simple = new LinkedHashMap<>();
        for (Map.Entry<?, ?> group : groups.entrySet()) {
            if (group.getKey().equals("defaults")) {
                continue;
            }
            if (!(group.getKey() instanceof String category)
                    || !CATEGORIES.containsKey(category)
                    || !(group.getValue() instanceof Map<?, ?> entries)) {
                throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.794359726d"));
            }
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                if (!(entry.getKey() instanceof String id) || !CATEGORIES.get(category).contains(id)) {
                    throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.3093bc5e3b", entry.getKey()));
                }
                // A detail map needs a Boolean "enabled"; that value joins the flags and all its
                // other keys become the structure's placement rule. Any non-map value is passed
                // through and must still be a Boolean by the time fromDocument checks it.
                if (entry.getValue() instanceof Map<?, ?> detail) {
                    if (!(detail.get("enabled") instanceof Boolean enabled)) {
                        throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.58468c2776", id));
                    }
                    values.put(id, enabled);
                    // Copied so that removing "enabled" leaves the caller's map unchanged.
                    LinkedHashMap<Object, Object> options = new LinkedHashMap<>(detail);
                    options.remove("enabled");
                    placements.put(id, StructureGenerationRule.fromDocument(options));
                } else {
                    values.put(id, entry.getValue());
                }
            }
            simple.put(category, values);
        }
        // putAll lets explicit entries replace defaults for the same id; Map.copyOf, both here and
        // inside validate, does not keep the insertion order.
        flags.putAll(fromDocument(simple));
        return new Parsed(validate(flags), Map.copyOf(placements));
    }

    public static Map<String, StructureGenerationRule> placementsFromDocument(Object document) {
        if (!(document instanceof Map<?, ?> entries)) {
            throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.2832c85577"));
        }
        LinkedHashMap<String, StructureGenerationRule> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            if (!(entry.getKey() instanceof String id)) {
                throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.9fd2f7f0fe"));
            }
            // Reuses validate purely as an id check: it throws if the id belongs to no category,
            // and its result is discarded.
            validate(Map.of(id, true));
            result.put(id, StructureGenerationRule.fromDocument(entry.getValue()));
        }
        return Map.copyOf(result);
    }

    /**
     * Inverse of placementsFromDocument; Map.copyOf throws if a rule's document() returns null,
     * and the result has no fixed order.
     */
    public static Map<String, Object> placementsDocument(Map<String, StructureGenerationRule> rules) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        rules.forEach((id, rule) -> result.put(id, rule.document()));
        return Map.copyOf(result);
    }

    private static List<String> ids(String... ids) {
        return Arrays.stream(ids).map(id -> "minecraft:" + id).toList();
    }

    /**
     * Null and empty both give an empty map; otherwise any null value or id outside every category
     * throws, naming the id, and the returned copy is immutable with unspecified iteration order.
     */
    public static Map<String, Boolean> validate(Map<String, Boolean> rules) {
        if (rules == null || rules.isEmpty()) {
            return Map.of();
        }
        for (Map.Entry<String, Boolean> entry : rules.entrySet()) {
            if (entry.getValue() == null || CATEGORIES.values().stream().noneMatch(ids -> ids.contains(entry.getKey()))) {
                throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.ce6be2c167", entry.getKey()));
            }
        }
        return Map.copyOf(rules);
    }

    /**
     * Accepts only the plain shape: a category name mapped to a map of that category's own ids to
     * Booleans, so "minecraft:fortress" under "overworld" is rejected even though it is a known
     * id.
     */
    public static Map<String, Boolean> fromDocument(Object document) {
        if (!(document instanceof Map<?, ?> groups)) {
            throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.cc3fe73df6"));
        }
        LinkedHashMap<String, Boolean> rules = new LinkedHashMap<>();
        for (Map.Entry<?, ?> group : groups.entrySet()) {
            if (!(group.getKey() instanceof String name) || !CATEGORIES.containsKey(name)) {
                throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.5965731ae8", group.getKey()));
            }
            if (!(group.getValue() instanceof Map<?, ?> entries)) {
                throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.67bc95f194", name));
            }
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                if (!(entry.getKey() instanceof String id) || !CATEGORIES.get(name).contains(id)) {
                    throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.7b6da00b24", name, entry.getKey()));
                }
                if (!(entry.getValue() instanceof Boolean value)) {
                    throw new IllegalArgumentException(Messages.english("messages.vanilla_structure_rules.b93918ce89", name, id));
                }
                rules.put(id, value);
            }
        }
        return validate(rules);
    }

    /**
     * Rebuilds the nested form in CATEGORIES order and each category's id order, restoring the
     * order that validate's copy loses; categories with no listed ids are left out.
     */
    public static Map<String, Map<String, Boolean>> document(Map<String, Boolean> rules) {
        validate(rules);
        LinkedHashMap<String, Map<String, Boolean>> groups = new LinkedHashMap<>();
        CATEGORIES.forEach((name, ids) -> {
            LinkedHashMap<String, Boolean> values = new LinkedHashMap<>();
            ids.forEach(id -> {
                if (rules.containsKey(id)) {
                    values.put(id, rules.get(id));
                }
            });
            if (!values.isEmpty()) {
                groups.put(name, Collections.unmodifiableMap(values));
            }
        });
        return Collections.unmodifiableMap(groups);
    }
}
