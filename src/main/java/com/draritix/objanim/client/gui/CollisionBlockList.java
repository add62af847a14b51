/*
 * Shows one row per block in a catalog map from block ID to a plant flag, each row being a cycle
 * button over CollisionSettings.BlockOverride values. The constructor copies the catalog once, and
 * setFilter rebuilds the rows by matching a lowercase substring against the ID, the short name and
 * plant or object keywords. Each row reads its starting value from CollisionSettings.blockOverride
 * and reports every change through the OverrideApplier. When the list is not editable, the buttons
 * are made inactive.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.config.CollisionSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * A filterable row list for per-block collision overrides. Choosing a value
 * calls the supplied applier.
 */
public class CollisionBlockList extends ContainerObjectSelectionList<CollisionBlockList.Row> {

    /**
     * Row pitch; the 20 px toggle leaves 2 px between rows.
     */
    private static final int ROW_HEIGHT = 22;

    /** Callback applying one override change. */
    @FunctionalInterface
    public interface OverrideApplier {
        void apply(String blockId, boolean plant, CollisionSettings.BlockOverride value);
    }

    private final Map<String, Boolean> catalog;
    private final boolean editable;
    private final OverrideApplier applier;
    private final int rowWidth;

    public CollisionBlockList(Minecraft minecraft, int width, int height, int top,
                              Map<String, Boolean> catalog, boolean editable, OverrideApplier applier) {
        super(minecraft, width, height, top, ROW_HEIGHT);
        // An insertion-ordered copy, so rows follow the order of the map passed in; null becomes
        // an empty immutable map, which gives no rows.
        this.catalog = catalog == null ? Map.of() : new LinkedHashMap<>(catalog);
        this.editable = editable;
        this.applier = applier;
        // Rows are at least 120 px wide; a 300 px list gives 280, and a 100 px list gives 120.
        this.rowWidth = Math.max(120, width - 20);
        setFilter("");
    }

    /** Rebuilds rows for the current substring filter. */
    public void setFilter(String query) {
        // Null or blank queries match everything.
        String filter = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        this.clearEntries();
        catalog.forEach((blockId, plant) -> {
            // For "minecraft:oak_sapling" with plant set to true, the text searched is
            // "minecraft:oak_sapling oak_sapling pflanze plant", so both "plant" and "Oak" match
            // it.
            String haystack = (blockId + " " + shortName(blockId) + (plant ? " pflanze plant" : " obj prop"))
                .toLowerCase(Locale.ROOT);
            if (filter.isEmpty() || haystack.contains(filter)) {
                this.addEntry(new Row(blockId, plant, editable));
            }
        });
    }

    @Override
    public int getRowWidth() {
        return rowWidth;
    }

    public class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final CycleButton<CollisionSettings.BlockOverride> toggle;

        Row(String blockId, boolean plant, boolean editable) {
            // Read when the row is built, so rows rebuilt by setFilter pick up overrides applied
            // since.
            CollisionSettings.BlockOverride initial = CollisionSettings.blockOverride(blockId, plant);
            this.toggle = CycleButton.<CollisionSettings.BlockOverride>builder(value -> overrideLabel(value, plant))
                .withValues(CollisionSettings.BlockOverride.values())
                .withInitialValue(initial)
                .create(0, 0, rowWidth, 20, Component.literal((plant ? "Pflanze · " : "OBJ · ") + shortName(blockId)),
                    (button, value) -> applier.apply(blockId, plant, value));
            // An inactive toggle still shows its value but ignores clicks.
            this.toggle.active = editable;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float timeSinceLastUpdate) {
            // Centres the toggle in the row; with a width of 300 and rowWidth 280 the offset is
            // 10, and it clamps to 0 when the row is narrower.
            toggle.setX(left + Math.max(0, (width - rowWidth) / 2));
            toggle.setY(top);
            toggle.render(graphics, mouseX, mouseY, timeSinceLastUpdate);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Exposing the toggle lets the container pass clicks and focus to it.
            return List.of(toggle);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(toggle);
        }
    }

    /**
     * The same enum value gets different wording for plants and for objects.
     */
    private static Component overrideLabel(CollisionSettings.BlockOverride value, boolean plant) {
        return switch (value) {
            case INHERIT -> Component.literal("erbt Hauptmodus");
            case OBJ_SHAPE -> Component.literal(plant ? "OBJ-Auswahlform" : "Dreiecks-BVH");
            case PROXY_CUSTOM -> Component.literal(plant ? "Vanilla-Auswahl" : "Proxy / Custom");
        };
    }

    private static String shortName(String blockId) {
        // "minecraft:stone" becomes "stone", and an ID without a colon is returned whole.
        int colon = blockId.indexOf(':');
        return colon < 0 ? blockId : blockId.substring(colon + 1);
    }
}
