/*
 * Static factories that each build a settings or editor screen around the parent screen it returns
 * to, plus a fixed API version number and a fixed build tag string that do not change at runtime.
 */
package com.draritix.objanim.client;

import net.minecraft.client.gui.screens.Screen;

public final class ObjanimClientScreens {
    public static final int API_VERSION = 3;
    private ObjanimClientScreens() {}
    public static Screen createTerrainGraphics(Screen parent) { return new com.draritix.objanim.client.gui.LodSettingsScreen(parent); }
    public static Screen createCollisionSettings(Screen parent) { return new com.draritix.objanim.client.gui.CollisionSettingsScreen(parent); }
    public static Screen createBlobSettings(Screen parent) { return new com.draritix.objanim.client.gui.SurfaceBlobSettingsScreen(parent); }
    public static Screen createEditor(Screen parent) { return new com.draritix.objanim.client.gui.OBJEntityEditorScreen(parent); }
    public static String buildTag() { return "2026-08-13_SURFACE_INCIDENT_CAPTURE_R1"; }
}
