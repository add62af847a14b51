// Stand-in for Minecraft's AbstractSliderButton (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValueFromMouse(double mouseX) {
        double next = Math.max(0.0, Math.min(1.0, (mouseX - (getX() + 4)) / (width - 8)));
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void onClick(double mouseX, double mouseY) { setValueFromMouse(mouseX); }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { setValueFromMouse(mouseX); }

    /**
     * Draws no track or handle, unlike Minecraft's slider.
     */
    @Override
    protected void renderWidget(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
}
