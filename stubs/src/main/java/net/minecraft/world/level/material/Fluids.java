// Stand-in for Minecraft's Fluids (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.material;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid());
    public static final FlowingFluid WATER = register("water", new FlowingFluid());
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid());
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid());

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
        // The water and lava tags are bound here in code, where Minecraft loads fluid tags from
        // data packs.
        BuiltInRegistries.FLUID.bindTags(Map.of(
                FluidTags.WATER, List.of(holder(WATER), holder(FLOWING_WATER)),
                FluidTags.LAVA, List.of(holder(LAVA), holder(FLOWING_LAVA))));
    }

    private static Holder<Fluid> holder(Fluid fluid) { return BuiltInRegistries.FLUID.wrapAsHolder(fluid); }

    private static <T extends Fluid> T register(String path, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(path), fluid);
    }
}
