// Stand-in for Minecraft's GuiGraphics (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
