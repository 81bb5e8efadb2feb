// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock (half blocks); not the game's code.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = EnumProperty.create("type", SlabType.class);

    public SlabBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        // Only the type is defined here; Minecraft's slab also has a waterlogged property.
        builder.add(TYPE);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> Shapes.box(0, 0, 0, 1, 0.5, 1);
            case TOP -> Shapes.box(0, 0.5, 0, 1, 1, 1);
            case DOUBLE -> Shapes.block();
        };
    }

    @Override
    public boolean isFaceSturdy(BlockState state, Direction face) {
        SlabType type = state.getValue(TYPE);
        return type == SlabType.DOUBLE || type == SlabType.BOTTOM && face == Direction.DOWN
                || type == SlabType.TOP && face == Direction.UP;
    }
}
