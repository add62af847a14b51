// Stand-in for Minecraft's ResourceManager (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
