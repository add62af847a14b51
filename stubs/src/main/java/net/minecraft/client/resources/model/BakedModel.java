// Stand-in for Minecraft's BakedModel (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
