// Stand-in for Minecraft's GuiEventListener (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
