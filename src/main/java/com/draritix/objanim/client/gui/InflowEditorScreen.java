/*
 * Builds a Minecraft screen for defining an inflow on an OBJ model: the user drag-selects source
 * vertices and clicks one target vertex in a rotatable preview, sets radius and speed, and saves
 * the result through InflowConfigManager under the model path. The constructor loads the configs
 * already saved for the model, and init lays out the widgets and flattens the model's vertices
 * into ScreenVertex entries. Each frame, renderModelPreview projects those entries and writes
 * their screen coordinates back into them. The mouse handlers hit-test against those stored
 * coordinates, so selection always matches the view last drawn. Saving or deleting reloads the
 * saved list and calls rebuildWidgets, which clears every widget and runs init again.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.inflow.InflowConfig;
import com.draritix.objanim.common.inflow.InflowConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InflowEditorScreen extends Screen {
    
    private final Screen parent;
    private final OBJModel model;
    /**
     * Never null: a null path passed to the constructor is stored as an empty string.
     */
    private final String modelPath;
    
    private String currentMode;
    private InflowConfig currentConfig;
    private List<InflowConfig> savedConfigs = new ArrayList<>();
    
    private enum SelectionMode {
        NONE,
        SELECT_SOURCE,
        SELECT_TARGET
    }
    
    private SelectionMode selectionMode = SelectionMode.NONE;
    private Set<Integer> selectedSourceVertices = new HashSet<>();
    /**
     * Model-space x, y, z of the chosen target vertex, or null while no target is picked;
     * highlighting and confirmation both test for null.
     */
    private float[] targetPoint = null;
    
    private boolean dragging = false;
    /**
     * Drag rectangle corners in screen pixels; the start may be after the end on either axis, so
     * readers take min and max before using them.
     */
    private int dragStartX, dragStartY;
    private int dragEndX, dragEndY;
    
    /**
     * Preview rectangle, recomputed on every init so it follows window resizes.
     */
    private int previewX, previewY, previewW, previewH;
    /**
     * View angles are in degrees, and zoom multiplies the base projection scale of 80; mouse
     * handlers change all three.
     */
    private float viewYaw = 30f;
    private float viewPitch = -20f;
    private float viewZoom = 1.5f;
    private boolean orbiting = false;
    private int orbitLastX, orbitLastY;
    
    /**
     * One entry per usable model vertex, rebuilt by extractModelVertices; renderModelPreview
     * refreshes screenX, screenY and visible every frame.
     */
    private List<ScreenVertex> screenVertices = new ArrayList<>();
    private static final Logger LOGGER = Logger.getLogger("InflowEditorScreen");
    
    private Button selectSourceBtn, confirmSourceBtn;
    private Button selectTargetBtn, confirmTargetBtn;
    private Button saveBtn, clearBtn, backBtn;
    private Button modeBtn;
    private EditBox radiusBox, speedBox;
    
    /**
     * Position in savedConfigs of the entry last loaded by selectSavedInflow, or -1 if none has
     * been loaded.
     */
    private int selectedInflowIndex = -1;
    
    /**
     * Pairs a vertex's running index, counted across all model parts, with its model position and
     * its last projected screen position.
     */
    private static class ScreenVertex {
        int index;
        float modelX, modelY, modelZ;
        int screenX, screenY;
        boolean visible;
        
        ScreenVertex(int index, float x, float y, float z) {
            this.index = index;
            this.modelX = x;
            this.modelY = y;
            this.modelZ = z;
        }
    }
    
    public InflowEditorScreen(Screen parent, OBJModel model, String modelPath) {
        super(Component.literal("INFLOW Bestimmer"));
        this.parent = parent;
        this.model = model;
        this.modelPath = modelPath != null ? modelPath : "";
        
        this.currentMode = EditorModeManager.get().name();
        
        this.savedConfigs = new ArrayList<>(InflowConfigManager.getConfigsForModel(modelPath));
        this.currentConfig = new InflowConfig(modelPath, currentMode);
    }
    
    @Override
    protected void init() {
        int margin = 10;
        int btnW = 100, btnH = 20;
        
        previewX = margin;
        previewY = margin + 30;
        // Example: in a 400x300 window the preview is 260 wide and 300 - 40 - 10 - 40 = 210 tall,
        // leaving the bottom strip for the status text.
        previewW = (int)(width * 0.65f);
        previewH = height - previewY - margin - 40;
        
        // The controls column fills the rest of the width; for a 400-wide window, rightX = 10 +
        // 260 + 10 = 280 and rightW = 110.
        int rightX = previewX + previewW + margin;
        int rightW = width - rightX - margin;
        int y = margin;
        
        modeBtn = addRenderableWidget(new VrrwButton(margin, y, 120, btnH, Component.literal("Mode: " + currentMode),
            btn -> cycleMode(), 0xFF6FE7FF));
        
        backBtn = addRenderableWidget(new VrrwButton(width - btnW - margin, y, btnW, btnH, Component.literal("< Back"),
            btn -> onClose(), 0xFF6FE7FF));
        
        y = previewY;
        y += 10;
        
        selectSourceBtn = addRenderableWidget(new VrrwButton(rightX, y, rightW, btnH, Component.literal("1. Select Source"),
            btn -> startSourceSelection(), 0xFF6FE7FF));
        y += btnH + 5;
        confirmSourceBtn = addRenderableWidget(new VrrwButton(rightX, y, rightW, btnH, Component.literal("Confirm Source (" + selectedSourceVertices.size() + ")"),
            btn -> confirmSourceSelection(), 0xFF6FE7FF));
        // Stays disabled until mouseReleased has collected at least one vertex from a drag.
        confirmSourceBtn.active = false;
        
        y += btnH + 15;
        
        selectTargetBtn = addRenderableWidget(new VrrwButton(rightX, y, rightW, btnH, Component.literal("2. Select Target"),
            btn -> startTargetSelection(), 0xFF6FE7FF));
        y += btnH + 5;
        confirmTargetBtn = addRenderableWidget(new VrrwButton(rightX, y, rightW, btnH, Component.literal("Confirm Target"),
            btn -> confirmTargetSelection(), 0xFF6FE7FF));
        confirmTargetBtn.active = false;
        
        y += btnH + 20;
        
        // An inactive button serves as a text label beside the edit box.
        Button radiusLabel = addRenderableWidget(new VrrwButton(rightX, y, 60, btnH, Component.literal("Radius:"),
            btn -> {}, 0xFF6FE7FF));
        radiusLabel.active = false;
        radiusBox = new EditBox(font, rightX + 65, y, rightW - 70, btnH, Component.literal(""));
        // Locale.ROOT keeps the decimal separator a dot, which Float.parseFloat needs to read the
        // value back.
        radiusBox.setValue(String.format(Locale.ROOT, "%.2f", currentConfig.radius));
        // Runs on every edit; text that does not parse, such as an empty box or a lone minus sign,
        // leaves the previous radius in place.
        radiusBox.setResponder(s -> {
            try { currentConfig.radius = Float.parseFloat(s); } catch (Exception ignored) {}
        });
        addRenderableWidget(radiusBox);
        
        y += btnH + 5;
        
        Button speedLabel = addRenderableWidget(new VrrwButton(rightX, y, 60, btnH, Component.literal("Speed:"),
            btn -> {}, 0xFF6FE7FF));
        speedLabel.active = false;
        speedBox = new EditBox(font, rightX + 65, y, rightW - 70, btnH, Component.literal(""));
        speedBox.setValue(String.format(Locale.ROOT, "%.1f", currentConfig.flowSpeed));
        speedBox.setResponder(s -> {
            try { currentConfig.flowSpeed = Float.parseFloat(s); } catch (Exception ignored) {}
        });
        addRenderableWidget(speedBox);
        
        y += btnH + 20;
        
        saveBtn = addRenderableWidget(new VrrwButton(rightX, y, rightW, btnH, Component.literal("SAVE Inflow"),
            btn -> saveCurrentInflow(), 0xFF6FE7FF));
        y += btnH + 5;
        clearBtn = addRenderableWidget(new VrrwButton(rightX, y, rightW, btnH, Component.literal("Clear Selection"),
            btn -> clearSelection(), 0xFF6FE7FF));
        
        y += btnH + 15;
        
        y += 20;
        int listY = y;
        
        // Only the first five saved configs get buttons; idx is copied into a final local so each
        // lambda keeps its own index.
        for (int i = 0; i < savedConfigs.size() && i < 5; i++) {
            final int idx = i;
            InflowConfig cfg = savedConfigs.get(i);
            String label = "Inflow " + (i+1) + " (" + cfg.sourceVertexIndices.size() + " pts)";
            addRenderableWidget(new VrrwButton(rightX, listY, rightW - 25, btnH, Component.literal(label),
                btn -> selectSavedInflow(idx), 0xFF6FE7FF));
            addRenderableWidget(new VrrwButton(rightX + rightW - 22, listY, 20, btnH, Component.literal("X"),
                btn -> deleteSavedInflow(idx), 0xFF6FE7FF));
            listY += btnH + 2;
        }
        
        // Runs on every init, rebuilds included, so vertex indices are recounted from the model
        // each time.
        extractModelVertices();
    }
    
    /**
     * Cycles ENTITY, STEVE, ITEM, BLOCK and back; any other value, including one from
     * EditorModeManager outside this set, restarts at ENTITY.
     */
    private void cycleMode() {
        currentMode = switch (currentMode) {
            case "ENTITY" -> "STEVE";
            case "STEVE" -> "ITEM";
            case "ITEM" -> "BLOCK";
            default -> "ENTITY";
        };
        currentConfig.mode = currentMode;
        modeBtn.setMessage(Component.literal("Mode: " + currentMode));
    }
    
    private void startSourceSelection() {
        selectionMode = SelectionMode.SELECT_SOURCE;
        selectSourceBtn.setMessage(Component.literal("Selecting... (drag box)"));
        selectSourceBtn.active = false;
        selectTargetBtn.active = false;
    }
    
    /**
     * Copies each selected index and the model position found for it in screenVertices into the
     * config. The lookup is a linear scan per index, and indices with no match are skipped. The
     * selection set is kept, so later drags add to it.
     */
    private void confirmSourceSelection() {
        if (selectedSourceVertices.isEmpty()) return;
        
        currentConfig.clearSourceVertices();
        for (int idx : selectedSourceVertices) {
            ScreenVertex sv = screenVertices.stream().filter(v -> v.index == idx).findFirst().orElse(null);
            if (sv != null) {
                currentConfig.addSourceVertex(idx, sv.modelX, sv.modelY, sv.modelZ);
            }
        }
        
        selectionMode = SelectionMode.NONE;
        selectSourceBtn.setMessage(Component.literal("1. Select Source"));
        selectSourceBtn.active = true;
        selectTargetBtn.active = true;
        confirmSourceBtn.active = false;
        
        LOGGER.info("[Inflow] Confirmed " + selectedSourceVertices.size() + " source vertices");
    }
    
    private void startTargetSelection() {
        selectionMode = SelectionMode.SELECT_TARGET;
        selectTargetBtn.setMessage(Component.literal("Click target point..."));
        selectTargetBtn.active = false;
        selectSourceBtn.active = false;
    }
    
    /**
     * Writes the picked point into the config and puts the buttons back to idle; nothing happens
     * until a click in target mode has set targetPoint.
     */
    private void confirmTargetSelection() {
        if (targetPoint == null) return;
        
        currentConfig.setTargetPosition(targetPoint[0], targetPoint[1], targetPoint[2]);
        
        selectionMode = SelectionMode.NONE;
        selectTargetBtn.setMessage(Component.literal("2. Select Target"));
        selectTargetBtn.active = true;
        selectSourceBtn.active = true;
        confirmTargetBtn.active = false;
        
        LOGGER.info("[Inflow] Confirmed target at " + Arrays.toString(targetPoint));
    }
    
    /**
     * The validity check belongs to InflowConfig. After storing and writing the file, a fresh
     * config replaces the saved one, so later edits cannot change what was saved. The radius and
     * speed boxes then show that fresh config's values after the rebuild.
     */
    private void saveCurrentInflow() {
        if (!currentConfig.isValid()) {
            LOGGER.warning("[Inflow] Cannot save - config invalid");
            return;
        }
        
        InflowConfigManager.addConfig(modelPath, currentConfig);
        InflowConfigManager.saveForModel(modelPath);
        
        savedConfigs = new ArrayList<>(InflowConfigManager.getConfigsForModel(modelPath));
        currentConfig = new InflowConfig(modelPath, currentMode);
        // Resets the old buttons first; rebuildWidgets then replaces them with new instances built
        // in their default state.
        clearSelection();
        
        rebuildWidgets();
        LOGGER.info("[Inflow] Saved inflow configuration");
    }
    
    /**
     * Resets only the on-screen selection and buttons; source vertices and target already written
     * into currentConfig stay there.
     */
    private void clearSelection() {
        selectedSourceVertices.clear();
        targetPoint = null;
        selectionMode = SelectionMode.NONE;
        
        selectSourceBtn.setMessage(Component.literal("1. Select Source"));
        selectTargetBtn.setMessage(Component.literal("2. Select Target"));
        selectSourceBtn.active = true;
        selectTargetBtn.active = true;
        confirmSourceBtn.active = false;
        confirmTargetBtn.active = false;
        confirmSourceBtn.setMessage(Component.literal("Confirm Source (0)"));
    }
    
    /**
     * Loads a saved inflow into the highlight state only; currentConfig is left unchanged and the
     * confirm buttons stay as they were. The target array is cloned so later picks cannot alter
     * the saved config.
     */
    private void selectSavedInflow(int index) {
        if (index >= 0 && index < savedConfigs.size()) {
            selectedInflowIndex = index;
            InflowConfig cfg = savedConfigs.get(index);
            selectedSourceVertices.clear();
            selectedSourceVertices.addAll(cfg.sourceVertexIndices);
            targetPoint = cfg.targetPosition.clone();
            LOGGER.info("[Inflow] Selected saved inflow " + index);
        }
    }
    
    /**
     * Removes by the config's id, not by position, then rewrites the file and rebuilds so the list
     * buttons and their indices match the new list.
     */
    private void deleteSavedInflow(int index) {
        if (index >= 0 && index < savedConfigs.size()) {
            InflowConfig cfg = savedConfigs.get(index);
            InflowConfigManager.removeConfig(modelPath, cfg.id);
            InflowConfigManager.saveForModel(modelPath);
            savedConfigs = new ArrayList<>(InflowConfigManager.getConfigsForModel(modelPath));
            rebuildWidgets();
            LOGGER.info("[Inflow] Deleted inflow " + index);
        }
    }
    
    /**
     * Rebuilding runs all of init again, so layout, list buttons and vertex extraction are all
     * redone.
     */
    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }
    
    /**
     * Parts with no vertex list and vertices with fewer than three components are skipped. The
     * index grows only for kept vertices, so indices stay contiguous from 0.
     */
    private void extractModelVertices() {
        screenVertices.clear();
        if (model == null) return;
        
        int globalIndex = 0;
        for (String part : model.getParts()) {
            List<float[]> partVerts = model.getVerticesForPart(part);
            if (partVerts == null) continue;
            
            for (float[] v : partVerts) {
                if (v != null && v.length >= 3) {
                    screenVertices.add(new ScreenVertex(globalIndex++, v[0], v[1], v[2]));
                }
            }
        }
        LOGGER.info("[Inflow] Extracted " + screenVertices.size() + " vertices from model");
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn by renderEditorWidgets at the end instead of by super.render, so they
        // appear above the preview and the drag box.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        
        graphics.drawCenteredString(font, "INFLOW Bestimmer", width / 2, 8, 0xFFFFFF);
        
        graphics.fill(previewX - 2, previewY - 2, previewX + previewW + 2, previewY + previewH + 2, 0xFF333333);
        graphics.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF1A1A2E);
        
        renderModelPreview(graphics, mouseX, mouseY);
        
        if (dragging && selectionMode == SelectionMode.SELECT_SOURCE) {
            int x1 = Math.min(dragStartX, dragEndX);
            int y1 = Math.min(dragStartY, dragEndY);
            int x2 = Math.max(dragStartX, dragEndX);
            int y2 = Math.max(dragStartY, dragEndY);
            graphics.fill(x1, y1, x2, y2, 0x4400FF00);
            graphics.fill(x1, y1, x2, y1 + 1, 0xFF00FF00);
            graphics.fill(x1, y2 - 1, x2, y2, 0xFF00FF00);
            graphics.fill(x1, y1, x1 + 1, y2, 0xFF00FF00);
            graphics.fill(x2 - 1, y1, x2, y2, 0xFF00FF00);
        }
        
        String status = switch (selectionMode) {
            case SELECT_SOURCE -> "Drag a box to select source vertices (inflow start points)";
            case SELECT_TARGET -> "Click on a vertex to set the target/splash point";
            default -> "Select source vertices, then target point";
        };
        graphics.drawString(font, status, previewX, previewY + previewH + 5, 0xAAAAAA);
        
        int rightX = previewX + previewW + 15;
        // The heading sits at a fixed offset from the preview top rather than at the list position
        // init computed, so the two only line up for some window heights.
        int instrY = previewY + 200;
        graphics.drawString(font, "Saved Inflows:", rightX, instrY - 25, 0xFFFF00);
        
        renderEditorWidgets(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Depth testing is turned off first so widgets are not hidden behind earlier fills in the
     * depth buffer.
     */
    private void renderEditorWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        RenderSystem.disableDepthTest();
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    private void renderModelPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        if (model == null || screenVertices.isEmpty()) {
            graphics.drawCenteredString(font, "No model loaded", 
                previewX + previewW / 2, previewY + previewH / 2, 0xFF5555);
            return;
        }
        
        int centerX = previewX + previewW / 2;
        int centerY = previewY + previewH / 2;
        // At the default zoom of 1.5 one model unit covers 120 pixels.
        float scale = 80f * viewZoom;
        
        for (ScreenVertex sv : screenVertices) {
            float x = sv.modelX;
            float y = sv.modelY;
            float z = sv.modelZ;
            
            // Rotates about the vertical axis by yaw, then about the horizontal axis by pitch, and
            // projects orthographically. Example at yaw 30, pitch -20: vertex (1,0,0) becomes x
            // 0.866, z 0.5, then y = -0.5 * sin(-20°) ≈ 0.171, giving center offsets +103 and -20
            // pixels at scale 120.
            float cosY = (float)Math.cos(Math.toRadians(viewYaw));
            float sinY = (float)Math.sin(Math.toRadians(viewYaw));
            float rx = x * cosY - z * sinY;
            float rz = x * sinY + z * cosY;
            x = rx; z = rz;
            
            float cosP = (float)Math.cos(Math.toRadians(viewPitch));
            float sinP = (float)Math.sin(Math.toRadians(viewPitch));
            float ry = y * cosP - z * sinP;
            rz = y * sinP + z * cosP;
            y = ry; z = rz;
            
            sv.screenX = centerX + (int)(x * scale);
            // Screen y grows downward, so model y is subtracted.
            sv.screenY = centerY - (int)(y * scale);
            // Depth is used only for this cutoff; points are not sorted or shrunk with distance.
            sv.visible = z > -5.0f;
        }
        
        for (ScreenVertex sv : screenVertices) {
            // Points outside the preview rectangle are not drawn, though their projected positions
            // stay stored for hit testing.
            if (!sv.visible || sv.screenX < previewX || sv.screenX > previewX + previewW 
                || sv.screenY < previewY || sv.screenY > previewY + previewH) continue;
            
            int size = 3;
            int color = 0xFFAAAAAA;
            
            // Source highlighting wins over target highlighting. The target test compares
            // positions within 0.01 on each axis, so every vertex sharing the target's position
            // turns red.
            if (selectedSourceVertices.contains(sv.index)) {
                color = 0xFF00FF00;
                size = 5;
            } else if (targetPoint != null && 
                       Math.abs(sv.modelX - targetPoint[0]) < 0.01f &&
                       Math.abs(sv.modelY - targetPoint[1]) < 0.01f &&
                       Math.abs(sv.modelZ - targetPoint[2]) < 0.01f) {
                color = 0xFFFF0000;
                size = 6;
            }
            
            // Integer halving makes size 3 a 3-pixel square, size 5 a 5-pixel square and size 6 a
            // 7-pixel square.
            graphics.fill(sv.screenX - size/2, sv.screenY - size/2, 
                         sv.screenX + size/2 + 1, sv.screenY + size/2 + 1, color);
        }
        
        // Projects the target with the same rotation and draws a 17-pixel cross; depth is not
        // needed here, so the second z is not computed.
        if (targetPoint != null) {
            float x = targetPoint[0];
            float y = targetPoint[1];
            float z = targetPoint[2];
            
            float cosY = (float)Math.cos(Math.toRadians(viewYaw));
            float sinY = (float)Math.sin(Math.toRadians(viewYaw));
            float rx = x * cosY - z * sinY;
            float rz = x * sinY + z * cosY;
            x = rx; z = rz;
            
            float cosP = (float)Math.cos(Math.toRadians(viewPitch));
            float sinP = (float)Math.sin(Math.toRadians(viewPitch));
            float ry = y * cosP - z * sinP;
            y = ry;
            
            int tx = centerX + (int)(x * scale);
            int ty = centerY - (int)(y * scale);
            
            graphics.fill(tx - 8, ty - 1, tx + 9, ty + 2, 0xFFFF0000);
            graphics.fill(tx - 1, ty - 8, tx + 2, ty + 9, 0xFFFF0000);
        }
        
        graphics.drawString(font, "Vertices: " + screenVertices.size(), 
            previewX + 5, previewY + 5, 0xAAAAAA);
        graphics.drawString(font, "Selected: " + selectedSourceVertices.size(), 
            previewX + 5, previewY + 15, 0x00FF00);
        graphics.drawString(font, "Zoom: " + String.format("%.1f", viewZoom) + "x", 
            previewX + 5, previewY + 25, 0xAAAAAA);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        
        // The bounds are inclusive, matching the checks used when drawing points.
        boolean inPreview = mx >= previewX && mx <= previewX + previewW &&
                           my >= previewY && my <= previewY + previewH;
        
        if (inPreview) {
            // A left click in source mode starts a box, and in target mode it picks the nearest
            // visible point. A right click starts orbiting. Any other click, including a left
            // click while idle, falls through to super so widgets still receive it.
            if (button == 0) {
                if (selectionMode == SelectionMode.SELECT_SOURCE) {
                    dragging = true;
                    dragStartX = mx;
                    dragStartY = my;
                    dragEndX = mx;
                    dragEndY = my;
                    return true;
                } else if (selectionMode == SelectionMode.SELECT_TARGET) {
                    // Only points within 20 pixels count; a click farther from every point
                    // consumes the click without changing the target.
                    ScreenVertex closest = findClosestVertex(mx, my, 20);
                    if (closest != null) {
                        targetPoint = new float[]{closest.modelX, closest.modelY, closest.modelZ};
                        confirmTargetBtn.active = true;
                        LOGGER.info("[Inflow] Selected target vertex " + closest.index);
                    }
                    return true;
                }
            } else if (button == 1) {
                orbiting = true;
                orbitLastX = mx;
                orbitLastY = my;
                return true;
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            
            int x1 = Math.min(dragStartX, dragEndX);
            int y1 = Math.min(dragStartY, dragEndY);
            int x2 = Math.max(dragStartX, dragEndX);
            int y2 = Math.max(dragStartY, dragEndY);
            
            // Adds to the existing set rather than replacing it, so several drags build one
            // combined selection.
            for (ScreenVertex sv : screenVertices) {
                if (sv.visible && sv.screenX >= x1 && sv.screenX <= x2 && 
                    sv.screenY >= y1 && sv.screenY <= y2) {
                    selectedSourceVertices.add(sv.index);
                }
            }
            
            confirmSourceBtn.setMessage(Component.literal("Confirm Source (" + selectedSourceVertices.size() + ")"));
            confirmSourceBtn.active = !selectedSourceVertices.isEmpty();
            return true;
        }
        
        // Orbit release still passes to super, unlike the box release above, which consumes the
        // event.
        if (button == 1) {
            orbiting = false;
        }
        
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        
        if (dragging && button == 0) {
            dragEndX = mx;
            dragEndY = my;
            return true;
        }
        
        if (orbiting && button == 1) {
            // Each pixel of mouse movement turns the view by half a degree. Pitch is clamped to
            // ±89 so the view cannot flip over the top.
            viewYaw += (mx - orbitLastX) * 0.5f;
            viewPitch += (my - orbitLastY) * 0.5f;
            viewPitch = Math.max(-89, Math.min(89, viewPitch));
            orbitLastX = mx;
            orbitLastY = my;
            return true;
        }
        
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Applies anywhere on the screen, not only over the preview. Example: three notches up
        // from 1.5 give 1.8, and the result is clamped to 0.2..10.
        viewZoom += (float)scrollY * 0.1f;
        viewZoom = Math.max(0.2f, Math.min(10f, viewZoom));
        return true;
    }
    
    private ScreenVertex findClosestVertex(int mx, int my, int maxDist) {
        ScreenVertex closest = null;
        // Compares squared distances to avoid square roots; a maxDist of 20 becomes 400. The test
        // is strict, so a point exactly 20 pixels away is not picked, and on a tie the first point
        // in list order wins.
        int closestDist = maxDist * maxDist;
        
        for (ScreenVertex sv : screenVertices) {
            if (!sv.visible) continue;
            int dx = sv.screenX - mx;
            int dy = sv.screenY - my;
            int dist = dx * dx + dy * dy;
            if (dist < closestDist) {
                closestDist = dist;
                closest = sv;
            }
        }
        
        return closest;
    }
    
    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    public boolean isPauseScreen() { return false; }
    
    @Override
    public void onClose() {
        // Returns to the screen that opened this editor instead of closing all screens.
        this.minecraft.setScreen(parent);
    }
}
