// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock (beds, a respawn point); not the game's code.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
