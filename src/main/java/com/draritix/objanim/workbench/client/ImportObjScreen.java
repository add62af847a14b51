/*
 * Lists the files that ImportFolderManager reports for its custom-models category and lets the
 * user pick one to hand to a callback. init builds a scrolling FileList plus Open, Refresh and
 * Back buttons, then fills the list. Clicking a row stores its File in the screen's selected
 * field, which the row renderer reads to highlight it. Open passes that file to the callback and
 * returns to the parent, and does nothing while no file is selected; Refresh clears and refills
 * the list and drops the selection.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.client.gui.VrrwButton;
import com.draritix.objanim.common.ImportFolderManager;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen to select an imported OBJ file from config/objanim/import/custommodels.
 */
public class ImportObjScreen extends Screen {
    private final Screen parent;
    private final Consumer<File> onConfirm;

    private FileList list;
    /**
     * Shared between the screen and its rows; null means nothing is picked.
     */
    private File selected;

    public ImportObjScreen(Screen parent, Consumer<File> onConfirm) {
        super(Component.literal("Import OBJ"));
        this.parent = parent;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        int top = 10;
        int listTop = top + 30;
        int listBottom = this.height - 40;

        // The list spans y 40 to height-40, with rows 22 high.
        list = new FileList(this.minecraft, this.width - 20, this.height, listTop, listBottom, 22);
        addRenderableWidget(list);

        // Must run after list is assigned, because scanFiles returns early while list is null.
        scanFiles();

        int btnW = 60;
        int btnH = 20;
        addRenderableWidget(new VrrwButton(10, 10, btnW, btnH, Component.literal("Open"), b -> doOpen(), -9443329));
        addRenderableWidget(new VrrwButton(80, 10, 70, btnH, Component.literal("Refresh"), b -> scanFiles(), -9443329));
        addRenderableWidget(new VrrwButton(10, this.height - 28, 60, 18, Component.literal("Back"), b -> this.closeScreen(), -9443329));
    }

    private void scanFiles() {
        if (list == null) return;
        list.clearPublic();

        try {
            // A failure while making the folders or listing them is swallowed, leaving the list
            // empty or holding only the files added before the failure.
            ImportFolderManager.ensureImportDirs();
            List<File> files = ImportFolderManager.list(ImportFolderManager.Category.CUSTOMMODELS);
            for (File f : files) {
                list.addFile(f);
            }
        } catch (Throwable ignored) {}
        // Cleared on every rescan, so Open cannot pass a file picked before a refresh.
        selected = null;
    }

    private void doOpen() {
        if (selected == null) return;
        try {
            // Exceptions from the callback are ignored and the screen still closes.
            if (onConfirm != null) onConfirm.accept(selected);
        } catch (Throwable ignored) {}
        closeScreen();
    }

    private void closeScreen() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        super.render(gg, mouseX, mouseY, partialTicks);

        int labelY = 12;
        gg.drawString(this.font, "Select an OBJ from config/objanim/import/custommodels:", 12, labelY, 0xFFFFFF, false);

        // Selected file label; the selection itself is highlighted in the rows
        if (selected == null) {
            // Shown only while nothing is selected, at x 160, just right of the Refresh button
            // that ends at x 150.
            gg.drawString(this.font, "(No file selected)", 160, 14, 0x88FFFFFF, false);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /* =================== File list =================== */
    /**
     * Scrolling list with row height 22.
     */
    private class FileList extends ObjectSelectionList<FileList.Entry> {
        public FileList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            // The list height is bottom minus top, e.g. a screen height of 240 gives 240 - 40 - 40
            // = 160.
            super(mc, width, bottom - top, top, itemHeight);
        }

        /**
         * Exposes the protected clearEntries so the screen can rescan.
         */
        public void clearPublic() { this.clearEntries(); }

        public void addFile(File f) {
            this.addEntry(new Entry(f));
        }

        @Override
        public int getRowWidth() { return this.width - 10; }
        @Override
        protected int getScrollbarPosition() { return getRowLeft() + width - 6; }

        @Override
        public int getItemHeight() { return 22; }

        public class Entry extends ObjectSelectionList.Entry<Entry> {
            private final File file;

            public Entry(File f) { this.file = f; }

            @Override
            public Component getNarration() { return Component.literal(file.getName()); }

            @Override
            public void render(GuiGraphics gg, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
                int x = left + 2;
                int y = top + 6;
                // Text is yellow when this row's file equals the screen's selection by
                // File.equals, and white otherwise.
                int col = (ImportObjScreen.this.selected != null && ImportObjScreen.this.selected.equals(file)) ? 0xFFFFFF00 : 0xFFFFFFFF;
                gg.drawString(ImportObjScreen.this.font, file.getName(), x, y, col, false);
            }

            @Override
            public boolean mouseClicked(double mx, double my, int button) {
                // The pick is stored on the screen rather than through the list's own selection,
                // and returning true consumes the click.
                ImportObjScreen.this.selected = file;
                return true;
            }
        }
    }
}
