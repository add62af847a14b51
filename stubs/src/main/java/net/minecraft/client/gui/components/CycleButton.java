// Stand-in for Minecraft's CycleButton (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public class CycleButton<T> extends AbstractButton {
}
