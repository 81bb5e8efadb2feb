/*
 * Outcome of an inventory group edit: a success flag, a result code, the affected group id, and a
 * message key with its arguments.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.inventory;

import java.util.List;

public record InventoryGroupMutationResult(boolean successful,
                                           String code,
                                           String groupId,
                                           String messageKey,
                                           List<String> arguments) {
    public InventoryGroupMutationResult {
        // List.copyOf keeps an unmodifiable copy and throws on a null list or null element.
        // Callers therefore pass empty or text values instead of null arguments.
        arguments = List.copyOf(arguments);
    }

    public static InventoryGroupMutationResult success(String code,
                                                       String groupId,
                                                       String key,
                                                       String... arguments) {
        return new InventoryGroupMutationResult(true, code, groupId, key, List.of(arguments));
    }

    public static InventoryGroupMutationResult failure(String code,
                                                       String key,
                                                       String... arguments) {
        // A failure never carries a group id.
        return new InventoryGroupMutationResult(false, code, null, key, List.of(arguments));
    }
}
