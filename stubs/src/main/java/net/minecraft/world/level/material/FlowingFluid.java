// Stand-in for Minecraft's FlowingFluid (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

/** A liquid: its source form and its flowing form, which has an amount from 1 to 8. */
public class FlowingFluid extends Fluid {
    private Fluid source = this;
    private Fluid flowing = this;

    static void pair(FlowingFluid source, FlowingFluid flowing) {
        source.source = flowing.source = source;
        source.flowing = flowing.flowing = flowing;
    }

    @Override
    public FluidState defaultFluidState() { return new FluidState(this, 8, false); }

    public Fluid getSource() { return source; }

    public FluidState getSource(boolean falling) { return new FluidState(source, 8, falling); }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowing, amount, falling); }
}
