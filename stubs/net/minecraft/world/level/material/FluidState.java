// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (the fluid in a block); not the game's code.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
