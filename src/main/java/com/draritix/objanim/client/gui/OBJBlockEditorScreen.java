/*
 * Turns the shared entity editor into a block editor by switching the editor mode to BLOCK before
 * base initialisation. After that, it fills the model list with freshly indexed block model paths
 * and relabels the search button.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.ModelIndex;
import com.draritix.objanim.common.EditorModeManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OBJBlockEditorScreen extends OBJEntityEditorScreen {
    public OBJBlockEditorScreen() { this(null); }
    public OBJBlockEditorScreen(Screen navigationParent) { super(Component.literal("OBJ Block Editor"), navigationParent); }

    @Override
    protected void init() {
        try { EditorModeManager.set(EditorModeManager.Mode.BLOCK); } catch (Throwable ignored) {}
        super.init();
    }

    @Override protected void afterBaseInitSetup() {
        try {
            try { ModelIndex.clearCaches(); } catch (Throwable ignored) {}
            // Caches are cleared first so the list reflects the current models. If indexing
            // throws, foundObjs keeps its previous contents and the list is not rebuilt.
            this.foundObjs = ModelIndex.getAllObjBlockModelPathsWithItems();
            rebuildModelList();
        } catch (Throwable ignored) {}
    }

    @Override protected String getSearchButtonLabel() { return "Search Blocks"; }
}
