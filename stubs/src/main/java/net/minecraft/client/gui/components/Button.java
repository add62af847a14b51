// Stand-in for Minecraft's Button (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public class Button extends AbstractButton {
    public interface OnPress { void onPress(Button button); }
}
