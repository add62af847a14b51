/*
 * Shows the PNG files in the config export folder as a paged 5 by 5 grid of previews and passes
 * the picked file to a callback. init rescans the folder, resetting the page and the selection,
 * and adds Prev, Next, Load and Cancel buttons. render and mouseClicked compute the same tile
 * geometry from the window size, so a click inside a drawn tile sets selectedIndex to that entry's
 * index in the full list. Previews load lazily the first time a tile is drawn, and Load hands over
 * the selected file and returns to the parent.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.client.gui.VrrwButton;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

public class TexturePickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<File> onLoad;
    /**
     * tex stays null until a load succeeds; after a failure it is still null, so ensureLoaded
     * tries again on the next draw.
     */
    private static class Entry {
        final File file;
        DynamicTexture2D tex;
        Entry(File f) { this.file = f; }
        void ensureLoaded() {
            if (tex != null) return;
            try {
                DynamicTexture2D dt = new DynamicTexture2D(16,16);
                dt.loadFromFile(file);
                tex = dt;
            } catch (Throwable ignored) {}
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Zero-based page; pages hold COLS * ROWS = 25 entries.
     */
    private int page = 0;
    /**
     * Index into the whole entries list, not into the page; -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    private static final int COLS = 5, ROWS = 5;

    public TexturePickerScreen(Screen parent, Consumer<File> onLoad) {
        super(Component.literal("Load Texture"));
        this.parent = parent; this.onLoad = onLoad;
    }

    @Override
    protected void init() {
        scanFiles();
        int btnW = 80, btnH = 20, gap = 8;
        int y = this.height - btnH - 10;
        int xCenter = this.width / 2;
        // Paging clears the selection. Next moves only if entries remain past this page, e.g. with
        // 30 entries page 0 may advance (25 < 30) but page 1 may not (50 < 30 fails).
        addRenderableWidget(new VrrwButton(xCenter - (btnW*2+gap), y, btnW, btnH, Component.literal("Prev"), b -> { if (page>0){page--; selectedIndex=-1;} }, -9443329));
        addRenderableWidget(new VrrwButton(xCenter + (btnW+gap), y, btnW, btnH, Component.literal("Next"), b -> { if ((page+1)*(COLS*ROWS)<entries.size()){page++; selectedIndex=-1;} }, -9443329));
        // Load is centred, with Prev at xCenter - 168 and Next at xCenter + 88, all 80 px wide.
        addRenderableWidget(new VrrwButton(xCenter - (btnW/2), y, btnW, btnH, Component.literal("Load"), b -> doLoad(), -9443329));
        addRenderableWidget(new VrrwButton(10, 10, 70, btnH, Component.literal("Cancel"), b -> closeScreen(), -9443329));
    }

    private void scanFiles() {
        entries.clear();
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("export");
            File folder = dir.toFile();
            if (!folder.exists()) {
                try { folder.mkdirs(); } catch (Throwable ignored) {}
            }
            // The extension filter ignores case; a null result from listFiles leaves entries
            // empty.
            File[] list = folder.listFiles((d,n)-> n.toLowerCase(Locale.ROOT).endsWith(".png"));
            if (list != null) {
                // Sorting by name, ignoring case, keeps the page order stable between scans.
                Arrays.sort(list, (a,b)-> a.getName().compareToIgnoreCase(b.getName()));
                for (File f: list) entries.add(new Entry(f));
            }
        } catch (Throwable ignored) {}
        page = 0; selectedIndex = -1;
    }

    private void doLoad() {
        // With no valid selection nothing happens and the screen stays open.
        if (selectedIndex >=0 && selectedIndex < entries.size()) {
            File f = entries.get(selectedIndex).file;
            // Exceptions from the callback are ignored and the screen still closes.
            try { if (onLoad!=null) onLoad.accept(f); } catch (Throwable ignored) {}
            closeScreen();
        }
    }

    private void closeScreen() { if (this.minecraft != null) this.minecraft.setScreen(parent); }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // This uses the same grid as render, including render's 32 px minimum tile size. For
        // example, height 240 gives a tileH of 32 here and 32 in render.
        if (button == 0) {
            int left = 10, top = 40;
            int gridW = this.width - left*2;
            int gridH = this.height - top - 60;
            int pad = 6;
            int tileW = Math.max(32, (gridW - (COLS-1)*pad) / COLS);
            int tileH = Math.max(32, (gridH - (ROWS-1)*pad) / ROWS);
            int start = page * (COLS*ROWS);
            int end = Math.min(start + COLS*ROWS, entries.size());
            // count is how many tiles the current page actually shows, so clicks on empty grid
            // cells fall through to super.
            int count = end - start;
            int idx = 0;
            for (int r=0;r<ROWS;r++){
                for (int c=0;c<COLS;c++){
                    // This break leaves only the column loop, but every later row breaks at once
                    // too, so no cell past count is tested.
                    if (idx>=count) break;
                    int i = start + idx++;
                    int x = left + c*(tileW+pad);
                    int y = top + r*(tileH+pad);
                    if (mx>=x && mx<x+tileW && my>=y && my<y+tileH) { selectedIndex = i; return true; }
                }
            }
        }
        return super.mouseClicked(mx,my,button);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        this.renderBackground(g, mx, my, partial);
        g.drawString(this.font, "Select a texture from export/", 10, 20, 0xFFFFFF, false);

        int left = 10, top = 40;
        int gridW = this.width - left*2;
        int gridH = this.height - top - 60;
        int pad = 6;
        int tileW = Math.max(32, (gridW - (COLS-1)*pad) / COLS);
        int tileH = Math.max(32, (gridH - (ROWS-1)*pad) / ROWS);

        int start = page * (COLS*ROWS);
        int end = Math.min(start + COLS*ROWS, entries.size());
        // The message tells an empty folder apart from a page past the end of the list.
        if (start >= end) {
            g.drawString(this.font, entries.isEmpty()?"No PNG files found in config/objanim/export":"No items on this page", 12, top + 6, 0xFF8888, false);
        }
        int idx = 0;
        for (int r=0;r<ROWS;r++){
            for (int c=0;c<COLS;c++){
                if (start+idx>=end) break;
                int i = start+idx++;
                Entry e = entries.get(i);
                int x = left + c*(tileW+pad);
                int y = top + r*(tileH+pad);
                // tile bg
                int bg = 0x99111111;
                g.fill(x, y, x+tileW, y+tileH, bg);
                // preview
                e.ensureLoaded();
                if (e.tex != null) {
                    int inset = 4;
                    // The preview is inset 4 px and leaves 14 px at the bottom for the name, e.g.
                    // a 40 by 40 tile gives a 32 by 18 preview.
                    e.tex.draw(g, x+inset, y+inset, tileW-inset*2, tileH-inset*2-14);
                }
                // filename at bottom centered
                String name = e.file.getName();
                int tw = this.font.width(name);
                // The name is centred but kept at least 2 px from the tile's left edge when it is
                // wider than the tile.
                int tx = x + Math.max(2, (tileW - tw)/2);
                int ty = y + tileH - 12;
                g.drawString(this.font, name, tx, ty, 0xFFFFFFFF, false);
                // selection border
                if (i==selectedIndex) {
                    int col = 0xFFFFFF00;
                    g.fill(x, y, x+tileW, y+2, col);
                    g.fill(x, y+tileH-2, x+tileW, y+tileH, col);
                    g.fill(x, y, x+2, y+tileH, col);
                    g.fill(x+tileW-2, y, x+tileW, y+tileH, col);
                }
            }
        }

        // The page count rounds up and is at least 1: 30 entries give (30 + 24) / 25 = 2, and 0
        // entries give 1.
        String pg = "Page " + (page+1) + "/" + Math.max(1, (entries.size()+(COLS*ROWS)-1)/(COLS*ROWS));
        g.drawString(this.font, pg, this.width/2 - this.font.width(pg)/2, this.height - 20, 0xFFFFFFFF, false);
        // Widgets are drawn after the grid so the buttons stay on top of the tiles.
        this.renderEditorWidgets(g, mx, my, partial);
    }

    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RenderSystem.disableDepthTest();
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
