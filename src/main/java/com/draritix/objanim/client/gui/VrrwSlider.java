/*
 * Maps a normalised position (the inherited value, 0..1) onto min..max. The constructor turns the
 * initial real value into that position, and getRealValue turns the position back. As the slider
 * moves, the inherited slider calls applyValue, which forwards the real value to onChange, and
 * updateMessage, which rebuilds the label. renderWidget draws a pill body, an accent fill up to
 * the knob, the knob itself and the scrolling label.
 */
package com.draritix.objanim.client.gui;

import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * Slider over min..max in the Vrrw pill style. The label reads "label: value"; with wholeNumbers
 * the value snaps to integers and shows without decimals, otherwise it shows two decimals. Every
 * move hands the new value to onChange.
 */
public class VrrwSlider extends AbstractSliderButton {
    private final String label;
    private final double min;
    private final double max;
    private final boolean wholeNumbers;
    private final DoubleConsumer onChange;
    private final int accent;

    public VrrwSlider(int x, int y, int width, int height, String label, double min, double max, double initial,
                      boolean wholeNumbers, DoubleConsumer onChange, int accent) {
        // The start position is (initial-min)/(max-min), clamped to 0..1. For example, min 0, max
        // 10 and initial 15 gives 1.0. An empty or reversed range (max <= min) starts at 0, and
        // getRealValue then always reports min.
        super(x, y, width, height, Component.literal(label),
                max > min ? Math.max(0.0, Math.min(1.0, (initial - min) / (max - min))) : 0.0);
        this.label = label;
        this.min = min;
        this.max = max;
        this.wholeNumbers = wholeNumbers;
        this.onChange = onChange;
        this.accent = accent;
        // The message is rebuilt here because the superclass constructor only received the bare
        // label, without the value.
        updateMessage();
    }

    public double getRealValue() {
        // Example: min 0, max 10 and position 0.47 give 4.7, which becomes 5 with wholeNumbers.
        // The stored position is not snapped, so only the reported value jumps between integers.
        double v = min + (max - min) * this.value;
        return wholeNumbers ? Math.round(v) : v;
    }

    @Override
    protected void updateMessage() {
        double v = getRealValue();
        // With wholeNumbers the value is already rounded, so the long cast only drops the trailing
        // .0 from the printed text.
        setMessage(Component.literal(label + ": " + (wholeNumbers ? String.valueOf((long) v) : String.format("%.2f", v))));
    }

    @Override
    protected void applyValue() {
        onChange.accept(getRealValue());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = this.width, h = this.height;
        boolean hot = this.active && this.isHovered();
        int body = hot ? 0xDA18253A : 0xB4111A28;
        VrrwUiKit.drawPill(graphics, x, y, w, h, body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.5f), hot, accent);
        // The fill covers the inner track (w-4, after a 2 px inset on each side) in proportion to
        // the position. At position 0 the fill is 0 px wide and is skipped.
        int fill = (int) Math.round((w - 4) * this.value);
        if (fill > 0) {
            VrrwUiKit.drawHorizontalGradient(graphics, x + 2, y + 2, fill, h - 4,
                    VrrwUiKit.lerpColor(accent, 0xFF000000, 0.6f), VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3f));
        }
        // The 6 px knob travels over w-8. At position 1 its left edge is x+w-7 and its right edge
        // x+w-1, so it stays inside the pill.
        int knobX = x + 1 + (int) Math.round((w - 8) * this.value);
        VrrwUiKit.drawPill(graphics, knobX, y + 1, 6, h - 2, hot ? 0xFFFFFFFF : 0xFFB8C8D8,
                VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3f), false, accent);
        this.renderScrollingString(graphics, Minecraft.getInstance().font, this.getMessage(), x + 6, y, x + w - 6, y + h,
                this.active ? 0xFFFFFFFF : 0xFF7F92A8);
    }
}
