// Stand-in for Minecraft's ResourceProvider (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);
}
