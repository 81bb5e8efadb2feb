/*
 * Identifies a profile by group and player UUID; of rejects "main" and non-canonical group text so
 * the string form used in paths and publication checks maps to one group.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

import java.util.Objects;
import java.util.UUID;

public record ProfileKey(UUID groupId, UUID playerId) {
    public ProfileKey {
        Objects.requireNonNull(groupId);
        Objects.requireNonNull(playerId);
    }
    public static ProfileKey of(String group, UUID player) {
        if ("main".equals(group)) throw new IllegalArgumentException("main uses native player storage");
        UUID id = UUID.fromString(group);
        // UUID.fromString also accepts non-canonical spellings such as uppercase hex, so the round
        // trip through toString enforces the lowercase canonical form.
        if (!id.toString().equals(group)) throw new IllegalArgumentException("Group ID must be a canonical UUID");
        return new ProfileKey(id, player);
    }
}
