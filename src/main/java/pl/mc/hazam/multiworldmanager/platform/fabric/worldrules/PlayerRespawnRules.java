/*
 * Finds the world rule that blocks a player's saved bed or anchor respawn and returns that flag's
 * name, or null. The checks run from cheapest to most costly: missing or forced config, missing
 * API, unloaded respawn level, then whether both bed and anchor are allowed. Only after these does
 * it read the block at the saved position.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.storage.LevelData;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.modules.worldrules.WorldRespawnRule;

/** Applies Hworld bed/anchor respawn axes to player-owned respawn data. */
public final class PlayerRespawnRules {
    private PlayerRespawnRules() {}

    /** Returns the flag that blocks the player's bed or anchor respawn, or null when none does. */
    public static String blockedFlag(ServerPlayer player) {
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        // A forced respawn point is never blocked here.
        if (config == null || config.forced()) {
            return null;
        }
        WorldManagerApi api = WorldManagers.current().orElse(null);
        if (api == null) {
            return null;
        }

        LevelData.RespawnData respawn = config.respawnData();
        // If the respawn dimension is not loaded on the server, the method reports no block.
        ServerLevel respawnLevel = player.level().getServer().getLevel(respawn.dimension());
        if (respawnLevel == null) {
            return null;
        }
        WorldCatalog catalog = api.snapshot().catalog();
        String resource = respawn.dimension().identifier().toString();
        boolean bed = WorldRespawnRule.bedAllowed(catalog, resource);
        boolean anchor = WorldRespawnRule.anchorAllowed(catalog, resource);
        // When both axes are allowed, the block is never read.
        if (bed && anchor) {
            return null;
        }

        // The block now at the saved position decides which axis applies. If it is neither a bed
        // nor an anchor, the method returns null.
        Block block = respawnLevel.getBlockState(respawn.pos()).getBlock();
        if (block instanceof BedBlock && !bed) {
            return "hworld:bed-respawn";
        }
        if (block instanceof RespawnAnchorBlock && !anchor) {
            return "hworld:anchor-respawn";
        }
        return null;
    }
}
