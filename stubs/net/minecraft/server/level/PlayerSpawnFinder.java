// Stand-in for Minecraft's net.minecraft.server.level.PlayerSpawnFinder (where a new player first appears); not the game's code.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class PlayerSpawnFinder {
    private PlayerSpawnFinder() {
    }

    /** On top of the highest blocking block of the spawn column, centred on the block. */
    public static CompletableFuture<Vec3> findSpawn(ServerLevel level, BlockPos spawn) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ());
        return CompletableFuture.completedFuture(new Vec3(spawn.getX() + 0.5, Math.max(y, level.getMinY()), spawn.getZ() + 0.5));
    }
}
