/*
 * Invoker interface: casting a NetherPortalBlock to this type lets other code call the exit portal
 * lookup directly, with the same arguments vanilla passes.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes vanilla's nether exit portal lookup.
@Mixin(NetherPortalBlock.class)
public interface NetherPortalAccess {
    /**
     * Returns whatever the vanilla lookup returns, with no extra handling added.
     */
    @Invoker("getExitPortal")
    TeleportTransition hazam$exitPortal(ServerLevel level, Entity entity, BlockPos pos,
            BlockPos boundsPos, boolean isThere, WorldBorder border);
}
