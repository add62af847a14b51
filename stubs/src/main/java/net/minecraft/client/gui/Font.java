// Stand-in for Minecraft's Font (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
