/*
 * Checks, parses and prints portal-from rules, and supplies the matching and bypass logic that
 * WorldPortalToRule reuses. A stored rule is all, non, default, null or a list of world ids or
 * names. parse turns user input into one of these, listsWorld tests whether a dimension's world
 * appears in a rule, and allows combines bypassing transitions, same-dimension moves and that
 * test.
 */
package pl.mc.hazam.multiworldmanager.modules.worldrules;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.configuration.WorldDefinition;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/**
 * Per-world restriction on which source worlds may lead into a world. A missing value counts as {@code all}.
 */
public final class WorldPortalFromRule {
    public static final String KEY = "portal-from";

    private WorldPortalFromRule() {
    }

    public static boolean valid(Object value) {
        // Besides the three words, only a non-empty list is valid, where each entry is a positive
        // Integer or Long up to Integer.MAX_VALUE, or a non-blank name other than the three words.
        if (value == null || List.of("all", "non", "default").contains(value)) { return true; }
        if (!(value instanceof List<?> ids) || ids.isEmpty()) { return false; }
        return ids.stream().allMatch(id -> id instanceof Number number && (id instanceof Integer || id instanceof Long)
                && number.longValue() > 0L && number.longValue() <= Integer.MAX_VALUE
                || id instanceof String name && !name.isBlank() && !List.of("all", "non", "default").contains(name));
    }

    public static Object parse(String raw, Collection<WorldDefinition> definitions) {
        return parse(raw, definitions, "worldrules.portal_from_unknown");
    }

    static Object parse(String raw, Collection<WorldDefinition> definitions, String unknownKey) {
        String normalized = raw.trim();
        if (normalized.equals("all") || normalized.equals("non")) { return normalized; }
        if (normalized.equals("default")) {
            // "default" is stored as the unrestricted value.
            return "all";
        }
        Set<Integer> ids = new LinkedHashSet<>();
        // With limit -1, empty entries are kept, so every comma-separated part is looked up and
        // none is silently dropped.
        for (String part : normalized.split(",", -1)) {
            String value = part.trim();
            // A part matches by technical name ignoring case or by exact id:N, and the first
            // unmatched part aborts with unknownKey. With Lobby as id 1, "Lobby, id:3, lobby"
            // gives [1, 3] in first-seen order.
            ids.add(definitions.stream()
                    .filter(definition -> definition.technicalName().equalsIgnoreCase(value)
                            || ("id:" + definition.id()).equals(value))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            Messages.english(unknownKey, value))).id());
        }
        return List.copyOf(ids);
    }

    public static boolean allows(Object rule, WorldCatalog catalog, String sourceDimension, String targetDimension,
                                 String transition, boolean steeringBypass) {
        if (bypasses(transition, steeringBypass)) {
            return true;
        }
        if (Objects.equals(sourceDimension, targetDimension)) {
            return true;
        }
        return listsWorld(rule, catalog, sourceDimension);
    }

    static boolean listsWorld(Object rule, WorldCatalog catalog, String dimensionKey) {
        // Only a list can restrict, so "non" or any other string that is not a list gives false. A
        // list also fails when the catalog, the dimension key or its catalog entry is missing.
        if (rule == null || "all".equals(rule) || "default".equals(rule)) { return true; }
        if (!(rule instanceof List<?> names) || catalog == null || dimensionKey == null) { return false; }
        WorldCatalogEntry world = catalog.findDimension(dimensionKey).orElse(null);
        return world != null && names.stream().anyMatch(value -> value instanceof Number number
                ? number.longValue() == world.id() : world.technicalName().equalsIgnoreCase(String.valueOf(value))
                || ("id:" + world.id()).equals(value));
    }

    private static boolean login(String transition) {
        return Set.of("FIRST_LOGIN", "PLAYER_LOGIN", "LOGIN_COMMIT").contains(Objects.requireNonNullElse(transition, ""));
    }

    static boolean bypasses(String transition, boolean steeringBypass) {
        return steeringBypass || login(transition)
                || Set.of("HWORLD_TP", "CAPACITY_REDIRECT", "CAPACITY_SAFE_LOCATION")
                        .contains(Objects.requireNonNullElse(transition, ""));
    }

    public static String describe(Object rule, WorldCatalog catalog) {
        if (rule == null || "default".equals(rule)) { return "all"; }
        if (!(rule instanceof List<?> ids)) { return String.valueOf(rule); }
        // Numeric ids print as technical names when the catalog knows them and as id:N otherwise;
        // without a catalog they print as plain numbers.
        return String.join(", ", ids.stream().map(id -> id instanceof Number number && catalog != null
                ? catalog.find(number.intValue()).map(WorldCatalogEntry::technicalName).orElse("id:" + id)
                : String.valueOf(id)).toList());
    }
}
