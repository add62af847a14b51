// Stand-in for Minecraft's Registry (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value; a defaulted registry answers its default id for others, else null. */
    ResourceLocation getKey(T value);

    /** The value under an id; a defaulted registry answers its default value for unknown ids, else null. */
    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    Optional<T> getOptional(ResourceLocation id);

    default boolean containsKey(ResourceLocation id) { return getOptional(id).isPresent(); }

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    HolderGetter<T> asLookup();

    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
