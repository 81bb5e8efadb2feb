/*
 * Describes one requested edit to inventory group metadata, which InventoryGroupMutations.plan
 * validates. Each factory fills only the fields its action uses and leaves the rest null.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.inventory;

public record InventoryGroupMutation(
        InventoryGroupMutation.Action action,
        String group,
        String name,
        Integer worldId) {
    public enum Action {
        CREATE,
        RENAME,
        ASSIGN,
        DELETE
    }

    public static InventoryGroupMutation create(String name) {
        return new InventoryGroupMutation(Action.CREATE, null, name, null);
    }

    public static InventoryGroupMutation rename(String group, String name) {
        return new InventoryGroupMutation(Action.RENAME, group, name, null);
    }

    /**
     * worldId is boxed so that the other actions can leave it null. group is a reference that plan
     * resolves by id, or else by name ignoring case.
     */
    public static InventoryGroupMutation assign(int worldId, String group) {
        return new InventoryGroupMutation(Action.ASSIGN, group, null, worldId);
    }

    public static InventoryGroupMutation delete(String group) {
        return new InventoryGroupMutation(Action.DELETE, group, null, null);
    }
}
