// Stand-in for NeoForge's DeferredHolder (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry entry known by id before it exists; bound when its DeferredRegister sees the RegisterEvent. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private Holder<R> bound;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    void bind(Registry<R> registry) {
        bound = registry.wrapAsHolder(registry.get(key));
    }

    @SuppressWarnings("unchecked")
    @Override public T get() {
        if (bound == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) bound.value();
    }

    @Override public R value() { return get(); }

    /**
     * True only after bind has run; NeoForge's isBound first tries to look the entry up in its
     * registry.
     */
    public boolean isBound() { return bound != null; }

    public ResourceLocation getId() { return key.location(); }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override public boolean is(TagKey<R> tag) { return bound != null && bound.is(tag); }

    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
