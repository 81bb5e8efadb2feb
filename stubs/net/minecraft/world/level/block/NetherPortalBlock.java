// Stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock (the nether portal); not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/** Leads between the overworld and the nether, coordinates scaled by the two dimensions' scales. */
public class NetherPortalBlock extends Block implements Portal {
    /**
     * The same 16-block search is used in both dimensions here; Minecraft searches 128 blocks
     * around the exit in the overworld and 16 in the nether.
     */
    private static final int SEARCH_RADIUS = 16;

    public NetherPortalBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean isPrecise) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ResourceKey<Level> targetKey = level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER;
        ServerLevel target = level.getServer().getLevel(targetKey);
        if (target == null) return null;
        WorldBorder border = target.getWorldBorder();
        double scale = level.dimensionType().coordinateScale() / target.dimensionType().coordinateScale();
        BlockPos scaled = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        return getExitPortal(target, entity, pos, scaled, targetKey == Level.NETHER, border);
    }

    /**
     * The nearest portal block within 16 blocks of {@code exitPos} (its height included) in the target
     * level; without one, a new obsidian-framed portal on the surface there.
     */
    private TeleportTransition getExitPortal(ServerLevel level, Entity entity, BlockPos pos, BlockPos exitPos, boolean isNether,
            WorldBorder border) {
        BlockPos found = null;
        double best = Double.MAX_VALUE;
        int minY = Math.max(level.getMinY(), exitPos.getY() - SEARCH_RADIUS);
        int maxY = Math.min(level.getMaxY(), exitPos.getY() + SEARCH_RADIUS);
        for (BlockPos candidate : BlockPos.betweenClosed(new BlockPos(exitPos.getX() - SEARCH_RADIUS, minY, exitPos.getZ() - SEARCH_RADIUS),
                new BlockPos(exitPos.getX() + SEARCH_RADIUS, maxY, exitPos.getZ() + SEARCH_RADIUS))) {
            if (!border.isWithinBounds(candidate) || !level.getBlockState(candidate).is(this)
                    || level.getBlockState(candidate.below()).is(this)) continue;
            double dx = candidate.getX() - exitPos.getX(), dy = candidate.getY() - exitPos.getY(), dz = candidate.getZ() - exitPos.getZ();
            if (dx * dx + dy * dy + dz * dz < best) {
                best = dx * dx + dy * dy + dz * dz;
                found = candidate;
            }
        }
        if (found == null) found = createPortal(level, exitPos);
        return new TeleportTransition(level, Vec3.atBottomCenterOf(found), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(),
                TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET));
    }

    /** A 4 x 5 obsidian frame along x with portal blocks inside; returns the portal's lower west block. */
    private BlockPos createPortal(ServerLevel level, BlockPos near) {
        // The new portal here always lies along x at the surface height of the spot; Minecraft
        // looks nearby for open ground and turns the portal along the axis of the one entered.
        int y = Math.max(level.getMinY() + 1, Math.min(level.getHeight(Heightmap.Types.MOTION_BLOCKING, near.getX(), near.getZ()),
                level.getMaxY() - 4));
        BlockPos bottom = new BlockPos(near.getX(), y, near.getZ());
        for (int dx = -1; dx <= 2; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                boolean frame = dx == -1 || dx == 2 || dy == -1 || dy == 3;
                level.setBlockAndUpdate(bottom.offset(dx, dy, 0), (frame ? Blocks.OBSIDIAN : this).defaultBlockState());
            }
        }
        return bottom;
    }
}
