// Stand-in for Minecraft's net.minecraft.world.level.block.Block (a kind of block); not the game's code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block with its behaviour: light, collision box and fluid. The state methods taking a
 * {@link BlockState} are what the state's own methods read.
 */
public class Block {
    private final Properties properties;
    private final List<Property<?>> stateProperties = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        createBlockStateDefinition(stateProperties);
        Map<Property<?>, Comparable<?>> initial = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) initial.put(property, property.getPossibleValues().getFirst());
        this.defaultState = intern(initial);
    }

    protected void createBlockStateDefinition(List<Property<?>> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * Here the shape is compared to the full cube by equals; Minecraft tests whether both cover
     * the same space.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return Shapes.block().equals(shape);
    }

    /** The interned state that differs from {@code state} in one property value. */
    public final synchronized <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, T value) {
        if (!state.getValues().containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + this);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(state.getValues());
        // Minecraft also throws when the value is not among the property's allowed values; this
        // stub interns a state for any value.
        values.put(property, value);
        return intern(values);
    }

    private synchronized BlockState intern(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, Collections.unmodifiableMap(values)));
    }

    /** Called while an entity is inside the block; most blocks do nothing. */
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects,
            boolean isPrecise) {
    }

    public VoxelShape getCollisionShape(BlockState state) {
        return properties.collision;
    }

    public boolean isFaceSturdy(BlockState state, Direction face) {
        return isShapeFullBlock(getCollisionShape(state));
    }

    public FluidState getFluidState(BlockState state) {
        return properties.fluid.defaultFluidState();
    }

    public int getLightEmission(BlockState state) {
        return properties.lightEmission;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }

    public static class Properties {
        private int lightEmission;
        private VoxelShape collision = Shapes.block();
        private Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        /**
         * One fixed light level for every state here; Minecraft's lightLevel takes a function of
         * the state.
         */
        public Properties lightLevel(int level) {
            this.lightEmission = level;
            return this;
        }

        public Properties noCollision() {
            this.collision = Shapes.empty();
            return this;
        }

        public Properties collision(VoxelShape shape) {
            this.collision = shape;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return noCollision();
        }
    }
}
