// Stand-in for Minecraft's TitleScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void renderPanorama(net.minecraft.client.gui.GuiGraphics graphics, float partialTick) { }
}
