/*
 * Turns a typed group reference into one group and offers completion text, working only on the
 * list passed in. resolve tries the exact key, then the exact display name, then the display name
 * ignoring case, and stops at the first tier that settles the match. suggestions collects keys and
 * names that start with a given prefix.
 */
package pl.mc.hazam.multiworldmanager.api.grouping;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Pure resolver for group references; strict key matching wins before names. */
public final class GroupReferenceResolver {
    /**
     * A null argument is treated as empty and the value is trimmed. Two or more groups with the
     * same key do not count as ambiguous; the lookup falls through to name matching.
     */
    public GroupResolution resolve(List<WorldGroupView> groups, String argument) {
        String value = argument == null ? "" : argument.trim();
        List<WorldGroupView> key = groups.stream().filter(group -> group.key().equals(value)).toList();
        if (key.size() == 1)
            return GroupResolution.found(key.getFirst());

        // Matches are sorted by key so an ambiguous candidate list comes out in a stable order.
        List<WorldGroupView> exactName = groups.stream()
                .filter(group -> group.displayName().equals(value))
                .sorted(Comparator.comparing(WorldGroupView::key)).toList();
        if (exactName.size() == 1)
            return GroupResolution.found(exactName.getFirst());
        if (exactName.size() > 1)
            return GroupResolution.ambiguous(exactName);

        List<WorldGroupView> insensitive = groups.stream()
                .filter(group -> group.displayName().equalsIgnoreCase(value))
                .sorted(Comparator.comparing(WorldGroupView::key)).toList();
        if (insensitive.size() == 1)
            return GroupResolution.found(insensitive.getFirst());
        if (insensitive.size() > 1)
            return GroupResolution.ambiguous(insensitive);
        return GroupResolution.notFound();
    }

    public List<String> suggestions(List<WorldGroupView> groups, String remaining) {
        String prefix = remaining == null ? "" : remaining.trim().toLowerCase(Locale.ROOT);
        // Keyed by lowercase text, so "Nether" and "nether" give one suggestion, and the first one
        // met in key order wins; LinkedHashMap keeps that order.
        Map<String, String> distinct = new LinkedHashMap<>();
        groups.stream().sorted(Comparator.comparing(WorldGroupView::key)).forEach(group -> {
            if (group.key().toLowerCase(Locale.ROOT).startsWith(prefix))
                distinct.putIfAbsent(group.key().toLowerCase(Locale.ROOT), group.key());
            if (group.displayName().toLowerCase(Locale.ROOT).startsWith(prefix))
                distinct.putIfAbsent(group.displayName().toLowerCase(Locale.ROOT), group.displayName());
        });
        return List.copyOf(distinct.values());
    }
}
