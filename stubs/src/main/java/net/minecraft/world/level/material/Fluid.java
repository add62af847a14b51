// Stand-in for Minecraft's Fluid (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

public abstract class Fluid {
    private final FluidState defaultFluidState = new FluidState(this, 0, false);

    public FluidState defaultFluidState() { return defaultFluidState; }

    @Override public String toString() { return "Fluid{" + net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
