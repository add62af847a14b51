package com.draritix.objanim.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Optional "buy me a coffee" support button in the Vrrw style. It opens SUPPORT_URL in the
 * system browser. This build carries no support link, so shouldShow() is false and the editor
 * leaves the button out.
 */
public class VrrwCoffeeButton extends VrrwButton {
    static final String SUPPORT_URL = "";

    public static boolean shouldShow() {
        return !SUPPORT_URL.isEmpty();
    }

    public VrrwCoffeeButton(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal("\u2615 Buy me a coffee"), b -> open(), VrrwUiKit.ACCENT_GOLD);
    }

    private static void open() {
        try {
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(SUPPORT_URL));
        } catch (Exception ignored) {
            // No browser or no desktop: the press does nothing.
        }
    }
}
