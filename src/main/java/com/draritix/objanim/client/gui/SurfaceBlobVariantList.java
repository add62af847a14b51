/*
 * A scrolling list with one row per texture key. Each row shows the key, an on/off toggle, and a
 * button that steps the blob size through the sizes offered by SurfaceBlobMath. Every change
 * writes to the per-key config object returned by ensureSurfaceTextureVariantTextureConfig, saves
 * the config, and then runs the onChanged callback supplied by the owning screen. Rows place their
 * two widgets on each render at fixed offsets from the row's left edge.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.sculpt.SurfaceBlobMath;
import com.draritix.objanim.common.SmoothTerrainConfigManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SurfaceBlobVariantList extends ContainerObjectSelectionList<SurfaceBlobVariantList.Row> {

    /**
     * 22 pixels holds the 20-pixel-high buttons with a 2-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 22;

    private final Runnable onChanged;

    public SurfaceBlobVariantList(Minecraft minecraft, int width, int height, int top, List<String> textureKeys, Runnable onChanged) {
        super(minecraft, width, height, top, ROW_HEIGHT);
        this.onChanged = onChanged;
        for (String key : textureKeys) {
            this.addEntry(new Row(key));
        }
    }

    @Override
    public int getRowWidth() {
        // The row width is fixed at 300 whatever the screen width, and the row widgets are placed
        // by offsets from its left edge.
        return 300;
    }

    private void applyAndSave() {
        // Saves first and then runs the callback; with a null callback a change is only saved.
        SmoothTerrainConfigManager.save();
        if (onChanged != null) onChanged.run();
    }

    public class Row extends ContainerObjectSelectionList.Entry<Row> {

        private final String textureKey;
        private final CycleButton<Boolean> toggle;
        private final Button size;

        Row(String textureKey) {
            this.textureKey = textureKey;
            // Fetching the config here ensures one exists and supplies the toggle's starting
            // value.
            SmoothTerrainConfigManager.SurfaceTextureVariantTextureConfig cfg = SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(textureKey);

            this.toggle = CycleButton.onOffBuilder(cfg.enabled).displayOnlyValue().create(0, 0, 40, 20, Component.literal(""), (btn, value) -> {
                // The config is fetched again at click time rather than reusing cfg from the
                // constructor, so the value is written to whatever object the manager returns
                // then.
                SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(textureKey).enabled = value;
                applyAndSave();
            });

            // The label is computed once here and refreshed by cycleSize after each change.
            this.size = new VrrwButton(0, 0, 70, 20, sizeLabel(), btn -> cycleSize(), 0xFF6FE7FF);
        }

        private void cycleSize() {
            float[] sizes = SurfaceBlobMath.selectableSizes();
            // With no selectable sizes a click changes nothing and nothing is saved.
            if (sizes.length == 0) return;
            SmoothTerrainConfigManager.SurfaceTextureVariantTextureConfig cfg = SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(textureKey);
            // The stored size may not match any list entry exactly, so it snaps to the nearest
            // one: with sizes {1, 2, 4} and 2.7 stored, index 1 is chosen (distance 0.7 versus
            // 1.3), a click then moves to 4, and a shift-click moves to 1.
            int index = nearestIndex(sizes, cfg.blobSizeBlocks);
            int step = Screen.hasShiftDown() ? -1 : 1;
            // floorMod wraps in both directions: with 3 sizes, index 0 minus 1 gives 2 and index 2
            // plus 1 gives 0.
            index = Math.floorMod(index + step, sizes.length);
            cfg.blobSizeBlocks = sizes[index];
            this.size.setMessage(sizeLabel());
            applyAndSave();
        }

        private static int nearestIndex(float[] sizes, float current) {
            int best = 0;
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < sizes.length; i++) {
                float distance = Math.abs(sizes[i] - current);
                // The strict comparison keeps the earlier index when two sizes are equally near.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            return best;
        }

        private Component sizeLabel() {
            float configured = SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(textureKey).blobSizeBlocks;
            // The label shows the size after periodicSize is applied, not the raw stored value,
            // with two decimals. Locale.ROOT always uses a dot as the decimal separator.
            float effective = SurfaceBlobMath.periodicSize(configured);
            return Component.literal(String.format(Locale.ROOT, "%.2f", effective));
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.drawString(Minecraft.getInstance().font, this.textureKey, left + 4, top + 6, 0xFFFFFF, false);

            // Positions are set on every render because the row's top and left change as the list
            // scrolls.
            this.toggle.setX(left + 190);
            this.toggle.setY(top);
            this.toggle.render(graphics, mouseX, mouseY, partialTick);

            this.size.setX(left + 234);
            this.size.setY(top);
            this.size.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning both widgets lets the container send clicks and focus to them, in the
            // order toggle, then size.
            return List.of(this.toggle, this.size);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.toggle, this.size);
        }
    }
}
