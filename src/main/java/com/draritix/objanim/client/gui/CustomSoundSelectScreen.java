/*
 * Lets the user pick an .ogg file from the names returned by CustomSoundManager.listOggFiles, set
 * a play chance and a trigger mode, and hand all three back to the parent animator screen. init
 * builds the scrollable list on the left and the chance box and mode cycle on the right, then
 * rebuildList fills the list and restores or preselects an entry. Clicking an entry writes its
 * name into the screen's selected field, which applySelected reads when Set is pressed. Because
 * init can run again, the typed chance, chosen mode and selection are carried over from the
 * previous widgets.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.CustomSoundManager;
import com.draritix.objanim.common.EditorModeManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

@SuppressWarnings({"null", "unused"})
public class CustomSoundSelectScreen extends Screen {
    private final OBJPartAnimatorScreen parent;
    private SoundList list;
    private String selected;
    private EditBox chanceBox;
    private CycleButton<String> modeCycle;
    private String selectedMode = "ANY";
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    public CustomSoundSelectScreen(OBJPartAnimatorScreen parent) {
        super(Component.literal("Select Custom Sound"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Enter UI mode
        try { EditorModeManager.enterUI(); } catch (Throwable ignored) {}
        int margin = 10;
        // Width of the left list
        int listW = Math.max(180, Math.min(300, this.width / 3));
        int rowH = 18;
        int listTop = margin;
        // Leaves 56 px below the list for the folder hint, the selected label and the button row.
        int listBottom = this.height - margin - 56;
        list = new SoundList(this.minecraft, listW, Math.max(80, listBottom - listTop), listTop, listBottom, rowH);
        this.addRenderableOnly(list);
        this.addWidget(list);
        rebuildList();

        // Right-side controls
        int controlsX = margin + listW + 12;
        int y = margin;
        // init replaces chanceBox each time it runs, so the old box's text is read first and
        // carried into the new one; the first open starts at "1.0".
        String prevChance = (chanceBox != null) ? chanceBox.getValue() : "1.0";
    chanceBox = new EditBox(this.font, controlsX, y, Math.max(60, this.width - controlsX - margin - 6), 18, Component.literal("Chance (0..1)"));
        // Six characters is enough for values such as "0.1234".
        chanceBox.setMaxLength(6);
        chanceBox.setValue(prevChance);
        this.addRenderableWidget(chanceBox);
        y += 22;

        List<String> modes = List.of("ANY", "NIGHT", "IDLE", "RUNNING", "ATTACK", "ATTACKED", "EATING", "DRINKING", "LYING", "SLEEPING");
        // The cycle starts at selectedMode and its callback writes every change back, so the mode
        // also survives a re-init.
        modeCycle = this.addRenderableWidget(CycleButton.builder((String v) -> Component.literal(v))
        .withValues(modes)
        .displayOnlyValue()
        .withInitialValue(selectedMode)
        .create(controlsX, y, Math.max(100, this.width - controlsX - margin - 6), 18, Component.literal("Mode"), (button, value) -> selectedMode = value));
        y += 26;

        int btnY = this.height - margin - 20;
                this.addRenderableWidget(new VrrwButton(margin, btnY, 80, 20, Component.literal("Set"), b -> applySelected(), 0xFF6FE7FF));
                this.addRenderableWidget(new VrrwButton(margin + 88, btnY, 80, 20, Component.literal("Cancel"), b -> minecraft.setScreen(parent), 0xFF6FE7FF));

        registerTooltips();
    }

    private void registerTooltips() {
        // Cleared first so registrations for widgets replaced by a re-init do not pile up.
        tooltipHelper.clear();
        
        // Register tooltips for all custom sound select widgets
        for (var child : this.children()) {
            if (child instanceof net.minecraft.client.gui.components.Button btn) {
                String msg = btn.getMessage().getString();
                // Buttons are matched by label text, so changing a label in init means changing
                // its case here too.
                String tip = switch (msg) {
                    case "Set" -> "Apply selected sound.\nAssigns sound to current keyframe.";
                    case "Cancel" -> "Return without changes.\nNo sound will be assigned.";
                    default -> null;
                };
                if (tip != null) tooltipHelper.register(btn, tip);
            } else if (child instanceof EditBox box) {
                if (box == this.chanceBox) {
                    tooltipHelper.register(box, "Play chance (0.0-1.0).\n1.0 = always, 0.5 = 50% chance.");
                }
            } else if (child instanceof CycleButton<?> cb) {
                if (cb == this.modeCycle) {
                    tooltipHelper.register(cb, "Trigger mode.\nWhen this sound should play.");
                }
            }
        }
    }

    private void rebuildList() {
        this.list.clearPublic();
        List<String> files = CustomSoundManager.listOggFiles();
        for (String f : files) this.list.addString(f);
        if (!files.isEmpty()) {
            // Keeps the current selection if it is still listed, else preselects the first entry so
            // Set works without a click. An empty folder leaves the current selection as it was.
            SoundList.Entry pick = null;
            // The first pass looks for the previous selection; with selected still null on first
            // open nothing matches and the second pass takes the first entry.
            for (SoundList.Entry e : this.list.children()) { if (e != null && e.value.equals(this.selected)) { pick = e; break; } }
            if (pick == null) { for (SoundList.Entry e : this.list.children()) { if (e != null) { pick = e; break; } } }
            if (pick != null) { this.list.setSelected(pick); this.selected = pick.value; }
        }
    }

    private void applySelected() {
        // With nothing selected the screen just returns to the parent without a callback.
        if (selected != null && !selected.isEmpty()) {
            Float ch = 1.0f;
            try {
                String v = (chanceBox != null) ? chanceBox.getValue() : null;
                if (v != null && !v.isBlank()) {
                    // The parsed value is clamped to 0..1, so "1.5" becomes 1 and "-2" becomes 0.
                    // Unparsable text throws before ch is reassigned, so it keeps 1.0.
                    ch = Float.parseFloat(v.trim());
                    if (ch < 0f) ch = 0f; if (ch > 1f) ch = 1f;
                }
            } catch (Throwable ignored) {}
            String mode = this.selectedMode;
            // If the three-argument callback throws, the one-argument form is tried with the file
            // name alone, dropping chance and mode.
            try { parent.onCustomSoundSelected(selected, ch, mode); }
            catch (Throwable t1) { try { parent.onCustomSoundSelected(selected); } catch (Throwable ignore) {} }
        }
        // Reached in every case, so Set always leaves this screen.
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        super.render(gg, mouseX, mouseY, partialTicks);
        int margin = 10;
        gg.drawString(this.font, this.title, margin, 4, 0xFFFFFF);
        // Drawn 44 px above the bottom, between the list and the button row.
        gg.drawString(this.font, Component.literal("Folder: config/objanim/customsound").getString(), margin, this.height - 44, 0xAAAAAA);
        String sel = selected == null ? "<none>" : selected;
        // Starts at x 190, past the Set and Cancel buttons, which end at x 178.
        gg.drawString(this.font, Component.literal("Selected: " + sel).getString(), margin + 180, this.height - 16 - 10, 0xFFFFFF);
        
        // Update and render tooltips
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(gg, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @SuppressWarnings("null")
    class SoundList extends ObjectSelectionList<SoundList.Entry> {
        private final int rowH;
        public SoundList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, itemHeight);
            this.rowH = itemHeight;
        }
        public void clearPublic() { super.clearEntries(); }
        public void addString(String s) { super.addEntry(new Entry(s)); }
    /**
     * Rows are 8 px narrower than the list, leaving room for the scrollbar placed 6 px inside the
     * right edge.
     */
    @Override public int getRowWidth() { return this.width - 8; }
    @Override protected int getScrollbarPosition() { return this.getRowLeft() + this.width - 6; }
            /**
             * Row height comes from the list height rather than the itemHeight passed to the
             * constructor: a tenth of the height, at least 20, so a 300 px list gives 30 px rows.
             */
            @Override protected int itemHeight() { return Math.max(20, Math.round(this.height / 10f)); }
            @Override public int getItemHeight() { return Math.max(20, Math.round(this.height / 10f)); }

        class Entry extends ObjectSelectionList.Entry<Entry> {
            private final String value;
            Entry(String v) { this.value = v; }
            @Override public Component getNarration() { return Component.literal(value); }
            @Override public void render(GuiGraphics gg, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
                int color = hovered ? 0xFFFFA0 : 0xFFFFFF;
                // Centres the 9 px text in the row; a 30 px row puts it 10 px below the row top.
                gg.drawString(CustomSoundSelectScreen.this.font, value, left + 4, top + (rowHeight - 9) / 2, color, false);
            }
            @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Updates both the list highlight and the screen field that applySelected reads.
                SoundList.this.setSelected(this);
                CustomSoundSelectScreen.this.selected = value;
                return true;
            }
        }
    }
}
