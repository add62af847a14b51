/*
 * Shows a list of saved animation files from LoaderCageManager and, on "Load animation", applies
 * the chosen file to the editor's shared GUI buffer before returning to the parent editor screen.
 * doApply copies keyframes, resolves or keeps a preview model, picks a starting activity, then
 * applies texture, rotation and offset. Each step has its own try/catch that logs at fine level,
 * so one failing step does not stop the later ones. UI mode is entered in init and left in
 * onClose.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.LoaderCageManager;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.TextureBindingManager;

import java.util.LinkedHashSet;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class LoaderCageLoadScreen extends Screen {
    private static final Logger LOGGER = Logger.getLogger(LoaderCageLoadScreen.class.getName());
    private final OBJPartAnimatorScreen parent;
    private NameList list;
    private final TooltipHelper tooltipHelper = new TooltipHelper();
    public LoaderCageLoadScreen(OBJPartAnimatorScreen parent) { super(Component.literal("Loadercage — Load")); this.parent = parent; }
    @Override protected void init() {
        // Runs on every init, including re-inits after a window resize, and is paired with exitUI
        // in onClose.
        try { EditorModeManager.enterUI(); } catch (Exception e) { LOGGER.fine("Failed to enter UI mode: " + e.getMessage()); }
        int margin = 10; int rowH = 18;
        // The list fills the screen minus a 10 px margin and leaves one button row at the bottom.
        // For example, on a 320x240 screen it is 300 wide and 192 tall, starting at y 10, and the
        // buttons sit at y 212.
        list = new NameList(minecraft, width - margin * 2, height - margin * 3 - rowH, margin, height - margin * 2 - rowH, rowH);
        // The list is registered once for drawing and once for input, so it both renders and
        // receives clicks and scrolling.
        addRenderableOnly(list); addWidget(list);
        rebuild();
        addRenderableWidget(new VrrwButton(margin, height - margin - rowH, 120, rowH, Component.literal("Load animation"), b -> doApply(), -9443329));
        addRenderableWidget(new VrrwButton(margin + 130, height - margin - rowH, 80, rowH, Component.literal("Back"), b -> minecraft.setScreen(parent), -9443329));
        // Must run after the buttons are added, because it scans children(). Called earlier, it
        // would find no buttons.
        registerTooltips();
    }

    private void registerTooltips() {
        tooltipHelper.clear();
        for (GuiEventListener child : this.children()) {
            if (child instanceof Button btn) {
                // Tooltips are matched by the button's label text, so renaming a button label also
                // needs the matching case changed here.
                String tip = switch (btn.getMessage().getString()) {
                    case "Load animation" -> "Load selected animation file.\nRestores model, keyframes & textures.";
                    case "Back" -> "Return without loading.\nNo changes will be made.";
                    default -> null;
                };
                if (tip != null) tooltipHelper.register(btn, tip);
            }
        }
    }

    private void rebuild() {
        if (list == null) return;
        list.clearPublic();
        for (String n : LoaderCageManager.listFiles()) list.addString(n);
    }

    private void doApply() {
    // With no selection, or when the file cannot be loaded, the method returns and the screen
    // stays open.
    if (list == null) return; var sel = list.getSelected(); if (sel == null) return;
    String fileName = sel.value; var loaded = LoaderCageManager.load(fileName); if (loaded == null) return;
    OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
    if (loaded.animations != null) {
        // Each activity stored in the file is handed to the buffer with its keyframes. Activities
        // that are not in the file are not touched by this loop.
        for (var e : loaded.animations.entrySet()) buf.clearAndAddKeyframes(e.getKey(), e.getValue());
    }
    if (loaded.partAnimations != null) {
        for (var e : loaded.partAnimations.entrySet()) {
            String act = e.getKey();
            for (var pe : e.getValue().entrySet()) buf.clearAndAddPartKeyframes(act, pe.getKey(), pe.getValue());
        }
    }
    // Determine effective model path (loaded or parent's current)
    String effectiveModelPath = null;
    try {
        effectiveModelPath = loaded.modelPath;
        // The model path comes from the file first, then from the parent's current path, then from
        // a built-in cube model. This means it is only null here if an exception cut the chain
        // short.
        if ((effectiveModelPath == null || effectiveModelPath.isEmpty()) && parent.getModelPath() != null && !parent.getModelPath().isEmpty()) {
            effectiveModelPath = parent.getModelPath();
        }
        if (effectiveModelPath == null || effectiveModelPath.isEmpty()) effectiveModelPath = "objanim:models/obj/cube.obj";
    } catch (Exception e) { LOGGER.fine("Failed to determine effective model path: " + e.getMessage()); }
    // Resolve / lazy-load model
    OBJModel activeModel = null;
    try {
        if (effectiveModelPath != null && !effectiveModelPath.isEmpty()) {
            ResourceLocation rl = ResourceLocation.parse(effectiveModelPath);
            // The branch depends on whether the file itself named a model, not on the effective
            // path. A file without a model path therefore reuses the existing preview model when
            // there is one.
            if (loaded.modelPath != null && !loaded.modelPath.isEmpty()) {
                // a) loaded defines path: reload explicitly now
                activeModel = OBJLoader.loadWithMTLOrFallback(rl);
                if (activeModel != null) {
                    OBJEntityManager.GUI_BUFFER.setCurrentModel(activeModel);
                    try { parent.setLoadedModel(activeModel); } catch (Exception e) { LOGGER.fine("Failed to sync loaded model to parent: " + e.getMessage()); }
                }
            } else {
                // b) loaded.modelPath == null
                if (OBJEntityManager.GUI_BUFFER.getCurrentModel() == null) {
                    // neither loaded nor current model present -> lazy load now
                    activeModel = OBJLoader.loadWithMTLOrFallback(rl);
                    if (activeModel != null) {
                        OBJEntityManager.GUI_BUFFER.setCurrentModel(activeModel);
                        try { parent.setLoadedModel(activeModel); } catch (Exception e) { LOGGER.fine("Failed to sync new preview model to parent: " + e.getMessage()); }
                    }
                } else {
                    // keep existing preview model, just ensure parent sees it
                    activeModel = OBJEntityManager.GUI_BUFFER.getCurrentModel();
                    try { parent.setLoadedModel(activeModel); } catch (Exception e) { LOGGER.fine("Failed to sync existing preview model to parent: " + e.getMessage()); }
                }
            }
        }
    } catch (Exception e) { LOGGER.fine("Failed to load model: " + e.getMessage()); }
    try {
        String chosen = "idle"; LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (loaded.animations != null) keys.addAll(loaded.animations.keySet());
        if (loaded.partAnimations != null) keys.addAll(loaded.partAnimations.keySet());
        // Keys keep insertion order, with whole-model activities first. For example, with keys
        // {walk, run}, "walk" is chosen. If "idle" is present, or there are no keys at all, "idle"
        // is used.
        if (!keys.isEmpty() && !keys.contains("idle")) chosen = keys.iterator().next();
        buf.ensureActivity(chosen);
        buf.setGuiFrameCursor(0);
    } catch (Exception e) { LOGGER.fine("Failed to set activity: " + e.getMessage()); }
    // Apply texture binding (after model may have been (re)loaded) - prefer parent path if present
    try {
        String currentModelPath = parent.getModelPath();
        // The texture is bound under the parent's model path when the parent has one, even if a
        // different model was just loaded from the file.
        String bindPath = (currentModelPath != null && !currentModelPath.isEmpty()) ? currentModelPath : effectiveModelPath;
        if (loaded.texturePath != null && bindPath != null && !bindPath.isEmpty()) {
            TextureBindingManager.set(bindPath, loaded.texturePath);
            // If the model load above failed or threw, the buffer's current model is used instead.
            if (activeModel == null) activeModel = OBJEntityManager.GUI_BUFFER.getCurrentModel();
            if (activeModel != null) {
                try { activeModel.setOverrideTexture(ResourceLocation.parse(loaded.texturePath)); } catch (Exception e) { LOGGER.fine("Failed to set texture override: " + e.getMessage()); }
            }
        }
    } catch (Exception e) { LOGGER.fine("Failed to apply texture binding: " + e.getMessage()); }
    // Apply rotation and offsets if present
    try {
        if (activeModel == null) activeModel = OBJEntityManager.GUI_BUFFER.getCurrentModel();
        if (activeModel != null) {
            // Rotation and offset are applied only when all three components are present. A partly
            // filled set is ignored.
            if (loaded.rotationX != null && loaded.rotationY != null && loaded.rotationZ != null) {
                activeModel.setRotation(loaded.rotationX, loaded.rotationY, loaded.rotationZ);
            }
            if (loaded.offsetX != null && loaded.offsetY != null && loaded.offsetZ != null) {
                activeModel.setOffset(loaded.offsetX, loaded.offsetY, loaded.offsetZ);
            }
        }
    } catch (Exception e) { LOGGER.fine("Failed to apply rotation/offset: " + e.getMessage()); }
    // Returns to the parent only after every step has been attempted. Failures are only logged, so
    // the parent may receive a partly applied load.
    minecraft.setScreen(parent);
}

    @Override public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) { super.render(gg, mouseX, mouseY, partialTicks);
        tooltipHelper.update(mouseX, mouseY); tooltipHelper.render(gg, mouseX, mouseY); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void onClose() {
        super.onClose();
        try { EditorModeManager.exitUI(); } catch (Exception e) { LOGGER.fine("Failed to exit UI mode: " + e.getMessage()); }
    }

    class NameList extends ObjectSelectionList<NameList.Entry> {
        private final int rowH; public NameList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) { super(mc, width, height, top, itemHeight); this.rowH = itemHeight; }
        public void clearPublic() { super.clearEntries(); }
        public void addString(String s) { super.addEntry(new Entry(s)); }
        @Override public int getRowWidth() { return this.width - 8; }
        @Override protected int getScrollbarPosition() { return this.getRowLeft() + this.width - 6; }
        /**
         * The row height is at least 20, otherwise one eighth of the list height. For example, a
         * height of 200 gives 25 and a height of 120 gives 20, so the itemHeight passed to the
         * constructor is not what is drawn.
         */
        @Override protected int itemHeight() { return Math.max(20, Math.round(this.height / 8f)); }
        @Override public int getItemHeight() { return Math.max(20, Math.round(this.height / 8f)); }
        /**
         * Draws the name vertically centred in the row, using a 9-pixel text line. The name is
         * white when hovered and grey otherwise. Any click selects the entry and consumes the
         * event, which is how doApply later finds the selection.
         */
        class Entry extends ObjectSelectionList.Entry<Entry> { final String value; Entry(String v) { this.value = v; } @Override public Component getNarration() { return Component.literal(value); } @Override public void render(GuiGraphics gg, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTicks) { int color = hovered ? 0xFFFFFF : 0xA0A0A0; gg.drawString(LoaderCageLoadScreen.this.font, value, left + 4, top + (height - 9) / 2, color, false); } @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { NameList.this.setSelected(this); return true; } } }
}
