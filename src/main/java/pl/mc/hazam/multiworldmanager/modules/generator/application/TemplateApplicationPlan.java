/*
 * Builds and holds the before/after plan for applying a generator template to one managed world's
 * configuration node. build checks that the prepared generation matches the spec, the previous
 * facts and the seed, then deep-copies the node into mutable maps and rewrites the dimension,
 * environment, worldgen and optional spawn and border entries. It then diffs selected fields into
 * Change entries tagged LIVE or NEXT_LOAD. equivalent compares numbers by value and maps and lists
 * by structure, so 1 and 1.0 never show up as a change; copy and mutable make the editable copies
 * that build works on and the service writes back.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldgenApproval;
import pl.mc.hazam.multiworldmanager.api.creation.PreparedWorldCreation;
import pl.mc.hazam.multiworldmanager.api.worldrules.WorldFlagSnapshot;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * The world's id and name, the node as read (before) and as it will be written (after), the group
 * ids the world belonged to, the kept seed, and the leaf-level changes between before and after.
 */
public record TemplateApplicationPlan(
        int worldId, String worldName, TemplateApplicationSpec spec,
        Map<String, Object> before, Map<String, Object> after, Set<String> groups,
        long seed, List<Change> changes) {
    /**
     * Tells when a change takes effect; build marks the spawn location LIVE and the type, worldgen
     * and border changes NEXT_LOAD.
     */
    public enum Timing { LIVE, NEXT_LOAD }
    public record Change(String field, Object before,
            Object after, Timing timing) {
        /**
         * Each value is wrapped in a one-entry map so the map snapshot copier can be reused on a
         * single value, then unwrapped again.
         */
        public Change {
            before = WorldFlagSnapshot.copyOf(
                    Collections.singletonMap(
                            "value", before)).get("value");
            after = WorldFlagSnapshot.copyOf(
                    Collections.singletonMap(
                            "value", after)).get("value");
        }
    }

    /**
     * Snapshots both nodes and takes immutable copies of groups and changes, so later edits to the
     * caller's collections cannot alter the plan; Set.copyOf and List.copyOf reject null elements.
     */
    public TemplateApplicationPlan {
        before = WorldFlagSnapshot.copyOf(before);
        after = WorldFlagSnapshot.copyOf(after);
        groups = Set.copyOf(groups);
        changes = List.copyOf(changes);
    }

    @SuppressWarnings("unchecked")
    public static TemplateApplicationPlan build(int id, String name,
            Map<String, Object> before, Set<String> groups,
            TemplateApplicationSpec spec,
            TemplateApplicationPreparation prepared) {
        // result is a deep mutable copy, so the edits below leave before untouched for the diff
        // and for the later staleness check against the live node.
        Map<String, Object> result = copy(before);
        PreparedWorldCreation generation = prepared.generation();
        // A null fingerprint means the facts cannot be approved, and the template is rejected as
        // an invalid definition.
        if (WorldgenApproval.fingerprint(generation.worldgenFacts()) == null)
            throw new IllegalArgumentException(
                    Messages.english("template_apply.invalid_definition"));
        // The prepared generation must use exactly the dimension type and generator that the
        // template requested.
        if (!generation.dimensionType()
                .equals(spec.request().dimensionType())
                || !generation.generator()
                        .equals(spec.request().generator())) {
            throw new IllegalArgumentException(
                    Messages.english("template_apply.invalid_definition"));
        }
        Object previousOptions = prepared.previousFacts()
                .get("options");
        Object replacementOptions = generation.worldgenFacts()
                .get("options");
        // Both the old and the new options maps must carry a seed numerically equal to the
        // generation seed, which proves the seed is kept; for example 42 stored as 42.0 passes,
        // while 42.5 or a missing seed throws seed_unknown.
        if (!(previousOptions instanceof Map<?, ?> old)
                || !sameSeed(old.get("seed"), generation.seed())
                || !(replacementOptions instanceof Map<?, ?> next)
                || !sameSeed(next.get("seed"), generation.seed())) {
            throw new IllegalArgumentException(
                    Messages.english("template_apply.seed_unknown"));
        }
        // The encoded stem must repeat the same dimension type, and its generator map must repeat
        // the same generator type.
        Map<?, ?> stem =
                (Map<?, ?>) generation.worldgenFacts()
                        .get("encoded_stem");
        if (!generation.dimensionType()
                .equals(stem.get("type"))
                || !(stem.get("generator")
                        instanceof Map<?, ?> stemGenerator)
                || !generation.generator()
                        .equals(stemGenerator.get("type")))
            throw new IllegalArgumentException(
                    Messages.english("template_apply.invalid_definition"));
        // The node must already hold worldgen and worldgen.properties maps; they can be edited in
        // place because copy made them LinkedHashMaps.
        Map<String, Object> worldgen =
                (Map<String, Object>) result.get("worldgen");
        Map<String, Object> properties =
                (Map<String, Object>) worldgen.get("properties");
        result.put("dimension_type",
                generation.dimensionType());
        // The environment is derived from the dimension id, for example "minecraft:the_nether"
        // becomes "nether"; any other id becomes "custom".
        result.put("environment", switch (
                generation.dimensionType()) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> "custom";
        });
        worldgen.put("generator",
                generation.generator());
        worldgen.put("settings_key",
                generation.settingsKey());
        properties.put("configured_worldgen",
                copy(generation.worldgenFacts()));
        properties.put("metadata_status", "AVAILABLE");
        // Records the fingerprint of the facts that were approved, together with the template id
        // and revision below.
        properties.put("accepted_worldgen",
                WorldgenApproval.fingerprint(
                        generation.worldgenFacts()));
        properties.put("applied_template",
                Map.of("id", spec.source().id(),
                        "revision", spec.source().revision()));
        // Spawn and border are overwritten only when the template sets them; otherwise the old
        // values stay and no change is recorded for them.
        if (spec.request().defaultSpawnLocation() != null) {
            result.put("default_spawn_location",
                    spec.request().defaultSpawnLocation()
                            .document());
        }
        if (spec.request().worldBorder() != null) {
            result.put("world_border",
                    spec.request().worldBorder().document());
        }
        // Changes are collected in a fixed order: type, then worldgen keys, then spawn, then
        // border, and the list keeps that order.
        var changes = new ArrayList<Change>();
        difference(changes, "type",
                before.get("dimension_type"),
                result.get("dimension_type"), Timing.NEXT_LOAD);
        // Worldgen changes compare the world's previous facts with the new facts, not the node
        // copies.
        for (String key : List.of("encoded_stem",
                "options", "structure_rules",
                "structure_placements", "feature_rules")) {
            difference(changes, "worldgen." + key,
                    prepared.previousFacts().get(key),
                    generation.worldgenFacts().get(key),
                    Timing.NEXT_LOAD);
        }
        difference(changes, "default_spawn_location",
                before.get("default_spawn_location"),
                result.get("default_spawn_location"),
                Timing.LIVE);
        difference(changes, "world_border",
                before.get("world_border"),
                result.get("world_border"),
                Timing.NEXT_LOAD);
        return new TemplateApplicationPlan(id, name, spec, before,
                result, groups, generation.seed(), changes);
    }

    /**
     * Walks both values in parallel: when both are maps it recurses over the sorted union of their
     * keys with dotted paths, otherwise it records one leaf change. For example, before {a:1,
     * b:{c:2}} and after {a:1.0, b:{c:3}} under "x" yield only "x.b.c" 2→3. Lists are not
     * descended into, so one changed element records the whole list.
     */
    @SuppressWarnings("unchecked")
    private static void difference(List<Change> changes,
            String path, Object before, Object after,
            Timing timing) {
        if (equivalent(before, after)) return;
        if (before instanceof Map<?, ?> old
                && after instanceof Map<?, ?> next) {
            var keys = new TreeSet<String>();
            old.keySet().forEach(key -> keys.add(key.toString()));
            next.keySet().forEach(key -> keys.add(key.toString()));
            for (String key : keys)
                difference(changes, path + "." + key,
                        old.get(key), next.get(key), timing);
        } else changes.add(new Change(
                path, before, after, timing));
    }

    /**
     * Numbers are compared through BigDecimal of their text, so Integer 1 equals Double 1.0; maps
     * need equal key sets and equivalent values, and lists need equal size with equivalent
     * elements pairwise.
     */
    @SuppressWarnings("unchecked")
    private static boolean equivalent(Object before, Object after) {
        if (before instanceof Number old
                && after instanceof Number next) {
            return new BigDecimal(old.toString())
                    .compareTo(new BigDecimal(
                            next.toString())) == 0;
        }
        if (before instanceof Map<?, ?> old
                && after instanceof Map<?, ?> next) {
            return old.keySet().equals(next.keySet())
                    && old.keySet().stream().allMatch(key ->
                            equivalent(old.get(key),
                                    next.get(key)));
        }
        if (before instanceof List<?> old
                && after instanceof List<?> next) {
            if (old.size() != next.size()) return false;
            for (int index = 0; index < old.size(); index++)
                if (!equivalent(old.get(index),
                        next.get(index))) return false;
            return true;
        }
        return Objects.equals(before, after);
    }

    /**
     * longValueExact throws for fractions and for values outside the long range, and those cases,
     * like non-numbers, count as a mismatch.
     */
    private static boolean sameSeed(Object value,
            long expected) {
        if (!(value instanceof Number number)) return false;
        try {
            return new BigDecimal(
                    number.toString()).longValueExact()
                    == expected;
        } catch (ArithmeticException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Deep copy that keeps key order, so edits to the result never reach source.
     */
    public static Map<String, Object> copy(Map<String, Object> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, value) ->
                result.put(key, mutable(value)));
        return result;
    }

    /**
     * Rebuilds maps as LinkedHashMap and lists as ArrayList at every level; all other values are
     * shared as they are.
     */
    @SuppressWarnings("unchecked")
    private static Object mutable(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result =
                    new LinkedHashMap<>();
            map.forEach((key, item) -> result.put(key, mutable(item)));
            return result;
        }
        if (value instanceof List<?> list) {
            return list.stream()
                    .map(TemplateApplicationPlan::mutable)
                    .collect(Collectors.toCollection(
                            ArrayList::new));
        }
        return value;
    }
}
