// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock (a nether respawn point); not the game's code.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(Properties properties) {
        super(properties);
    }
}
