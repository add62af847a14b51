/*
 * Offers one button for each value of RiggingTransferManager.TransferTarget and hands the meshes
 * and texture given at construction to RiggingTransferManager.quickTransfer with the chosen
 * target. The buttons are stacked in a centered column followed by Cancel. Cancel, Escape or a
 * failed transfer all return to the parent screen. render draws the background and the centered
 * title texts itself, then draws the widgets through renderEditorWidgets instead of super.render.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.client.gui.VrrwButton;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.RiggingTransferManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.logging.Logger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 🎯 Screen for selecting what to transfer rigging data to
 * 
 * Shows one button per transfer target.
 */
public class RiggingTargetSelectionScreen extends Screen {
    private static final Logger LOGGER = Logger.getLogger(RiggingTargetSelectionScreen.class.getName());
    
    /**
     * Forwarded to quickTransfer and also the screen restored on Cancel, Escape or a failed
     * transfer.
     */
    private final Screen parentScreen;
    /**
     * Held only to be forwarded to quickTransfer with the chosen target.
     */
    private final List<Mesh> meshes;
    private final DynamicTexture2D texture;

    public RiggingTargetSelectionScreen(Screen parentScreen, List<Mesh> meshes, DynamicTexture2D texture) {
        super(Component.literal("🎬 Select Animation Type"));
        this.parentScreen = parentScreen;
        this.meshes = meshes;
        this.texture = texture;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // After the 20 px shift below, the first button sits 80 px above centre, e.g. a height of
        // 240 puts it at y 40 and the next at y 75.
        int startY = this.height / 2 - 60;
        int buttonWidth = 200;
        int buttonHeight = 30;
        int spacing = 35;

        // Title
        startY -= 20;

        // One button per transfer target
        for (RiggingTransferManager.TransferTarget target : RiggingTransferManager.TransferTarget.values()) {
            Button button = new VrrwButton(
                centerX - buttonWidth / 2,
                startY,
                buttonWidth,
                buttonHeight,
                Component.literal(target.getDisplayName()),
                b -> transferToAnimator(target),
                0xFF6FE7FF
            );
            addRenderableWidget(button);
            // Each target moves down 35 px, leaving 5 px between the 30 px buttons.
            startY += spacing;
        }

        // Cancel goes 20 px below where another target button would start.
        startY += 20;

        // Cancel Button
        Button cancelButton = new VrrwButton(
            centerX - 50,
            startY,
            100,
            20,
            Component.literal("Cancel"),
            b -> {
                minecraft.setScreen(parentScreen);
            },
            0xFF6FE7FF
        );
        addRenderableWidget(cancelButton);
    }

    private void transferToAnimator(RiggingTransferManager.TransferTarget target) {
        try {
            LOGGER.info("🎬 Transferring to animator as: " + target.getDisplayName());
            // On success the screen is left as quickTransfer sets it; this method changes the
            // screen only on failure.
            RiggingTransferManager.quickTransfer(meshes, texture, parentScreen, target);
        } catch (Exception e) {
            // The failure is logged with its message and stack trace before the parent is
            // restored.
            LOGGER.severe("Failed to transfer to animator: " + e.getMessage());
            e.printStackTrace();
            minecraft.setScreen(parentScreen);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        // Render title
        Component title = Component.literal("🎬 Select Animation Type");
        int titleWidth = this.font.width(title);
        // The title at height/2 - 100 and the subtitle at height/2 - 85 both lie above the first
        // button at height/2 - 80.
        graphics.drawString(this.font, title, (this.width - titleWidth) / 2, this.height / 2 - 100, 0xFFFFFFFF);

        // Render subtitle
        Component subtitle = Component.literal("Choose which type of animation to create:");
        int subtitleWidth = this.font.width(subtitle);
        graphics.drawString(this.font, subtitle, (this.width - subtitleWidth) / 2, this.height / 2 - 85, 0xFFAAAAAA);

        // Widgets are drawn last so the buttons sit over the title text.
        this.renderEditorWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Render all widgets added via addRenderableWidget
     */
    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Depth test is disabled while the widgets render and re-enabled afterwards.
        RenderSystem.disableDepthTest();

        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }

        RenderSystem.enableDepthTest();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is handled here so it returns to parentScreen before the default key handling
        // runs.
        if (keyCode == 256) { // ESC
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
