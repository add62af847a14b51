// Stand-in for Minecraft's ObjectSelectionList (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return children; }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    public E getSelected() { return selected; }

    public void setSelected(E entry) { selected = entry; }

    /**
     * Does nothing; Minecraft's list scrolls so that the entry comes into view.
     */
    protected void ensureVisible(E entry) { }

    protected int getItemCount() { return children.size(); }

    protected E getEntry(int index) { return children.get(index); }

    protected int itemHeight() { return itemHeight; }

    public int getItemHeight() { return itemHeight(); }

    public int getRowWidth() { return 220; }

    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2 + 2; }

    protected int getScrollbarPosition() { return getX() + width / 2 + 124; }

    private E entryAt(double mouseX, double mouseY) {
        // The row is found with no scroll offset because this stub never scrolls; Minecraft's list
        // also subtracts its scroll amount and any header height.
        int row = (int) Math.floor((mouseY - getY() - 4) / itemHeight());
        boolean inRow = mouseX >= getRowLeft() && mouseX < getRowLeft() + getRowWidth();
        return inRow && mouseY >= getY() + 4 && row < children.size() ? children.get(row) : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        E entry = entryAt(mouseX, mouseY);
        if (entry == null || !entry.mouseClicked(mouseX, mouseY, button)) return false;
        setSelected(entry);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getRowLeft();
        int rowHeight = itemHeight() - 4;
        for (int i = 0; i < children.size(); i++) {
            int top = getY() + 4 + i * itemHeight();
            if (top + itemHeight() < getY() || top > getY() + height) continue;
            E entry = children.get(i);
            entry.render(graphics, i, top, left, getRowWidth(), rowHeight, mouseX, mouseY, entry == entryAt(mouseX, mouseY), partialTick);
        }
    }

    public static abstract class Entry<E extends Entry<E>> implements net.minecraft.client.gui.components.events.GuiEventListener {
        private boolean focused;

        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovering, float partialTick) { }

        public Component getNarration() { return Component.empty(); }

        @Override public void setFocused(boolean focused) { this.focused = focused; }
        @Override public boolean isFocused() { return focused; }
        /** A click on a row selects it unless the entry says otherwise (the bone list only polls the selection). */
        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return true; }
    }
}
