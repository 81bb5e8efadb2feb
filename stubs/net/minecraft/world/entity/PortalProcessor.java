// Stand-in for Minecraft's net.minecraft.world.entity.PortalProcessor (an entity's stay in a portal); not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.portal.TeleportTransition;

/**
 * Only looks up the destination; the game's version also counts the ticks spent inside and decides
 * when the portal's transition time is reached.
 */
public class PortalProcessor {
    private final Portal portal;
    private final BlockPos entryPosition;

    public PortalProcessor(Portal portal, BlockPos entryPosition) {
        this.portal = portal;
        this.entryPosition = entryPosition;
    }

    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity) {
        return portal.getPortalDestination(level, entity, entryPosition);
    }

    public boolean isSamePortal(Portal portal) {
        return this.portal == portal;
    }
}
