/*
 * Lists every .png under the "textures" resource folder as a scrollable list of thumbnails and
 * file names, shows the chosen one in a preview panel, and binds it to a model through
 * TextureBindingManager. The chosen texture lives in selectedTexture, which a row click or the
 * Find button sets and which render and applySelected read. When the model has named parts, each
 * Apply binds the texture to one material and rebuilds the screen for the next material, in sorted
 * order. Without named parts, one Apply sets a model-wide binding and override. Either way the
 * parent editor then reloads the model. The texture list is scanned once into a static cache and
 * dropped again in onClose.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.TextureBindingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureSelectScreen extends Screen {

    /**
     * Shared by every instance of this screen; null means not yet scanned. rebuildList fills it
     * and onClose resets it to null.
     */
    private static List<ResourceLocation> TEX_CACHE = null;
    private final OBJEntityEditorScreen parent;
    private final String modelPath;
    private final OBJModel model;
    private EditBox searchBox;
    private TextureList list;
    /**
     * Null until a row is clicked or Find matches; while null, applySelected does nothing and the
     * preview shows a placeholder.
     */
    private ResourceLocation selectedTexture;
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    /**
     * Preview panel rectangle, computed in init and read every frame by render for the image and
     * its tooltip region.
     */
    private int px, py, pw, ph;
    // material queue for per-material binding (safe-wrapped access)
    private List<String> materials;
    private int materialIndex = -1; // -1 means single-apply mode

    /**
     * When model is null, materials stays null and materialIndex stays -1, so the screen runs in
     * single-apply mode; any exception here leaves whatever state was reached.
     */
    public TextureSelectScreen(OBJEntityEditorScreen parent, String modelPath, OBJModel model) {
        super(Component.literal("Select Texture"));
        this.parent = parent;
        this.modelPath = modelPath;
        this.model = model;
        try {
            if (model != null) {
                // Copies the part names into a new list, so the remove and sort below work on that
                // list only.
                this.materials = new ArrayList<>(model.getParts());
                // List.remove(Object) drops only the first empty name; sorting afterwards fixes
                // the order in which materials are visited.
                this.materials.remove(""); // remove unnamed group if present
                Collections.sort(this.materials);
                if (!this.materials.isEmpty()) {
                    this.materialIndex = 0; // start applying from first material
                } else {
                    this.materialIndex = -1;
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void init() {
        // notify editor mode manager
        try { EditorModeManager.enterUI(); } catch (Throwable ignored) {}
        // The list width is a third of the screen, clamped to 180..260; for example, width 900
        // gives 300, clamped to 260, and width 480 gives 160, raised to 180.
        int margin = 10;
        int listW = Math.max(180, Math.min(260, this.width / 3));
        int rowH = 18;

        // Because applySelected re-runs init after each material, this label always names the
        // material the next Apply will bind.
        String hdr = (materialIndex >= 0 && materials != null && materialIndex < materials.size()) ? ("Search Textures for material: " + materials.get(materialIndex)) : "Search Textures";
        // The box is 90 wide less than the list, and the Find button is 84 wide, so a 6-pixel gap
        // separates them.
        this.searchBox = new EditBox(this.font, margin, margin, listW - 90, rowH, Component.literal(hdr));
        addRenderableWidget(this.searchBox);
        addRenderableWidget(new VrrwButton(margin + listW - 84, margin, 84, rowH, Component.literal("Find"), b -> jumpToSearch(), 0xFF6FE7FF));

        int listTop = margin + rowH + 6;
        int listBottom = this.height - margin;
        // The list is at least 80 tall, even on very short screens.
        this.list = new TextureList(this.minecraft, listW, Math.max(80, listBottom - listTop), listTop, listBottom, rowH);
        addRenderableOnly(this.list);
        // The list is registered for drawing and for input separately, so it both renders and
        // receives clicks and scrolls.
        addWidget(this.list);
        rebuildList();

        // The preview sits right of the list; its height leaves 28 pixels at the bottom, so it
        // ends 8 pixels above the 20-pixel button row placed at height - margin - 20.
        px = margin + listW + margin;
        pw = Math.max(160, this.width - px - margin);
        py = margin;
        ph = Math.max(120, this.height - 2 * margin - 28);

        int btnY = this.height - margin - 20;
        String applyLabel = (materialIndex >= 0) ? "Apply & Next" : "Apply";
        addRenderableWidget(new VrrwButton(px, btnY, 120, 20, Component.literal(applyLabel), b -> applySelected(), 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(px + 128, btnY, 80, 20, Component.literal("Back"), b -> this.minecraft.setScreen(this.parent), 0xFF6FE7FF));
        // Must run after all buttons are added, because it scans children().
        registerTooltips();
    }

    /**
     * Buttons are matched by their label text, so renaming a label without changing the switch
     * silently drops its tooltip; clear() first discards entries from an earlier init.
     */
    private void registerTooltips() {
        tooltipHelper.clear();
        for (var child : this.children()) {
            if (child instanceof Button btn) {
                String msg = btn.getMessage().getString();
                String tip = switch (msg) {
                    case "Find" -> "Jump to matching texture.\nSearches list for entered text.";
                    case "Apply", "Apply & Next" -> "Apply selected texture.\nBinds texture to model/material.";
                    case "Back" -> "Return without changes.\nNo texture will be applied.";
                    default -> null;
                };
                if (tip != null) {
                    tooltipHelper.register(btn, tip);
                }
            } else if (child instanceof EditBox eb) {
                if (eb == searchBox) {
                    tooltipHelper.register(eb, "Search textures by name.\nEnter part of texture path.");
                }
            }
        }
    }

    /**
     * Selects the first entry whose id contains the search text, ignoring case; the list follows
     * the cache's case-insensitive order, so "stone" hits the alphabetically first match. An empty
     * search does nothing.
     */
    private void jumpToSearch() {
        if (list == null) return;
        String term = searchBox.getValue() == null ? "" : searchBox.getValue().toLowerCase();
        if (term.isEmpty()) return;
        for (TextureList.Entry e : list.children()) {
            if (e != null && e.value != null && e.value.toLowerCase().contains(term)) {
                list.setSelected(e);
                list.ensureVisiblePublic(e);
                // Also updates selectedTexture, so Find changes the preview and the Apply target
                // just as a click does.
                this.selectedTexture = ResourceLocation.parse(e.value);
                break;
            }
        }
    }

    /**
     * In material mode, each call binds one material and advances. For example, with materials
     * [body, wheel], the first Apply binds body, index becomes 1, and the screen is rebuilt. The
     * second binds wheel, index becomes 2, which equals the size, so the parent reloads and is
     * shown.
     */
    private void applySelected() {
        if (selectedTexture == null) return;
        // If we're in multi-material apply mode, assign to current material
        if (materialIndex >= 0 && materials != null && materialIndex < materials.size()) {
            String mat = materials.get(materialIndex);
            TextureBindingManager.setForMaterial(modelPath, mat, selectedTexture.toString());
            // advance to next material
            materialIndex++;
            if (materialIndex >= materials.size()) {
                // done - reload model in parent and return
                if (parent != null && modelPath != null) {
                    try { parent.setObjPathAndLoad(modelPath); } catch (Throwable ignored) {}
                }
                this.minecraft.setScreen(parent);
                return;
            } else {
                // still assigning: update UI to next material and clear search
                try {
                    // update header by replacing search box label (rebuild)
                    this.clearWidgets();
                    // Rebuilding recreates the search box, which clears the search text, and
                    // refreshes the header. selectedTexture is kept, so pressing Apply again binds
                    // the same texture to the next material.
                    this.init();
                } catch (Throwable ignored) {}
                return;
            }
        }
        // single-mode: set global binding/override
        TextureBindingManager.set(modelPath, selectedTexture.toString());
        if (model != null) model.setOverrideTexture(selectedTexture);
        OBJModel bufModel = OBJEntityManager.GUI_BUFFER.getCurrentModel();
        // The GUI buffer's current model gets the override only when it is the very same instance
        // (reference comparison), not merely a model of the same path.
        if (bufModel == model && bufModel != null) bufModel.setOverrideTexture(selectedTexture);
        if (parent != null && modelPath != null) {
            try { parent.setObjPathAndLoad(modelPath); } catch (Throwable ignored) {}
        }
        // Runs even when parent is null, in which case null is passed to setScreen.
        this.minecraft.setScreen(parent);
    }

    /**
     * Fills the list from the cache, scanning all resource namespaces only when the cache is null.
     */
    private void rebuildList() {
        if (list == null) return;
        list.clearPublic();
        // populate from cached static texture list (built on first open)
        if (TEX_CACHE == null) {
            TEX_CACHE = new ArrayList<>();
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            // Keys come back as full ids such as "minecraft:textures/block/stone.png"; only their
            // ResourceLocations are kept.
            Map<ResourceLocation, Resource> found = rm.listResources("textures", loc -> loc.getPath().endsWith(".png"));
            for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
                TEX_CACHE.add(e.getKey());
            }
            // The sort compares the whole "namespace:path" string, ignoring case, so textures from
            // the same namespace group together.
            Collections.sort(TEX_CACHE, (a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        }

        // Entries hold the id as a string and parse it back when drawn or selected.
        for (ResourceLocation rl : TEX_CACHE) list.addString(rl.toString());
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Widgets and the list are drawn first; the preview and tooltip are painted over them.
        super.render(gg, mouseX, mouseY, partialTicks);
        // preview
        gg.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0x88000000);
        if (selectedTexture != null) {
            int texW = pw;
            int texH = ph;
            try {
                // The texture size is given as pw by ph, equal to the drawn area, so the whole
                // image is stretched once into the panel without keeping its aspect ratio.
                gg.blit(selectedTexture, px, py, 0.0F, 0.0F, texW, texH, texW, texH);
            } catch (Throwable ignored) {
                gg.drawString(this.font, "(Texture cannot be displayed)", px + 6, py + 6, 0xFFAAAA, false);
            }
        } else {
            gg.drawString(this.font, "(No texture selected)", px + 6, py + 6, 0xA0A0A0, false);
        }
        // The preview region is re-registered every frame so that it follows px/py after a resize.
        // clearRegions leaves the widget tooltips in place.
        tooltipHelper.clearRegions();
        tooltipHelper.registerRegion(px, py, pw, ph, "Texture preview.\nShows selected texture.");
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(gg, mouseX, mouseY);
    }
    @Override
    public boolean isPauseScreen(){ return false; }

    @Override
    public void onClose() {
        super.onClose();
        try { EditorModeManager.exitUI(); } catch (Throwable ignored) {}
        // clear static cache to free memory
        try { TEX_CACHE = null; } catch (Throwable ignored) {}
    }

    /**
     * Thin wrapper that exposes the superclass's protected clearEntries, addEntry and
     * ensureVisible to the enclosing screen.
     */
    class TextureList extends ObjectSelectionList<TextureList.Entry> {
        private final int rowH;

        public TextureList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, itemHeight);
            this.rowH = itemHeight;
        }

        public void clearPublic() { super.clearEntries(); }
        public void addString(String s) { super.addEntry(new Entry(s)); }

        // expose row width and item height
        public int getRowWidth() { return this.width - 8; }
        protected int getScrollbarPosition() { return this.getRowLeft() + this.width - 6; }
        /**
         * Derives a row height from one eighth of the list height, at least 20; for example,
         * height 400 gives 50 and height 120 gives 15, raised to 20.
         */
        protected int itemHeight() { return Math.max(20, Math.round(this.height / 8.0f)); }
        public int getItemHeight() { return Math.max(20, Math.round(this.height / 8.0f)); }

        // provide ensureVisible access publicly without exposing protected method signature
        public void ensureVisiblePublic(Entry e) { super.ensureVisible(e); }

        /**
         * One row; value is the texture id string taken from the cache.
         */
        class Entry extends ObjectSelectionList.Entry<Entry> {
            final String value;
            Entry(String v) { this.value = v; }

            public Component getNarration() { return Component.literal(value); }

            public void render(GuiGraphics gg, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
                int color = hovered ? 0xFFFFFF : 0xA0A0A0;
                // draw small thumbnail at left
                int thumbSize = Math.max(8, rowHeight - 8);
                int thumbX = left + 4;
                int thumbY = top + (rowHeight - thumbSize) / 2;
                // thumbnail frame
                gg.fill(thumbX - 1, thumbY - 1, thumbX + thumbSize + 1, thumbY + thumbSize + 1, 0x33000000);
                try {
                    ResourceLocation rl = ResourceLocation.parse(value);
                    // draw full texture scaled into the thumbnail
                    gg.blit(rl, thumbX, thumbY, 0.0F, 0.0F, thumbSize, thumbSize, thumbSize, thumbSize);
                } catch (Throwable ignored) {
                    // If parsing or drawing throws, a solid grey square stands in for the
                    // thumbnail.
                    gg.fill(thumbX, thumbY, thumbX + thumbSize, thumbY + thumbSize, 0xFF555555);
                }

                // draw file name, truncated with ellipsis if too long
                String fileName = value;
                try {
                    // Strips the namespace, then the folders, so
                    // "minecraft:textures/block/stone.png" shows as "stone.png". A separator in
                    // the last position is left in place.
                    String s = value;
                    int colon = s.lastIndexOf(':');
                    if (colon >= 0 && colon < s.length()-1) s = s.substring(colon+1);
                    int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
                    if (slash >= 0 && slash < s.length()-1) s = s.substring(slash+1);
                    fileName = s;
                } catch (Throwable ignored) { }

                int textX = thumbX + thumbSize + 6;
                // Text width is whatever remains of the row after the thumbnail and a 6-pixel
                // right inset, never below 16.
                int maxTextW = Math.max(16, rowWidth - (textX - left) - 6);
                String caption = fileName;
                if (TextureSelectScreen.this.font.width(caption) > maxTextW) {
                    while (!caption.isEmpty() && TextureSelectScreen.this.font.width(caption + "...") > maxTextW) caption = caption.substring(0, caption.length()-1);
                    caption = caption + "...";
                }
                // Centers a 9-pixel-tall line vertically within the row.
                gg.drawString(TextureSelectScreen.this.font, caption, textX, top + (rowHeight - 9) / 2, color, false);
            }

            /**
             * Any mouse button selects the row. An id that fails to parse clears the selection
             * instead of keeping the old one.
             */
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                TextureList.this.setSelected(this);
                try { selectedTexture = ResourceLocation.parse(value); } catch (Exception ignored) { selectedTexture = null; }
                return true;
            }
        }
    }
}
