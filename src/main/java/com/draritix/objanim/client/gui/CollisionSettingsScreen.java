/*
 * Builds a four-tab collision settings screen: a row of tab buttons, the widgets of the selected
 * tab, and a Done button that returns to the parent screen. Picking a tab stores it in the tab
 * field and calls rebuildWidgets, which reruns init so that only that tab's widgets exist.
 * Controls on the main, advanced and exceptions tabs change CollisionSettings through
 * applyAndBroadcast, which applies the change on the integrated server thread and then broadcasts
 * the current settings. Visual-tab controls write TreeCollisionVisualSettings directly and skip
 * that path. render then draws the title, a caption for the tab and an empty-catalog notice over
 * the widgets.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.compat.VrrwShapeCatalog;
import com.draritix.objanim.client.config.TreeCollisionVisualSettings;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.network.CollisionSettingsSyncManager;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CollisionSettingsScreen extends Screen {
    private static final int MAX_WIDTH = 420;
    private static final int CONTROL_HEIGHT = 20;

    private final Screen parent;
    private Tab tab = Tab.MAIN;
    private CollisionBlockList exceptionList;
    /**
     * Kept across rebuilds so the search text survives tab switches and refreshes; initExceptions
     * restores it into the new search box and list.
     */
    private String exceptionSearch = "";
    /**
     * Reset at the start of every init and set only by initExceptions; render also checks the tab,
     * so the notice appears only on the exceptions tab when it was built from an empty catalog.
     */
    private boolean exceptionCatalogEmpty;
    /**
     * Stays -1 until initVisual runs, then holds the y of the colour row so render can draw the
     * "Farbe (Hex)" label beside the edit box.
     */
    private int visualColorY = -1;

    public CollisionSettingsScreen(Screen parent) {
        super(Component.literal("OBJANIM Kollision  [2026-08-13_SURFACE_INCIDENT_CAPTURE_R1]"));
        this.parent = parent;
    }

    /**
     * True with an integrated server or with no world loaded; on a remote server it is false, so
     * settings widgets are greyed out and applyAndBroadcast returns without changing anything.
     */
    private static boolean editable() {
        Minecraft mc = Minecraft.getInstance();
        return mc.hasSingleplayerServer() || mc.level == null;
    }

    private int panelWidth() {
        // Clamps the panel to 180..420 px with a 10 px margin per side. Example: width 300 gives
        // min(420, 280) = 280; width 150 gives 130, raised to 180, so panelLeft becomes (150 -
        // 180) / 2 = -15.
        return Math.max(180, Math.min(MAX_WIDTH, width - 20));
    }

    private int panelLeft() {
        return (width - panelWidth()) / 2;
    }

    private int rowStep() {
        // With 20 px controls this leaves a 2 px gap on screens under 225 px tall and 6 px
        // otherwise.
        return height < 225 ? 22 : 26;
    }

    @Override
    protected void init() {
        exceptionCatalogEmpty = false;
        int w = panelWidth();
        int left = panelLeft();
        // The last tab takes the remainder so the row fills the panel exactly; for w = 418, three
        // tabs are 104 wide and the last is 418 - 312 = 106.
        int tabW = w / 4;
        addRenderableWidget(tabButton(left, 28, tabW, "Hauptmodus", Tab.MAIN));
        addRenderableWidget(tabButton(left + tabW, 28, tabW, "Erweitert", Tab.ADVANCED));
        addRenderableWidget(tabButton(left + tabW * 2, 28, tabW, "Anzeige", Tab.VISUAL));
        addRenderableWidget(tabButton(left + tabW * 3, 28, w - tabW * 3, "Ausnahmen", Tab.EXCEPTIONS));
        // Only the selected tab's widgets are created; rebuildWidgets clears the old ones before
        // init runs again.
        switch (tab) {
            case MAIN -> initMain(left, w);
            case ADVANCED -> initAdvanced(left, w);
            case VISUAL -> initVisual(left, w);
            case EXCEPTIONS -> initExceptions(left, w);
        }
        addRenderableWidget(new VrrwButton(width / 2 - 100, height - 27, 200, CONTROL_HEIGHT,
                CommonComponents.GUI_DONE, b -> onClose(), 0xFF6FE7FF));
    }

    private Button tabButton(int x, int y, int w, String label, Tab target) {
        Button b = new VrrwButton(x, y, w, CONTROL_HEIGHT, Component.literal(label),
                btn -> { tab = target; rebuildWidgets(); }, 0xFF6FE7FF);
        // Disables the button of the tab already shown, which marks it as selected and avoids a
        // rebuild that would change nothing.
        b.active = tab != target;
        return b;
    }

    private void initMain(int left, int w) {
        boolean editable = editable();
        int y = 55;
        int step = rowStep();
        // Uses applyAndRefresh because the cycle buttons below read their initial values from
        // CollisionSettings only when built; the rebuild makes them show the values this one-click
        // reset wrote.
        Button exact = new VrrwButton(left, y, w, CONTROL_HEIGHT,
                Component.literal("OBJ-Kollision überall aktivieren"),
                b -> applyAndRefresh(CollisionSettings::enableTrianglesEverywhere),
                0xFF6FE7FF);
        addSetting(editable, exact);
        y += step;

        // The tree setting is shown through TreeChoice, mapped to and from
        // CollisionSettings.TreeMode by treeChoice and applyTreeChoice.
        TreeChoice treeChoice = treeChoice();
        addSetting(editable, CycleButton.builder(CollisionSettingsScreen::treeChoiceLabel)
                .withValues(TreeChoice.values())
                .withInitialValue(treeChoice)
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Spielerkollision · Bäume, Äste und Stümpfe"),
                        (b, value) -> applyAndBroadcast(() -> applyTreeChoice(value))));
        y += step;
        addSetting(editable, CycleButton.builder(CollisionSettingsScreen::objectModeLabel)
                .withValues(CollisionSettings.Mode.values())
                .withInitialValue(CollisionSettings.propsMode())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Andere OBJ · Modelle + VRRW-Blöcke"),
                        (b, value) -> applyAndBroadcast(() -> CollisionSettings.setPropsMode(value))));
        y += step;
        // Values are listed true then false, so clicking cycles in that order; the label comes
        // from entityScopeLabel.
        addSetting(editable, CycleButton.builder(CollisionSettingsScreen::entityScopeLabel)
                .withValues(true, false)
                .withInitialValue(CollisionSettings.entitiesDetailed())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Dreiecks-BVH für Entities"),
                        (b, value) -> applyAndBroadcast(() ->
                                CollisionSettings.setEntitiesDetailed(value))));
    }

    private void initAdvanced(int left, int w) {
        boolean editable = editable();
        int y = 55;
        int step = rowStep();
        // Informational only: it has a no-op action, is added without addSetting and is forced
        // inactive, so it stays greyed even when settings are editable.
        Button exactInfo = Button.builder(
                Component.literal("Abbau-Hitbox: immer exakte OBJ-Dreiecke"), b -> {
                }).bounds(left, y, w, CONTROL_HEIGHT).build();
        exactInfo.active = false;
        addRenderableWidget(exactInfo);
        y += step;
        addSetting(editable, CycleButton.builder(CollisionSettingsScreen::rayModeLabel)
                .withValues(true, false)
                .withInitialValue(CollisionSettings.exactSelectionRaycast())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Platzierte OBJ · Auswahl und Abbau"),
                        (b, value) -> applyAndBroadcast(() ->
                                CollisionSettings.setExactSelectionRaycast(value))));
        y += step;
        addSetting(editable, CycleButton.builder(CollisionSettingsScreen::treeSelectionRayModeLabel)
                .withValues(true, false)
                .withInitialValue(CollisionSettings.exactTreeSelectionRaycast())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Auswahlrahmen · Bäume (Abbau bleibt exakt)"),
                        (b, value) -> applyAndBroadcast(() ->
                                CollisionSettings.setExactTreeSelectionRaycast(value))));
        y += step;
        addSetting(editable, CycleButton.builder((Boolean value) ->
                        Component.literal(value ? "OBJ-Form" : "Vanilla-Rahmen"))
                .withValues(true, false)
                .withInitialValue(CollisionSettings.plantsDetailed())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Pflanzen · nur Auswahlrahmen"),
                        (b, value) -> applyAndBroadcast(() ->
                                CollisionSettings.setPlantsDetailed(value))));
    }

    private void initVisual(int left, int w) {
        int y = 55;
        int step = rowStep();
        // Visual settings are local display options, so these widgets are not gated by editable()
        // and never go through applyAndBroadcast.
        addRenderableWidget(CycleButton.builder(CollisionSettingsScreen::visualModeLabel)
                .withValues(TreeCollisionVisualSettings.Mode.values())
                .withInitialValue(TreeCollisionVisualSettings.mode())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Hitbox-Anzeige · Bäume"),
                        (b, value) -> TreeCollisionVisualSettings.setMode(value)));
        y += step;
        addRenderableWidget(CycleButton.builder((Boolean value) ->
                        Component.literal(value ? "nur mit Axt" : "immer beim Anvisieren"))
                .withValues(true, false)
                .withInitialValue(TreeCollisionVisualSettings.onlyWithAxe())
                .create(left, y, w, CONTROL_HEIGHT, Component.literal("Aktivierung"),
                        (b, value) -> TreeCollisionVisualSettings.setOnlyWithAxe(value)));
        y += step;
        // Two sliders share the row with a 4 px gap; for w = 420 each is 208 wide and the second
        // starts at left + 212.
        int sliderWidth = (w - 4) / 2;
        addRenderableWidget(new VrrwSlider(left, y, sliderWidth, CONTROL_HEIGHT, "Deckkraft",
                0.05, 0.90, TreeCollisionVisualSettings.opacity(), false,
                value -> TreeCollisionVisualSettings.setOpacity((float) value),
                0xFF6FE7FF));
        addRenderableWidget(new VrrwSlider(left + sliderWidth + 4, y, w - sliderWidth - 4, CONTROL_HEIGHT,
                "Glow", 0.0, 1.0, TreeCollisionVisualSettings.glow(), false,
                value -> TreeCollisionVisualSettings.setGlow((float) value),
                0xFF6FE7FF));
        y += step;
        // The offset is stored in blocks but shown in millimetres: the stored value is multiplied
        // by 1000 for display and divided by 1000 on change, so 0.012 shows as 12 mm and the
        // slider spans 0 to 0.03.
        addRenderableWidget(new VrrwSlider(left, y, w, CONTROL_HEIGHT, "Shell-Abstand (mm)",
                0.0, 30.0, TreeCollisionVisualSettings.shellOffset() * 1000.0, true,
                value -> TreeCollisionVisualSettings.setShellOffset((float) (value / 1000.0)),
                0xFF6FE7FF));
        y += step;
        visualColorY = y;
        // The label column is at most 118 px or a third of the panel; render draws the label text
        // in this space at panelLeft() + 5.
        int labelW = Math.min(118, w / 3);
        EditBox colorBox = new EditBox(font, left + labelW, y, w - labelW, CONTROL_HEIGHT,
                Component.literal("Farbe #RRGGBB"));
        // Seven characters fit "#" plus six hex digits; the filter accepts partial input such as
        // "#1a" so typing works, but rejects "#1g", and the responder receives every accepted
        // edit, partial ones included.
        colorBox.setMaxLength(7);
        colorBox.setFilter(v -> v != null && v.matches("#?[0-9a-fA-F]{0,6}"));
        colorBox.setValue(TreeCollisionVisualSettings.colorHex());
        colorBox.setResponder(TreeCollisionVisualSettings::setColorHex);
        addRenderableWidget(colorBox);
    }

    private void initExceptions(int left, int w) {
        boolean editable = editable();
        Map<String, Boolean> shapeOptions = VrrwShapeCatalog.get();
        exceptionCatalogEmpty = shapeOptions.isEmpty();
        int searchY = 53;
        int listTop = 77;
        // The list fills from y 77 down to 38 px above the bottom, but never shrinks below 44 px,
        // even if that runs past listBottom on very short screens.
        int listBottom = height - 38;
        int listHeight = Math.max(44, listBottom - listTop);
        EditBox search = new EditBox(font, left, searchY, w, CONTROL_HEIGHT,
                Component.literal("OBJ-Ausnahmen durchsuchen"));
        search.setHint(Component.literal("Suchen …"));
        search.setValue(exceptionSearch);
        // Keeps the stored search text non-null and refilters the current list on each edit.
        search.setResponder(value -> {
            exceptionSearch = value == null ? "" : value;
            if (exceptionList != null) exceptionList.setFilter(exceptionSearch);
        });
        addRenderableWidget(search);
        // Each override edit passes block id, plant flag and value through applyAndBroadcast
        // without a rebuild, so the list and search box stay as they are.
        exceptionList = addRenderableWidget(new CollisionBlockList(minecraft, w, listHeight,
                listTop, shapeOptions, editable,
                (blockId, plant, value) -> applyAndBroadcast(
                        () -> CollisionSettings.setBlockOverride(blockId, plant, value))));
        // The list is built with the panel width, and this aligns its left edge with the panel.
        exceptionList.setX(left);
        // Reapplies the stored search so a rebuilt list shows the same filtered rows as before.
        exceptionList.setFilter(exceptionSearch);
    }

    private static TreeChoice treeChoice() {
        return switch (CollisionSettings.treeMode()) {
            case OBJ_BVH -> TreeChoice.OBJ_TRIANGLES;
            case PROXY -> TreeChoice.PROXY_CUSTOM;
            case OFF -> TreeChoice.OFF;
        };
    }

    private static void applyTreeChoice(TreeChoice choice) {
        // A null choice falls back to the proxy mode.
        TreeChoice safe = choice == null ? TreeChoice.PROXY_CUSTOM : choice;
        switch (safe) {
            case OBJ_TRIANGLES -> CollisionSettings.setTreeMode(CollisionSettings.TreeMode.OBJ_BVH);
            case PROXY_CUSTOM -> CollisionSettings.setTreeMode(CollisionSettings.TreeMode.PROXY);
            case OFF -> CollisionSettings.setTreeMode(CollisionSettings.TreeMode.OFF);
        }
    }

    private void applyAndRefresh(Runnable change) {
        applyAndBroadcast(change, true);
    }

    private void applyAndBroadcast(Runnable change) {
        applyAndBroadcast(change, false);
    }

    /**
     * Shared by every server-affecting control; refreshAfter is only true for the one-click main
     * button.
     */
    private void applyAndBroadcast(Runnable change, boolean refreshAfter) {
        if (!editable()) return;
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // Since editable() passed, no integrated server here means no world is loaded, so the
        // change is applied locally and there is nothing to broadcast.
        if (server == null) {
            change.run();
            if (refreshAfter) rebuildWidgets();
            return;
        }

        // Apply on the server thread, then broadcast the new settings.
        Runnable serverChange = () -> {
            change.run();
            CollisionSettingsSyncManager.broadcastCurrent(server);
            // The rebuild is sent back to the client thread, and the screen check skips it if the
            // player has already left this screen.
            if (refreshAfter) mc.execute(() -> {
                if (mc.screen == this) rebuildWidgets();
            });
        };
        // If already on the server thread the change runs inline; otherwise server.execute queues
        // it so settings are only changed on that thread.
        if (server.isSameThread()) {
            serverChange.run();
        } else {
            server.execute(serverChange);
        }
    }

    /**
     * Gives a widget the current edit permission before adding it, so read-only views still show
     * values.
     */
    private void addSetting(boolean editable, AbstractWidget widget) {
        widget.active = editable;
        addRenderableWidget(widget);
    }

    private static Component treeChoiceLabel(TreeChoice value) {
        return Component.literal(switch (value) {
            case OBJ_TRIANGLES -> "Dreiecks-BVH (geteilt)";
            case PROXY_CUSTOM -> "rotierter Low-Poly-Stammproxy";
            case OFF -> "keine Kollision";
        });
    }

    private static Component objectModeLabel(CollisionSettings.Mode mode) {
        return Component.literal(switch (mode) {
            case OBJ_BVH -> "Dreiecks-BVH (geteilt)";
            case PROXY -> "Proxy / Custom";
            case OFF -> "keine Kollision";
        });
    }

    private static Component entityScopeLabel(boolean detailed) {
        return Component.literal(detailed ? "Spieler + Mobs/Fahrzeuge" : "nur Spieler");
    }

    private static Component rayModeLabel(boolean exact) {
        return Component.literal(exact ? "exakter Dreiecks-Ray" : "Proxy-Ray");
    }

    private static Component treeSelectionRayModeLabel(boolean exact) {
        return Component.literal(exact ? "exakter Dreiecks-Auswahl-Ray"
                : "Proxy-Auswahl (Axt exakt)");
    }

    private static Component visualModeLabel(TreeCollisionVisualSettings.Mode mode) {
        return Component.literal(switch (mode) {
            case OFF -> "Aus (0 Kosten)";
            case PROXY_HYBRID -> "Proxy / Hybrid-Hitbox";
            case EXACT_OBJ -> "exakte OBJ-Dreiecke";
        });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets draw first, so the title, labels and captions below are drawn on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        int cx = width / 2;
        graphics.drawCenteredString(font, title, cx, 10, 0xFFFFFF);
        if (tab == Tab.VISUAL && visualColorY >= 0) {
            graphics.drawString(font, Component.literal("Farbe (Hex)"), panelLeft() + 5,
                    visualColorY + 6, 0xFFB8C8D8, false);
        }

        // Captions are drawn only on screens at least 210 px tall. The visual caption wins over
        // the read-only notice, because visual settings stay editable everywhere.
        if (height >= 210) {
            String caption;
            if (tab == Tab.VISUAL) {
                caption = "Nur lokal sichtbar · ändert weder Server noch physische Kollision.";
            } else if (!editable()) {
                caption = "Nur der Server bestimmt die Kollision · diese Ansicht ist schreibgeschützt.";
            } else if (tab == Tab.MAIN) {
                caption = "Shared BVH sofort · ein Klick setzt Bäume und andere OBJ zurück.";
            } else if (tab == Tab.ADVANCED) {
                caption = "Auswahl-Rays verändern keine physische Bewegungskollision.";
            } else {
                caption = "Erben = Hauptmodus · Ausnahmen werden sofort serverweit angewendet.";
            }
            graphics.drawCenteredString(font, Component.literal(caption), cx, height - 40, 0x909090);
        }

        // Drawn at y 82, just inside the top of the list area that starts at 77.
        if (tab == Tab.EXCEPTIONS && exceptionCatalogEmpty) {
            graphics.drawCenteredString(font,
                    Component.literal("Keine kompatiblen OBJ-Modelle gefunden."),
                    cx, 82, 0xA0A0A0);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all menus.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Constant order matches the tab buttons from left to right.
     */
    private enum Tab { MAIN, ADVANCED, VISUAL, EXCEPTIONS }

    /**
     * Maps one to one onto CollisionSettings.TreeMode and exists to give the tree cycle button its
     * own labels.
     */
    private enum TreeChoice {
        OBJ_TRIANGLES,
        PROXY_CUSTOM,
        OFF
    }
}
