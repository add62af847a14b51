// Stand-in for Minecraft's FluidState (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** A fluid and its amount (8 for a source); the empty fluid has amount 0. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return !isEmpty() && ((FlowingFluid) type).getSource() == type; }

    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag); }

    public float getOwnHeight() { return amount / 9.0F; }

    /**
     * Level and pos are ignored, unlike Minecraft, which gives 1.0 when the same fluid lies above.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState other && type == other.type && amount == other.amount && falling == other.falling;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, falling); }

    @Override
    public String toString() { return type + "[amount=" + amount + (falling ? ",falling" : "") + "]"; }
}
