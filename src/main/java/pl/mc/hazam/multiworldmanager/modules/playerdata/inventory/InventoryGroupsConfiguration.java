/*
 * Validates an inventory-groups document given as a generic map and exposes its groups and
 * world-to-group assignments as unmodifiable maps. from deep-copies the input, checks the schema
 * version and default group, adds the main group if it is missing, then validates each group ID
 * and name and each world assignment. It writes normalized values back into its private copy of
 * the document. reconcile edits a copy of that document and passes it through from again, so every
 * instance built by from or reconcile has passed the same checks. documentCopy gives callers a
 * fresh copy that they can change without touching the stored document.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.inventory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Validated `inventory-groups.yml` document. */
public final class InventoryGroupsConfiguration {

    public static final int SCHEMA_VERSION = 1;
    /**
     * Reserved ID and name of the built-in group; any world without an assignment resolves to it.
     */
    public static final String MAIN = "main";

    public record Group(String id, String name) {}

    /**
     * Normalized document written by from; it is only handed out as a copy through documentCopy.
     */
    private final Map<String, Object> document;
    private final Map<String, Group> groups;
    private final Map<Integer, String> assignments;

    private InventoryGroupsConfiguration(
            final Map<String, Object> document,
            final Map<String, Group> groups,
            final Map<Integer, String> assignments) {
        this.document = document;
        this.groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
        this.assignments = Collections.unmodifiableMap(new LinkedHashMap<>(assignments));
    }

    public Map<String, Group> groups() { return groups; }

    public Map<Integer, String> assignments() { return assignments; }

    /**
     * The ID is checked first, so 0 or -3 throws instead of falling back; an unassigned valid ID
     * such as 5 returns main.
     */
    public String groupForWorld(final int worldId) {
        requireWorldId(Integer.toString(worldId));
        return assignments.getOrDefault(worldId, MAIN);
    }

    public Map<String, Object> documentCopy() {
        return map(copy(document, 0), "inventory-groups");
    }

    public static InventoryGroupsConfiguration from(final Map<String, Object> input) {
        final var document = map(copy(input, 0), "inventory-groups");
        final Object version = document.getOrDefault("schema_version", SCHEMA_VERSION);
        // The version is compared through its text, so an Integer or Long 1 passes, while 1.0 as a
        // Double prints "1.0" and is rejected.
        if (!(version instanceof Number number) || !number.toString().equals("1")) {
            throw invalid("schema_version", "only version 1 is supported");
        }
        // A missing key defaults to main, but a key that is present with a null value compares
        // unequal and is rejected.
        if (!MAIN.equals(document.getOrDefault("default_group", MAIN))) {
            throw invalid("default_group", "the default inventory group must be main");
        }

        final var rawGroups = map(document.getOrDefault("groups", Map.of()), "groups");
        // A missing sentinel is normalized before persistence, but an empty or
        // mis-spelled id remains invalid.
        if (!rawGroups.containsKey(MAIN)) {
            // The inserted entry goes to the end of the insertion-ordered map, so main is listed
            // after any custom groups that are present.
            rawGroups.put(MAIN, new LinkedHashMap<>(Map.of("name", MAIN)));
        }
        final var groups = new LinkedHashMap<String, Group>();
        final var names = new HashSet<String>();
        for (final var entry : rawGroups.entrySet()) {
            final var id = entry.getKey();
            // Every group other than main must use a canonical UUID as its ID.
            if (!MAIN.equals(id)) {
                try {
                    // The round trip rejects text that UUID.fromString accepts but does not print
                    // back the same way, such as uppercase hex, because toString always gives
                    // lowercase.
                    if (!UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException();
                } catch (IllegalArgumentException invalidId) {
                    throw invalid("groups." + id, "custom group IDs must be canonical UUIDs, not names or paths");
                }
            }
            final var definition = map(entry.getValue(), "groups." + id);
            // The name must equal its stripped form, so " Nether" or "Nether " fails, as does any
            // name longer than 64 chars or containing a control character.
            if (!(definition.get("name") instanceof String name)
                    || name.isBlank() || !name.equals(name.strip())
                    || name.length() > 64
                    || name.codePoints().anyMatch(Character::isISOControl)) {
                throw invalid("groups." + id + ".name",
                        "use a nonblank name of at most 64 characters without surrounding whitespace or control characters");
            }
            // The id main may only be named main, and a custom group may not use main in any case,
            // so a custom group named "MAIN" is refused.
            if (MAIN.equals(id) && !MAIN.equals(name)
                    || !MAIN.equals(id) && MAIN.equalsIgnoreCase(name)) {
                throw invalid("groups." + id + ".name", "main is reserved and cannot be renamed");
            }
            // Names are folded with Locale.ROOT, so "Survival" and "survival" collide no matter
            // which locale the server runs in.
            if (!names.add(name.toLowerCase(Locale.ROOT))) {
                throw invalid("groups", "group names must be unique, ignoring case");
            }
            groups.put(id, new Group(id, name));
        }

        final Object rawAssignments = document.getOrDefault("worlds", Map.of());
        if (!(rawAssignments instanceof Map<?, ?> worlds)) {
            throw invalid("worlds", "expected a map of stable world IDs to inventory group IDs");
        }
        final var assignments = new LinkedHashMap<Integer, String>();
        final var normalizedWorlds = new LinkedHashMap<String, Object>();
        for (final var entry : worlds.entrySet()) {
            // Keys may arrive as text or as numbers; both are turned into text and must then pass
            // the positive-integer check.
            if (!(entry.getKey() instanceof String) && !(entry.getKey() instanceof Number)) {
                throw invalid("worlds", "world IDs must be positive integers");
            }
            final int id = requireWorldId(entry.getKey().toString());
            if (!(entry.getValue() instanceof String group) || !groups.containsKey(group)) {
                throw invalid("worlds." + id, "unknown inventory group ID: " + entry.getValue());
            }
            // Duplicates can occur because the text key "7" and the number 7 both normalize to 7;
            // the second one is rejected.
            if (assignments.putIfAbsent(id, group) != null) throw invalid("worlds." + id, "duplicate world assignment");
            // World keys are written back as decimal strings, so a later pass through from sees a
            // single form.
            normalizedWorlds.put(Integer.toString(id), group);
        }
        // Writing these keys back means the stored document always states its version, default
        // group, main group and normalized worlds explicitly.
        document.put("schema_version", SCHEMA_VERSION);
        document.put("default_group", MAIN);
        document.put("groups", rawGroups);
        document.put("worlds", normalizedWorlds);
        return new InventoryGroupsConfiguration(document, groups, assignments);
    }

    /** Adds new worlds to main while preserving every existing assignment. */
    public InventoryGroupsConfiguration reconcile(final Collection<Integer> worldIds) {
        final Map<String, Object> document = documentCopy();
        final var worlds = map(document.get("worlds"), "worlds");
        // Sorting appends new worlds in ascending order, so the same set of IDs always produces
        // the same document layout.
        worldIds.stream().sorted().forEach(id -> {
            requireWorldId(String.valueOf(id));
            worlds.putIfAbsent(Integer.toString(id), MAIN);
        });
        document.put("worlds", worlds);
        return from(document);
    }

    private static int requireWorldId(final String text) {
        try {
            // The pattern rejects empty text, signs and leading zeros; "2147483648" matches it but
            // overflows in parseInt and is reported through the same message.
            if (!text.matches("[1-9][0-9]*")) throw new NumberFormatException();
            return Integer.parseInt(text);
        } catch (final NumberFormatException invalidId) {
            throw invalid("worlds." + text, "world IDs must be positive 32-bit integers");
        }
    }

    /**
     * Copies the entries into a new String-keyed LinkedHashMap that callers may change; any key
     * that is not a String fails with the given path.
     */
    private static Map<String, Object> map(final Object value, final String path) {
        if (!(value instanceof Map<?, ?> values)) throw invalid(path, "expected a mapping");
        final var result = new LinkedHashMap<String, Object>();
        values.forEach((key, item) -> {
            if (!(key instanceof String text)) throw invalid(path, "mapping keys must be strings");
            result.put(text, item);
        });
        return result;
    }

    /**
     * Rebuilds maps recursively and turns lists into unmodifiable lists; values are limited to
     * strings, numbers, booleans and null, and nesting deeper than 64 levels is refused.
     */
    private static Object copy(final Object value, final int depth) {
        if (depth > 64) throw invalid("document", "maximum nesting depth exceeded");
        if (value instanceof Map<?, ?> map) {
            final var result = new LinkedHashMap<Object, Object>();
            map.forEach((key, item) -> result.put(key, copy(item, depth + 1)));
            return result;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(item -> copy(item, depth + 1)).toList();
        }
        if (value != null && !(value instanceof String) && !(value instanceof Number)
                && !(value instanceof Boolean)) throw invalid("document", "unsupported YAML value");
        return value;
    }

    /**
     * Every message starts with the file name and the dotted path of the bad key, for example
     * "inventory-groups.yml worlds.0: ...".
     */
    private static IllegalArgumentException invalid(final String path, final String message) {
        return new IllegalArgumentException("inventory-groups.yml " + path + ": " + message);
    }
}
