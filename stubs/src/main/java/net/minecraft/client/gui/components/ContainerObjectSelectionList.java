// Stand-in for Minecraft's ContainerObjectSelectionList (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends ObjectSelectionList<E> {
    public static abstract class Entry<E extends Entry<E>> extends ObjectSelectionList.Entry<E> {
    }
}
