// Stand-in for Minecraft's ModelResourceLocation (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.resources.model;

public record ModelResourceLocation(net.minecraft.resources.ResourceLocation id, String variant) {
}
