// Stand-in for Minecraft's TagKey (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

public record TagKey<T>(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.ResourceLocation location) {
    public static <T> TagKey<T> create(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.ResourceLocation location) {
        return new TagKey<>(registry, location);
    }
}
