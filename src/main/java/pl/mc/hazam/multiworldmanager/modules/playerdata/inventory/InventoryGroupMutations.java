/*
 * Validates one inventory group edit against the current configuration and applies it to the
 * editable document map from documentCopy, without writing anything. A rejected or no-op request
 * returns a Plan holding the same configuration object that was passed in. An accepted request
 * rebuilds a configuration from the edited document, so a caller can detect a real change by
 * reference comparison. The group with id main can be neither renamed nor deleted.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.inventory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class InventoryGroupMutations {
    private InventoryGroupMutations() {
    }

    public record Plan(InventoryGroupsConfiguration configuration,
                       InventoryGroupMutationResult result) {
    }

    /**
     * An exact id lookup wins over names. Otherwise the first group in iteration order whose name
     * matches ignoring case is returned. A null reference yields empty.
     */
    public static Optional<InventoryGroupsConfiguration.Group> resolve(
            InventoryGroupsConfiguration current,
            String reference) {
        if (reference == null) return Optional.empty();
        final InventoryGroupsConfiguration.Group byId = current.groups().get(reference);
        if (byId != null) return Optional.of(byId);
        return current.groups().values().stream()
                .filter(group -> group.name().equalsIgnoreCase(reference))
                .findFirst();
    }

    /** Plans one mutation on a copy of the metadata document without persisting it. */
    public static Plan plan(InventoryGroupsConfiguration current,
                            Collection<Integer> knownWorldIds,
                            InventoryGroupMutation request) {
        Objects.requireNonNull(current);
        Objects.requireNonNull(request);
        Objects.requireNonNull(request.action());
        final Map<String, Object> document = current.documentCopy();
        @SuppressWarnings("unchecked")
        final Map<String, Object> groups = (Map<String, Object>) document.get("groups");
        @SuppressWarnings("unchecked")
        final Map<String, Object> worlds = (Map<String, Object>) document.get("worlds");

        final InventoryGroupsConfiguration.Group group =
                request.action() == InventoryGroupMutation.Action.CREATE
                        ? null
                        : resolve(current, request.group()).orElse(null);
        // Every action except CREATE needs an existing group. A null reference is reported as an
        // empty argument, because the result's argument list rejects null.
        if (request.action() != InventoryGroupMutation.Action.CREATE && group == null) {
            return rejected(current, "UNKNOWN_GROUP", "inventory.unknown_group", text(request.group()));
        }

        if (request.action() == InventoryGroupMutation.Action.CREATE
                || request.action() == InventoryGroupMutation.Action.RENAME) {
            if (!validName(request.name())) {
                return rejected(current, "INVALID_NAME", "inventory.invalid_name", text(request.name()));
            }
            // main is reserved as a name in any letter case, for both new and renamed groups.
            if ("main".equalsIgnoreCase(request.name())) {
                return rejected(current, "MAIN_PROTECTED", "inventory.main_protected");
            }
            final String renamedId = group == null ? null : group.id();
            // The group being renamed is excluded from the duplicate check, so only another group
            // with the same name ignoring case counts. Renaming Nether to nether is therefore not
            // a duplicate.
            final boolean duplicate = current.groups().values().stream()
                    .anyMatch(item -> item.name().equalsIgnoreCase(request.name())
                            && !item.id().equals(renamedId));
            if (duplicate) return rejected(current, "DUPLICATE_NAME", "inventory.duplicate_name", request.name());
        }

        switch (request.action()) {
            case CREATE -> {
                // A new group gets a random UUID as its id. The worlds map is untouched, so the
                // group starts with no worlds bound.
                final String id = UUID.randomUUID().toString();
                groups.put(id, new LinkedHashMap<>(Map.of("name", request.name())));
                return accepted(document, "CREATED", id, "inventory.created", request.name(), id);
            }
            case RENAME -> {
                if ("main".equals(group.id())) return rejected(current, "MAIN_PROTECTED", "inventory.main_protected");
                // The comparison is exact: Nether to Nether is unchanged, but Nether to nether is
                // a real rename.
                if (group.name().equals(request.name())) return unchanged(current, group);
                @SuppressWarnings("unchecked")
                final Map<String, Object> definition = (Map<String, Object>) groups.get(group.id());
                definition.put("name", request.name());
                return accepted(document, "RENAMED", group.id(),
                        "inventory.renamed", group.name(), request.name(), group.id());
            }
            case ASSIGN -> {
                // The world id must be present, at least 1, and in the caller's known set. A null
                // id is reported as the text null.
                if (request.worldId() == null || request.worldId() < 1
                        || !knownWorldIds.contains(request.worldId())) {
                    return rejected(current, "UNKNOWN_WORLD", "inventory.unknown_world",
                            String.valueOf(request.worldId()));
                }
                // A world already bound to this group gives a success with code UNCHANGED and no
                // new configuration.
                if (group.id().equals(current.groupForWorld(request.worldId()))) {
                    return unchanged(current, group);
                }
                // The worlds map is keyed by the decimal id string, and any earlier binding of
                // that world is overwritten.
                worlds.put(Integer.toString(request.worldId()), group.id());
                return accepted(document, "ASSIGNED", group.id(), "inventory.assigned",
                        request.worldId().toString(), group.name(), group.id());
            }
            case DELETE -> {
                if ("main".equals(group.id())) return rejected(current, "MAIN_PROTECTED", "inventory.main_protected");
                // Deletion requires that no stored binding points at this id. For example, two
                // bound worlds give GROUP_NOT_EMPTY with the count 2.
                final long count = current.assignments().values().stream()
                        .filter(group.id()::equals).count();
                if (count != 0) {
                    return rejected(current, "GROUP_NOT_EMPTY", "inventory.group_not_empty",
                            group.name(), Long.toString(count));
                }
                groups.remove(group.id());
                return accepted(document, "DELETED", group.id(), "inventory.deleted", group.name(), group.id());
            }
        }
        // Reached only for an action that none of the cases above handles.
        throw new IllegalStateException("Unsupported inventory mutation");
    }

    /**
     * A valid name is non-null and non-blank, has no leading or trailing whitespace, and has at
     * most 64 UTF-16 chars and no ISO control characters. For example, " Nether" fails the strip
     * check.
     */
    private static boolean validName(String value) {
        return value != null
                && !value.isBlank()
                && value.equals(value.strip())
                && value.length() <= 64
                && value.codePoints().noneMatch(Character::isISOControl);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static Plan rejected(InventoryGroupsConfiguration current, String code,
                                 String key, String... arguments) {
        return new Plan(current, InventoryGroupMutationResult.failure(code, key, arguments));
    }

    private static Plan unchanged(InventoryGroupsConfiguration current,
                                   InventoryGroupsConfiguration.Group group) {
        return new Plan(current, InventoryGroupMutationResult.success(
                "UNCHANGED", group.id(), "inventory.unchanged", group.name()));
    }

    /**
     * Any exception from building the new configuration propagates out of plan.
     */
    private static Plan accepted(Map<String, Object> document, String code,
                                 String id, String key, String... arguments) {
        return new Plan(InventoryGroupsConfiguration.from(document),
                InventoryGroupMutationResult.success(code, id, key, arguments));
    }
}
