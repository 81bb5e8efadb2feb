// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock (the end portal); not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/** Into the end onto an obsidian platform at 100, 49, 0; out of the end to the world spawn. */
public class EndPortalBlock extends Block implements Portal {
    public EndPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean isPrecise) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        if (level.dimension() == Level.END) {
            if (entity instanceof ServerPlayer player) return TeleportTransition.createDefault(player, TeleportTransition.DO_NOTHING);
            // A non-player lands on the overworld respawn position as stored; Minecraft first
            // adjusts that spot for the entity.
            ServerLevel overworld = level.getServer().overworld();
            return new TeleportTransition(overworld, Vec3.atBottomCenterOf(overworld.getRespawnData().pos()), entity.getDeltaMovement(),
                    entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
        }
        ServerLevel end = level.getServer().getLevel(Level.END);
        if (end == null) return null;
        BlockPos platform = new BlockPos(100, 48, 0);
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 3; dy++)
                    end.setBlockAndUpdate(platform.offset(dx, dy, dz), (dy == 0 ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState());
        return new TeleportTransition(end, Vec3.atBottomCenterOf(platform.above()), entity.getDeltaMovement(), 90.0F, 0.0F,
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
    }
}
