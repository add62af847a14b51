/*
 * Draws the title 30 px and the message 14 px above the vertical centre, with the two buttons in a
 * row 10 px below it. The title, message and parent are fixed when the dialog is built, and init
 * only lays out the buttons. Confirm goes through confirm(); Cancel and Escape both go through
 * onClose.
 */
package com.draritix.objanim.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Yes/no question over a parent screen. Confirm runs onConfirm while the parent still holds its
 * state, then returns to the parent; Cancel and Escape only return, so declining changes nothing.
 */
public class ConfirmationDialog extends Screen {
    private final Screen parent;
    private final String message;
    private final Runnable onConfirm;

    public ConfirmationDialog(Screen parent, String title, String message, Runnable onConfirm) {
        super(Component.literal(title));
        this.parent = parent;
        this.message = message;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // The buttons are 100 px wide. Confirm spans width/2-105 to width/2-5 and Cancel spans
        // width/2+5 to width/2+105, which leaves a 10 px gap across the centre line.
        int y = height / 2 + 10;
        addRenderableWidget(Button.builder(Component.literal("Confirm"), b -> confirm())
                .pos(width / 2 - 105, y).size(100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .pos(width / 2 + 5, y).size(100, 20).build());
    }

    /**
     * The callback runs before setScreen, so it acts while the dialog is still the current screen.
     * If the callback throws, the switch back to the parent does not happen.
     */
    private void confirm() {
        onConfirm.run();
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.renderBackground(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(this.font, this.title, width / 2, height / 2 - 30, 0xFFFFFF);
        graphics.drawCenteredString(this.font, message, width / 2, height / 2 - 14, 0xB8C8D8);
        // The widgets are drawn after the text, so the buttons paint over it where the two
        // overlap.
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) r.render(graphics, mouseX, mouseY, partialTicks);
    }
}
