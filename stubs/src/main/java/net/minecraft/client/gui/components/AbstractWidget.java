// Stand-in for Minecraft's AbstractWidget (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.narration.NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    /**
     * Draws nothing here; Minecraft draws the text clipped, and scrolling when it does not fit,
     * inside the box.
     */
    protected static void renderScrollingString(GuiGraphics graphics, net.minecraft.client.gui.Font font, Component text,
                                                int minX, int minY, int maxX, int maxY, int color) { }

    public void onClick(double mouseX, double mouseY) { }

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { }

    protected boolean clicked(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    protected boolean isValidClickButton(int button) { return button == 0; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Plays no click sound, unlike Minecraft, which plays one just before onClick.
        if (!isValidClickButton(button) || !clicked(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!isValidClickButton(button)) return false;
        onDrag(mouseX, mouseY, dragX, dragY);
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) { return clicked(mouseX, mouseY); }

    public boolean isHovered() { return isHovered; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    @Override public boolean isFocused() { return focused; }
    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    /**
     * The tooltip is only kept; it is never shown here, unlike Minecraft.
     */
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
}
