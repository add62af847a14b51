/*
 * Asks for a snapshot name and passes it to ExportSnapshotManager.saveAsName, then returns to the
 * parent screen. init enters UI mode through EditorModeManager and onClose exits it, while the
 * save and Back buttons switch screens with setScreen directly.
 */
package com.draritix.objanim.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

@SuppressWarnings("null")
public class ExportNameScreen extends Screen {
    private final Screen parent;
    private EditBox nameBox;
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    public ExportNameScreen(Screen parent) {
        super(Component.literal("Export Snapshot"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Enter UI mode
        try { com.draritix.objanim.common.EditorModeManager.enterUI(); } catch (Throwable ignored) {}
        int margin = 10;
        int rowH = 20;
        // The box is at most 260 px wide and shrinks with the screen; a width of 300 leaves 300 -
        // 20 - 100 = 180.
        int boxW = Math.min(260, this.width - margin*2 - 100);
        nameBox = new EditBox(this.font, margin, margin + 14, boxW, rowH, Component.literal("Name"));
        this.addRenderableWidget(nameBox);

        // Buttons sit one row below the box plus a 6 px gap, at y 10 + 14 + 20 + 6 = 50.
        this.addRenderableWidget(new VrrwButton(margin, margin + 14 + rowH + 6, 80, rowH, Component.literal("save"), b -> doSave(), 0xFF6FE7FF));

        this.addRenderableWidget(new VrrwButton(margin + 90, margin + 14 + rowH + 6, 80, rowH, Component.literal("Back"), b -> minecraft.setScreen(parent), 0xFF6FE7FF));
        registerTooltips();
    }

    private void registerTooltips() {
        tooltipHelper.clear();
        
        // Register tooltips for all export name screen widgets
        for (var child : this.children()) {
            // Matched by label text, so the lowercase "save" here must match the button label in
            // init.
            if (child instanceof net.minecraft.client.gui.components.Button btn) {
                String msg = btn.getMessage().getString();
                String tip = switch (msg) {
                    case "save" -> "Export animation snapshot.\nSaves to config/objanim/exports/.";
                    case "Back" -> "Return without exporting.\nNo file will be created.";
                    default -> null;
                };
                if (tip != null) tooltipHelper.register(btn, tip);
            } else if (child instanceof EditBox box) {
                if (box == this.nameBox) {
                    tooltipHelper.register(box, "Export name: File name for snapshot.\nWill be saved as JSON file.");
                }
            }
        }
    }

    private void doSave() {
        String name = nameBox != null ? nameBox.getValue() : null;
        // An empty or blank name does nothing and the screen stays open.
        if (name == null || name.isBlank()) return;
        com.draritix.objanim.common.ExportSnapshotManager.saveAsName(name);
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        super.render(gg, mouseX, mouseY, partialTicks);
        // The label at y 10 sits just above the name box, which starts at y 24.
        gg.drawString(this.font, "Animation name:", 10, 10, 0xFFFFFF, false);
        
        // Update and render tooltips
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(gg, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        super.onClose();
        // Any failure while leaving UI mode is swallowed so closing the screen still completes.
        try { com.draritix.objanim.common.EditorModeManager.exitUI(); } catch (Throwable ignored) {}
    }
}
