// Stand-in for Minecraft's TextureManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Keeps the registered textures by id; binding does nothing. */
public class TextureManager {
    /**
     * An id with no registered texture gives null from getTexture here, unlike Minecraft, which
     * loads and registers one.
     */
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String prefix, DynamicTexture texture) {
        int n = dynamicCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + prefix + "_" + n);
        register(id, texture);
        return id;
    }

    public AbstractTexture getTexture(ResourceLocation id) { return textures.get(id); }

    public void release(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    public void bindForSetup(ResourceLocation id) { }
}
