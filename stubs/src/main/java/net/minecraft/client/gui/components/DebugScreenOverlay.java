// Stand-in for Minecraft's DebugScreenOverlay (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() { return false; }
}
