/*
 * Opens the texture editor screen from other code and keeps the most recent edited texture and
 * target mesh in static fields shared by all callers. Every openWorkbench overload passes nulls
 * for what it lacks and ends in the three-argument form. That form builds the editor with a
 * completion lambda that records the texture and forwards it to an optional callback, then
 * switches the current screen. The remaining methods read, set or reset that shared state, and
 * getStatus adds a check of which screen is showing.
 */
package com.draritix.objanim.workbench;

import com.draritix.objanim.workbench.client.TextureEditorWorkbench;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Mesh;

import java.util.function.Consumer;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Integration hook for opening Texture Workbench from other modules
 */
public class TextureWorkbenchIntegration {
    private static final Logger LOGGER = Logger.getLogger(TextureWorkbenchIntegration.class.getName());
    
    // Static instance holder
    private static DynamicTexture2D lastEditedTexture = null;
    /**
     * Set when the editor opens, whereas lastEditedTexture changes only when an editor reports a
     * result or through setLastEditedTexture, so the two can refer to different sessions.
     */
    private static Mesh lastTargetMesh = null;
    
    /**
     * Open texture workbench from any screen
     */
    public static void openWorkbench(Screen parent) {
        openWorkbench(parent, null, null);
    }
    
    /**
     * Open texture workbench with callback for edited texture
     */
    public static void openWorkbench(Screen parent, Consumer<DynamicTexture2D> callback) {
        openWorkbench(parent, callback, null);
    }
    
    /**
     * Open texture workbench targeting a specific mesh
     */
    public static void openWorkbench(Screen parent, Mesh targetMesh) {
        openWorkbench(parent, null, targetMesh);
    }
    
    /**
     * Open texture workbench with callback and target mesh
     */
    public static void openWorkbench(Screen parent, Consumer<DynamicTexture2D> callback, Mesh targetMesh) {
        try {
            Minecraft mc = Minecraft.getInstance();
            
            if (mc == null) {
                LOGGER.warning("Minecraft instance not available");
                return;
            }
            
            // The lambda runs later, when the editor hands back its texture; storing it first
            // means a callback that calls getLastEditedTexture already sees the new texture.
            TextureEditorWorkbench editor = new TextureEditorWorkbench(parent, texture -> {
                lastEditedTexture = texture;
                if (callback != null) {
                    callback.accept(texture);
                }
                LOGGER.info("Texture editing complete");
            }, targetMesh);
            
            // Assigned only after the editor was constructed, so if construction throws, the
            // previously recorded mesh is kept.
            lastTargetMesh = targetMesh;
            mc.setScreen(editor);
            
            LOGGER.info("Texture Workbench opened");
            
        } catch (Exception e) {
            // Any failure while building or showing the editor is logged and swallowed, so callers
            // get no exception and no return value telling them the screen did not open.
            LOGGER.severe("Failed to open workbench: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Get the last edited texture
     */
    public static DynamicTexture2D getLastEditedTexture() {
        return lastEditedTexture;
    }
    
    /**
     * Get the last target mesh
     */
    public static Mesh getLastTargetMesh() {
        return lastTargetMesh;
    }
    
    /**
     * Set the last edited texture
     */
    public static void setLastEditedTexture(DynamicTexture2D texture) {
        lastEditedTexture = texture;
    }
    
    /**
     * Clear stored references
     */
    public static void clear() {
        lastEditedTexture = null;
        lastTargetMesh = null;
    }
    
    /**
     * Check if workbench is currently open
     */
    public static boolean isWorkbenchOpen() {
        Minecraft mc = Minecraft.getInstance();
        Screen current = mc.screen;
        // With no screen open, current is null and instanceof yields false.
        return current instanceof TextureEditorWorkbench;
    }
    
    /**
     * Get workbench status
     */
    public static String getStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Texture Workbench Status ===\n");
        sb.append("Open: ").append(isWorkbenchOpen()).append("\n");
        // A 64 by 32 texture is reported as "64x32".
        sb.append("Last Texture: ").append(lastEditedTexture != null ? 
            lastEditedTexture.getWidth() + "x" + lastEditedTexture.getHeight() : "None").append("\n");
        // A recorded mesh with 8 vertices is reported as "Mesh (8 vertices)".
        sb.append("Target Mesh: ").append(lastTargetMesh != null ? 
            "Mesh (" + lastTargetMesh.vertices.size() + " vertices)" : "None").append("\n");
        return sb.toString();
    }
}
