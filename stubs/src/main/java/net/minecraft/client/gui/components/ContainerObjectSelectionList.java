// Stand-in for Minecraft's ContainerObjectSelectionList (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends ObjectSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    public static abstract class Entry<E extends Entry<E>> extends ObjectSelectionList.Entry<E> {
        public List<? extends GuiEventListener> children() { return List.of(); }

        public List<? extends NarratableEntry> narratables() { return List.of(); }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Unlike Minecraft, the child that takes the click is neither focused nor set
            // dragging.
            for (GuiEventListener child : children()) {
                if (child.mouseClicked(mouseX, mouseY, button)) return true;
            }
            return false;
        }
    }
}
