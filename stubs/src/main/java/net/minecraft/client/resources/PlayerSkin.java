// Stand-in for Minecraft's PlayerSkin (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.resources;

public record PlayerSkin(net.minecraft.resources.ResourceLocation texture, PlayerSkin.Model model) {
    public enum Model { SLIM, WIDE }
}
