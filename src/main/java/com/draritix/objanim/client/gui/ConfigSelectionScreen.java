package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.ConfigManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the saved model configs of one editor mode (ConfigManager's category for that mode), one
 * line each, and returns to the parent editor on Back or Escape.
 */
public class ConfigSelectionScreen extends Screen {
    private static final int ROW_HEIGHT = 12;
    private final Screen parent;
    private final UnifiedAnimatorEditorScreen.EditorMode mode;
    private List<String> configs = List.of();

    public ConfigSelectionScreen(Screen parent, UnifiedAnimatorEditorScreen.EditorMode mode) {
        super(Component.literal("Saved configs - " + mode.getDisplayName()));
        this.parent = parent;
        this.mode = mode;
    }

    @Override
    protected void init() {
        // Same folders as ConfigManager uses for the matching ModelType.
        String category = switch (mode) {
            case BLOCK -> "blocks";
            case ITEM -> "items";
            case ENTITY -> "entities";
            case STEVE -> "players";
        };
        configs = ConfigManager.listModels(category);
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .pos(width / 2 - 40, height - 30).size(80, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.renderBackground(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(this.font, this.title, width / 2, 10, 0xFFFFFF);
        if (configs.isEmpty()) graphics.drawCenteredString(this.font, "No saved configs", width / 2, 34, 0x7F92A8);
        // Rows stop above the Back button; the rest of a long list is not shown.
        int y = 30;
        for (String name : configs) {
            if (y + ROW_HEIGHT > height - 36) break;
            graphics.drawString(this.font, name, width / 2 - 100, y, 0xB8C8D8, false);
            y += ROW_HEIGHT;
        }
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) r.render(graphics, mouseX, mouseY, partialTicks);
    }
}
