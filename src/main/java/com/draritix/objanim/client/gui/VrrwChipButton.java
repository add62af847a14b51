/*
 * Chip-style Button whose selected flag is fixed at construction, so changing its look means
 * creating a new button. It draws a pill through VrrwUiKit, and disabled, selected, hovered and
 * idle states each pick a body and text color. The 2-pixel accent strip follows selected instead
 * of active.
 */
package com.draritix.objanim.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class VrrwChipButton extends Button {
    private final boolean selected;
    private final int accent;

    public VrrwChipButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, boolean selected, int accent) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.selected = selected;
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Precedence is disabled, then selected, then hovered. A selected chip therefore looks the
        // same whether or not the cursor is over it.
        int body = !this.active ? 0xB4111A28 : (selected ? 0xEA1F2F49 : (this.isHovered() ? 0xDA18253A : 0xB4111A28));
        VrrwUiKit.drawPill(graphics, this.getX(), this.getY(), this.width, this.height, body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.50f), selected, accent);

        if (selected) {
            graphics.fill(this.getX(), this.getY(), this.getX() + 2, this.getY() + this.height, accent);
        }

        // Hover does not change the text color here, unlike in VrrwButton.
        int textColor = !this.active ? 0xFF7F92A8 : (selected ? 0xFFFFFFFF : 0xFFB8C8D8);
        // Labels use 4-pixel side insets, narrower than VrrwButton's 6.
        this.renderScrollingString(graphics, Minecraft.getInstance().font, this.getMessage(), this.getX() + 4, this.getY(), this.getX() + this.width - 4, this.getY() + this.height, textColor);
    }
}
