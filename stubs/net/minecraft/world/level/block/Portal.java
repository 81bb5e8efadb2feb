// Stand-in for Minecraft's net.minecraft.world.level.block.Portal (a block that sends entities elsewhere); not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

public interface Portal {
    /** Where the entity standing in the portal at {@code pos} goes; null for nowhere. */
    TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);
}
