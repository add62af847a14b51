/*
 * Button drawn as a pill through VrrwUiKit instead of the vanilla texture. Its body color depends
 * on whether it is active and hovered, an active button gets a 2-pixel accent strip on its left
 * edge, and the label scrolls within 6-pixel side insets.
 */
package com.draritix.objanim.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class VrrwButton extends Button {
    private final int accent;

    public VrrwButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, int accent) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hover counts only while active. Inactive and idle buttons share the same body color, so
        // only the strip and text color tell them apart.
        boolean hot = this.active && this.isHovered();
        int body = !this.active ? 0xB4111A28 : (hot ? 0xDA18253A : 0xB4111A28);
        // The second color passed is the body color blended halfway toward opaque black using
        // lerpColor.
        VrrwUiKit.drawPill(graphics, this.getX(), this.getY(), this.width, this.height, body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.50f), hot, this.accent);

        if (this.active) {
            graphics.fill(this.getX(), this.getY(), this.getX() + 2, this.getY() + this.height, this.accent);
        }

        // Disabled text is dimmest and hovered text white; otherwise a mid tone is used.
        int textColor = !this.active ? 0xFF7F92A8 : (hot ? 0xFFFFFFFF : 0xFFB8C8D8);
        this.renderScrollingString(graphics, Minecraft.getInstance().font, this.getMessage(), this.getX() + 6, this.getY(), this.getX() + this.width - 6, this.getY() + this.height, textColor);
    }
}
