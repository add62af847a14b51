// Stand-in for Minecraft's ResourceManagerReloadListener (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
