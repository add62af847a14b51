// Stand-in for Minecraft's AbstractWidget (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget implements Renderable, net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.narration.NarratableEntry {
}
