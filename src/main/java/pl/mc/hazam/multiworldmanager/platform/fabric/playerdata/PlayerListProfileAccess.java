/*
 * Declares a lookup by player UUID and an action on a ServerPlayer, both for an implementing class
 * to supply.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface PlayerListProfileAccess {
    boolean hworld$hasProfileOwner(UUID player);

    void hworld$forgetUnplaced(ServerPlayer player);
}
