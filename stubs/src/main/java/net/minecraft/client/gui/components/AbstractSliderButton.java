// Stand-in for Minecraft's AbstractSliderButton (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public abstract class AbstractSliderButton extends AbstractWidget {
}
