// Stand-in for Minecraft's AbstractButton (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends AbstractWidget {
}
