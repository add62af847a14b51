// Stand-in for Minecraft's ObjectSelectionList (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    public static abstract class Entry<E extends Entry<E>> implements net.minecraft.client.gui.components.events.GuiEventListener {
    }
}
