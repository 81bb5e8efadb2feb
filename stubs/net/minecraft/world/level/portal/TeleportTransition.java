// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition (where and how an entity moves to a level); not the game's code.
package net.minecraft.world.level.portal;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        boolean missingRespawnBlock, boolean asPassenger, Set<Relative> relatives,
        PostTeleportTransition postTeleportTransition) {
    /** The stand-in plays no sounds and keeps no portal chunks loaded, so these do nothing. */
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = entity -> {
    };
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {
    };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, false, Set.of(), postTeleportTransition);
    }

    /** To the server's spawn point, in the level that holds it. */
    public static TeleportTransition createDefault(ServerPlayer player, PostTeleportTransition after) {
        ServerLevel level = player.level().getServer().findRespawnDimension();
        LevelData.RespawnData spawn = level.getRespawnData();
        return new TeleportTransition(level, Vec3.atBottomCenterOf(spawn.pos()), Vec3.ZERO, spawn.yaw(),
                spawn.pitch(), false, false, Set.of(), after);
    }

    /** Run after an entity has arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}
