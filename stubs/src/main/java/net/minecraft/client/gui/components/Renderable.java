// Stand-in for Minecraft's Renderable (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public interface Renderable {
    void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
