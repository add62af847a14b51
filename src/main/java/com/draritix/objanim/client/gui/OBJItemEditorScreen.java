/*
 * Turns the shared entity editor into an item editor by switching the editor mode to ITEM before
 * base initialisation. After that, it fills the model list with freshly indexed item model paths
 * and relabels the search button.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.ModelIndex;
import com.draritix.objanim.common.EditorModeManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OBJItemEditorScreen extends OBJEntityEditorScreen {
    public OBJItemEditorScreen() { this(null); }
    public OBJItemEditorScreen(Screen navigationParent) { super(Component.literal("OBJ Item Editor"), navigationParent); }

    @Override
    protected void init() {
        try { EditorModeManager.set(EditorModeManager.Mode.ITEM); } catch (Throwable ignored) {}
        super.init();
    }

    @Override protected void afterBaseInitSetup() {
        try {
            try { ModelIndex.clearCaches(); } catch (Throwable ignored) {}
            // Caches are cleared first so the list reflects the current models. If indexing
            // throws, foundObjs keeps its previous contents and the list is not rebuilt.
            this.foundObjs = ModelIndex.getAllObjItemModelPaths();
            rebuildModelList();
        } catch (Throwable ignored) {}
    }

    @Override protected String getSearchButtonLabel() { return "Search Items"; }
}
