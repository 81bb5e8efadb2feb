// Stand-in for fabric-permissions-api's me.lucko.fabric.api.permissions.v0.Permissions; not its code.
package me.lucko.fabric.api.permissions.v0;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

/**
 * Permission checks answered by a permission provider mod. No provider is loaded with the
 * stand-ins, so every node is unset and each check answers the default it is given.
 */
public final class Permissions {
    private Permissions() {
    }

    public static boolean check(CommandSourceStack source, String permission, boolean defaultValue) {
        return defaultValue;
    }

    public static boolean check(Entity entity, String permission, boolean defaultValue) {
        return defaultValue;
    }

    /** For a player who may be offline; the answer comes later. */
    public static CompletableFuture<Boolean> check(UUID player, String permission, boolean defaultValue) {
        return CompletableFuture.completedFuture(defaultValue);
    }
}
