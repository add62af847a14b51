// Stand-in for Minecraft's GuiGraphics (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing; keeps a real pose stack and answers the screen size. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * Ends no batch of the buffer source, which Minecraft's flush does.
     */
    public void flush() { }
    /**
     * No scissor stack is kept, so an unmatched disable passes here; Minecraft throws on popping
     * an empty stack.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) { }
    public void disableScissor() { }
    public void fill(int minX, int minY, int maxX, int maxY, int color) { }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { }

    public void blit(ResourceLocation atlas, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }
    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) { }
}
