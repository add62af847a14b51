/*
 * A settings screen that shows every surface texture variant key from the config manager in a
 * scrolling list, with a Done button below it. Each change made in a row runs applyLive, which
 * reloads the variant registry, clears the material and mesh caches and forces every chunk to
 * rebuild, so an edit shows at once. Closing the screen saves the config and returns to the parent
 * screen.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.sculpt.SmoothChunkMeshBuilder;
import com.draritix.objanim.client.sculpt.SmoothMeshCache;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;
import com.draritix.objanim.client.sculpt.SurfaceTextureVariantRegistry;
import com.draritix.objanim.common.SmoothTerrainConfigManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class SurfaceBlobSettingsScreen extends Screen {

    /**
     * The list starts below the title drawn at y 12 and the hint drawn at y 28, and the bottom
     * margin leaves room for the Done button at height minus 30.
     */
    private static final int LIST_TOP = 44;
    private static final int LIST_BOTTOM_MARGIN = 40;

    private final Screen parent;
    private SurfaceBlobVariantList list;

    public SurfaceBlobSettingsScreen(Screen parent) {
        super(Component.literal("OBJANIM Blob-Groessen  [2026-08-13_SURFACE_INCIDENT_CAPTURE_R1]"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        List<String> keys = SmoothTerrainConfigManager.surfaceTextureVariantKeys();
        // The list height is the screen height minus both margins, so a 240-pixel-tall screen
        // gives 240 - 44 - 40 = 156. Keys are fetched again on each init, so a resize rebuilds the
        // list from the current keys.
        this.list = new SurfaceBlobVariantList(this.minecraft, this.width, this.height - LIST_TOP - LIST_BOTTOM_MARGIN, LIST_TOP, keys, SurfaceBlobSettingsScreen::applyLive);
        this.addRenderableWidget(this.list);
        this.addRenderableWidget(new VrrwButton(this.width / 2 - 100, this.height - 30, 200, 20, CommonComponents.GUI_DONE, btn -> this.onClose(), 0xFF6FE7FF));
    }

    /**
     * The registry is reloaded first, and both caches are cleared before the rebuild is requested,
     * so the rebuild starts from emptied caches.
     */
    private static void applyLive() {
        SurfaceTextureVariantRegistry.reload(Minecraft.getInstance().getResourceManager());
        SmoothChunkMeshBuilder.clearMaterialCaches();
        SmoothMeshCache.clearAll();
        SmoothTerrainManager.forceAllChunksRebuild();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn by the superclass first, then the title and hint are drawn over
        // them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(this.font, Component.literal("Klick: naechste Groesse  -  Shift+Klick: zurueck"), this.width / 2, 28, 0xA0A0A0);
    }

    @Override
    public void onClose() {
        // Saves on every close, even though each row change has already saved.
        SmoothTerrainConfigManager.save();
        this.minecraft.setScreen(this.parent);
    }
}
