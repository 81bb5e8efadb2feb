// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLayerInfo (one layer of a flat world); not the game's code.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLayerInfo {
    /** {"height": 0..4096, "block": block id}. */
    public static final Codec<FlatLayerInfo> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 4096).fieldOf("height").forGetter(FlatLayerInfo::getHeight),
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(layer -> layer.blockState.getBlock())
    ).apply(i, FlatLayerInfo::new)));

    private final BlockState blockState;
    private final int height;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.blockState = block.defaultBlockState();
    }

    public int getHeight() {
        return height;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public String toString() {
        return (height != 1 ? height + "*" : "") + BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
    }
}
