/*
 * Edits nine transform values (rotation, offset and scale on X, Y and Z) for a whole model or for
 * one selected part, and writes each change straight into the shared OBJEntityManager.GUI_BUFFER
 * as it is typed or dragged. The constructor snapshots that buffer, Cancel restores the snapshot,
 * and Save and close only return to the parent because the edits are already live. Picking an
 * entry in the left list sets selectedPart and reloads the boxes, so later edits go to that
 * target. Each frame draws an orbitable, zoomable preview with an optional block platform, where
 * only the whole-model values are applied, then slider tracks whose knobs are read back from the
 * box text.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJModel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * GlobalSetScreen: per-entry global parameters (rotation, offset, scale).
 * Parts on the left, preview in center, 9 override boxes on the right.
 */
public class GlobalSetScreen extends Screen {

    /**
     * Used only to log render failures of the preview model at fine level.
     */
    private static final Logger LOGGER = Logger.getLogger(GlobalSetScreen.class.getName());

    /**
     * Screen that Save, Cancel and close all switch back to.
     */
    private final Screen parent;
    private OBJModel model;
    private final String modelPath;
    private PartList partList;

    /**
     * Empty means the whole model; this is the value of the "<All>" entry. Any other value is a
     * part name, and its per-part array is edited instead of the global values.
     */
    private String selectedPart = "";

    // Preview panel
    private int px, py, pw, ph;
    /**
     * Multiplies the preview's base scale of 30 GUI pixels per model unit; each scroll notch
     * changes it by 0.1, clamped to minZoom..maxZoom.
     */
    private float previewZoom = 1.0f;
    private final float minZoom = 0.1f;
    private final float maxZoom = 5.0f;
    private boolean zoomDragging = false;
    /**
     * Orbit angles in degrees; middle-drag adds 0.5 degree per pixel moved, and pitch is clamped
     * to -90..90.
     */
    private float viewYaw = 30f;
    private float viewPitch = 20f;
    /**
     * True from a middle-button press inside the preview until that button is released.
     */
    private boolean orbiting = false;
    private int orbitLastX = 0, orbitLastY = 0;

    // Grid of nine value boxes (RX,RY,RZ,OX,OY,OZ,SX,SY,SZ)
    private EditBox[] valueBoxes = new EditBox[9];
    /**
     * Per control: x, y, width and height of the slider track, filled in init and used for
     * drawing, hit tests and scaling drag distance.
     */
    private int[][] sliderRects = new int[9][4];
    /**
     * Index of the slider being dragged, or -1 for none.
     */
    private int activeSlider = -1;
    /**
     * Drags are relative: the new value is the start value plus the pixel distance from this x,
     * scaled by range over track width.
     */
    private int sliderDragStartX = 0;
    private float sliderDragStartVal = 0f;
    private int hoverControlIndex = -1;

    // right panel control geometry
    private int controlsRightX = 0;
    private int controlsColW = 0;
    private int valueGridStartY = 0;
    /**
     * These defaults are replaced in init before the first frame uses them.
     */
    private int valueFieldH = 16;
    private int valueLabelW = 28;
    private int valueFieldW = 100;
    private int valueSpacing = 4;
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    // Blockground toggle (renders ground blocks under preview)
    private boolean showBlockground = true;
    private Button blockgroundButton;

    // Buffer values as they were when the screen opened, restored by Cancel
    private final float[] savedGlobal;
    /**
     * Part name to a cloned nine-float array, so later edits to the buffer's arrays cannot change
     * the snapshot.
     */
    private final Map<String, float[]> savedParts = new HashMap<>();

    public GlobalSetScreen(Screen parent, OBJModel model, String modelPath) {
        super(Component.literal("Global Set"));
        this.parent = parent;
        this.model = model;
        this.modelPath = modelPath;
        OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
        this.savedGlobal = new float[] {
            buf.getGlobalRotationX(), buf.getGlobalRotationY(), buf.getGlobalRotationZ(),
            buf.getGlobalOffsetX(), buf.getGlobalOffsetY(), buf.getGlobalOffsetZ(),
            buf.getGlobalScaleX(), buf.getGlobalScaleY(), buf.getGlobalScaleZ()};
        // Each array is cloned when stored so the snapshot keeps the values from opening time.
        buf.getAllPartGlobalTransforms().forEach((p, pt) -> savedParts.put(p, pt.clone()));
    }

    /**
     * Rewrites the global values from the snapshot, then empties the part map and refills it with
     * fresh clones. Parts first given a transform during this session are therefore dropped, and
     * the snapshot stays intact if this runs again.
     */
    private void restoreSnapshot() {
        OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
        float[] g = savedGlobal;
        buf.setGlobalRotation(g[0], g[1], g[2]); buf.setGlobalOffset(g[3], g[4], g[5]); buf.setGlobalScale(g[6], g[7], g[8]);
        buf.clearPartGlobalTransforms();
        savedParts.forEach((p, pt) -> buf.getAllPartGlobalTransforms().put(p, pt.clone()));
    }

    /**
     * Runs on open and on every resize. It lays out the part list, the preview, a column of nine
     * boxes with slider tracks, and the bottom buttons, then loads values and tooltips.
     */
    @SuppressWarnings("null")
    @Override
    protected void init() {
        int margin = 8;
        // One sixth of the width, clamped to 120..180; for example, width 960 gives 160.
        int leftPanelW = Math.max(120, Math.min(180, this.width / 6));
        int bottomBarH = 30;

        // 55% of the width, capped so 200 pixels remain right of the left panel, and never under
        // 300. With width 960 and a 160 panel: min(760, 528) = 528.
        pw = Math.max(300, Math.min(this.width - leftPanelW - 200, (int) (this.width * 0.55)));
        // Fills the height minus the bottom bar and two margins, never under 200.
        ph = Math.max(200, this.height - bottomBarH - 2 * margin);
        px = leftPanelW + margin;
        py = margin;

        int minSideW = 140;
        // With width 960: 960 - (168 + 528) - 8 = 256, which is enough room, so pw is kept.
        int spaceRight = this.width - (px + pw) - margin;
        if (spaceRight < minSideW) {
            // Shrinks the preview so the right column gets at least 140 pixels, but never below
            // 200 wide.
            pw = Math.max(200, this.width - (px + margin + minSideW));
        }

        int listTop = margin;
        // Leaves 40 pixels at the bottom for the button row.
        int listBottom = this.height - margin - 40;
        partList = new PartList(this.minecraft, leftPanelW, listBottom - listTop, listTop, listBottom, 18);
        // Registered both as renderable and as a widget, so it draws and also receives input.
        addRenderableOnly(partList);
        addWidget(partList);
        rebuildParts();

        int rightX = px + pw + 8;
        int colW = Math.max(100, minSideW - 16);
        this.controlsRightX = rightX;
        this.controlsColW = colW;
        int row = 0;
        int controlsH = 16;
        // row is 0 here, so the grid starts 10 pixels below the preview top.
        int gridStartY = py + row * (controlsH + 4) + 10;
        int fieldH = Math.max(14, controlsH);
        // Half the column width, clamped to 50..60; colW 124 gives 62, which becomes 60.
        int fieldW = Math.max(50, Math.min(60, colW / 2));
        int labelW = Math.max(20, this.font.width("RX") + 6);
        int spacing = 4;
        String[] prefixes = {"RX","RY","RZ","OX","OY","OZ","SX","SY","SZ"};

        // store for rendering
        this.valueGridStartY = gridStartY;
        this.valueFieldH = fieldH;
        this.valueFieldW = fieldW;
        this.valueLabelW = labelW;
        this.valueSpacing = spacing;

        for (int i = 0; i < 9; i++) {
            int y = gridStartY + i * (fieldH + spacing);
            // Boxes are built once and kept across resizes, so typed text survives. Existing ones
            // are moved and added again because each init starts with an empty widget list.
            if (valueBoxes[i] == null) {
                valueBoxes[i] = new EditBox(this.font, rightX + labelW + spacing, y, fieldW, fieldH, Component.literal(prefixes[i]));
                // Eight characters fit any clamped value in two-decimal form, such as "-360.00".
                valueBoxes[i].setMaxLength(8);
                final int idx = i;
                // The responder fires on every text change, including setValue calls from
                // loadCurrentValues and from slider drags, so those also write through
                // onValueBoxChanged.
                valueBoxes[i].setResponder(txt -> onValueBoxChanged(idx));
                this.addRenderableWidget(valueBoxes[i]);
            } else {
                valueBoxes[i].setX(rightX + labelW + spacing);
                valueBoxes[i].setY(y);
                valueBoxes[i].setWidth(fieldW);
                valueBoxes[i].setHeight(fieldH);
                this.addRenderableWidget(valueBoxes[i]);
            }

            // compute slider rect for visual slider track to the right of the box
            int sx = rightX + labelW + spacing + fieldW + spacing;
            int sy = y;
            int sw = Math.max(30, this.width - margin - sx);
            int sh = fieldH;
            sliderRects[i][0] = sx; sliderRects[i][1] = sy; sliderRects[i][2] = sw; sliderRects[i][3] = sh;
        }

        int bottomY = this.height - 28 - margin;
        int bx = margin;
        this.addRenderableWidget(new VrrwButton(bx, bottomY, 120, 24, Component.literal("Save Global Set"), b -> doSave(), 0xFF6FE7FF));
        bx += 130;
        // Restores the snapshot before leaving, so every edit made on this screen is undone.
        this.addRenderableWidget(new VrrwButton(bx, bottomY, 80, 24, Component.literal("Cancel"), b -> { restoreSnapshot(); Minecraft.getInstance().setScreen(parent); }, 0xFF6FE7FF));
        bx += 90;
        // Blockground toggle button
        blockgroundButton = this.addRenderableWidget(new VrrwButton(bx, bottomY, 120, 24, Component.literal(showBlockground ? "Blockground: On" : "Blockground: Off"), b -> {
            showBlockground = !showBlockground;
            try { blockgroundButton.setMessage(Component.literal(showBlockground ? "Blockground: On" : "Blockground: Off")); } catch (Throwable ignored) {}
        }, 0xFF6FE7FF));

        // Must run after the boxes exist. Filling them fires their responders, which write the
        // shown two-decimal values back into the buffer.
        loadCurrentValues();
        // Runs last because it walks children(), which must already hold every button and box.
        registerTooltips();
    }

    /**
     * Buttons are matched by their label text, so a renamed button loses its tooltip unless the
     * case here changes too. The blockground label is matched with contains because it switches
     * between On and Off.
     */
    private void registerTooltips() {
        tooltipHelper.clear();
        for (GuiEventListener child : this.children()) {
            if (child instanceof Button btn) {
                String msg = btn.getMessage().getString();
                String tip = null;
                switch (msg) {
                    case "Save Global Set":
                        tip = "Apply and save global transforms.\nStores rotation, offset & scale for model.";
                        break;
                    case "Cancel":
                        tip = "Discard changes and return.\nNo changes will be saved.";
                        break;
                    default:
                        if (msg.contains("Blockground")) {
                            tip = "Toggle block platform.\nShow/hide ground blocks in preview.";
                        }
                        break;
                }
                if (tip != null) tooltipHelper.register(btn, tip);
            } else if (child instanceof EditBox box) {
                // Identify by matching our value boxes
                for (int i = 0; i < 9 && i < valueBoxes.length; i++) {
                    if (valueBoxes[i] == box) {
                        String[] tips = {
                            "Global Rotation X: Tilt entire model.\nApplies to all parts.",
                            "Global Rotation Y: Turn entire model.\nApplies to all parts.",
                            "Global Rotation Z: Roll entire model.\nApplies to all parts.",
                            "Global Offset X: Shift model left/right.\nApplies to all parts.",
                            "Global Offset Y: Shift model up/down.\nApplies to all parts.",
                            "Global Offset Z: Shift model forward/back.\nApplies to all parts.",
                            "Global Scale X: Width multiplier.\nApplies to entire model.",
                            "Global Scale Y: Height multiplier.\nApplies to entire model.",
                            "Global Scale Z: Depth multiplier.\nApplies to entire model."
                        };
                        tooltipHelper.register(box, tips[i]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The "<All>" entry always comes first. Null or empty part names are skipped, and an exception
     * from getParts leaves the list holding only the entries added before it.
     */
    private void rebuildParts() {
        partList.clearPublic();
        partList.addPublic(new PartList.Entry("<All>", ""));
        if (model != null) {
            try {
                for (String p : model.getParts()) {
                    if (p != null && !p.isEmpty()) partList.addPublic(new PartList.Entry(p, p));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Fills the boxes from the current target. The whole model reads the global getters; a part
     * reads its nine-float array in box order. A missing or shorter array shows identity: zero
     * rotation and offset, scale 1.
     */
    private void loadCurrentValues() {
        OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
        float[] vals = new float[9];
        vals[6] = 1.0f; vals[7] = 1.0f; vals[8] = 1.0f; // default scales
        if (selectedPart == null || selectedPart.isEmpty()) {
            vals[0] = buf.getGlobalRotationX(); vals[1] = buf.getGlobalRotationY(); vals[2] = buf.getGlobalRotationZ();
            vals[3] = buf.getGlobalOffsetX(); vals[4] = buf.getGlobalOffsetY(); vals[5] = buf.getGlobalOffsetZ();
            vals[6] = buf.getGlobalScaleX(); vals[7] = buf.getGlobalScaleY(); vals[8] = buf.getGlobalScaleZ();
        } else {
            float[] pt = buf.getPartGlobalTransform(selectedPart);
            if (pt != null && pt.length >= 9) {
                vals[0] = pt[0]; vals[1] = pt[1]; vals[2] = pt[2];
                vals[3] = pt[3]; vals[4] = pt[4]; vals[5] = pt[5];
                vals[6] = pt[6]; vals[7] = pt[7]; vals[8] = pt[8];
            }
        }
        // Formatting follows the default locale and may produce a comma, which every parser here
        // turns back into a dot.
        for (int i = 0; i < 9; i++) if (valueBoxes[i] != null) valueBoxes[i].setValue(String.format("%.2f", vals[i]));
    }

    /**
     * Reads all nine current values for the target, replaces only the one at idx, and writes all
     * nine back, so the other components keep their values. An idx outside 0..8 rewrites the
     * values unchanged.
     */
    private void applyValue(int idx, float v) {
        OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
        if (selectedPart == null || selectedPart.isEmpty()) {
            float rx = buf.getGlobalRotationX(), ry = buf.getGlobalRotationY(), rz = buf.getGlobalRotationZ();
            float ox = buf.getGlobalOffsetX(), oy = buf.getGlobalOffsetY(), oz = buf.getGlobalOffsetZ();
            float sx = buf.getGlobalScaleX(), sy = buf.getGlobalScaleY(), sz = buf.getGlobalScaleZ();
            if (idx == 0) rx = v; else if (idx == 1) ry = v; else if (idx == 2) rz = v;
            else if (idx == 3) ox = v; else if (idx == 4) oy = v; else if (idx == 5) oz = v;
            else if (idx == 6) sx = v; else if (idx == 7) sy = v; else if (idx == 8) sz = v;
            buf.setGlobalRotation(rx, ry, rz); buf.setGlobalOffset(ox, oy, oz); buf.setGlobalScale(sx, sy, sz);
        } else {
            // fetch current part transform once, update only changed component, then write whole
            float[] pt = buf.getPartGlobalTransform(selectedPart);
            // Identity defaults for a part with no stored array; editing one component creates a
            // full array with these values for the others.
            float rx=0,ry=0,rz=0,ox=0,oy=0,oz=0,sx=1,sy=1,sz=1;
            if (pt != null && pt.length >= 9) {
                rx = pt[0]; ry = pt[1]; rz = pt[2];
                ox = pt[3]; oy = pt[4]; oz = pt[5];
                sx = pt[6]; sy = pt[7]; sz = pt[8];
            }
            if (idx == 0) rx = v; else if (idx == 1) ry = v; else if (idx == 2) rz = v;
            else if (idx == 3) ox = v; else if (idx == 4) oy = v; else if (idx == 5) oz = v;
            else if (idx == 6) sx = v; else if (idx == 7) sy = v; else if (idx == 8) sz = v;
            buf.setPartGlobalTransform(selectedPart, rx, ry, rz, ox, oy, oz, sx, sy, sz);
        }
    }

    /**
     * Parses one box and applies it. Blank text is ignored, so clearing a box keeps the last
     * applied value. Unparseable text is swallowed by the catch.
     */
    private void onValueBoxChanged(int idx) {
        try {
            if (idx < 0 || idx >= 9 || valueBoxes[idx] == null) return;
            String txt = valueBoxes[idx].getValue();
            if (txt == null || txt.trim().isEmpty()) return;
            txt = txt.trim().replace(',', '.');
            float v = Float.parseFloat(txt);
            // clamp ranges per component
            float[] min = {-360,-360,-360,-10,-10,-10,0.01f,0.01f,0.01f};
            float[] max = {360,360,360,10,10,10,20,20,20};
            // The box keeps what was typed, but the buffer gets the clamped value: 500 typed in RX
            // applies 360. Scale cannot go below 0.01, so it never reaches zero.
            v = Math.max(min[idx], Math.min(max[idx], v));
            applyValue(idx, v);
        } catch (Exception ignored) {}
    }

    /**
     * The buffer already holds every change, so saving is only leaving the screen without
     * restoring the snapshot.
     */
    private void doSave() {
        // Values are already applied to the GUI buffer; just return.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Widgets are drawn first; the preview, the labels, the knobs and the tooltips are drawn
        // over them.
        super.render(gg, mouseX, mouseY, partialTicks);

        // preview bg + clip
        gg.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0x88000000);
        // The scissor works in window pixels with its origin at the bottom left, hence the scale
        // and the Y flip. At GUI scale 2, a window height of 1080 and a panel bottom of 500,
        // scissorY = 1080 - 1000 = 80.
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        int scissorX = (int)((px - 2) * guiScale);
        int scissorY = (int)(Minecraft.getInstance().getWindow().getHeight() - (py + ph + 2) * guiScale);
        int scissorW = (int)((pw + 4) * guiScale);
        int scissorH = (int)((ph + 4) * guiScale);
        RenderSystem.enableScissor(scissorX, scissorY, scissorW, scissorH);

        PoseStack pose = gg.pose();
        pose.pushPose();
        float centerX = px + pw / 2.0f;
        float centerY = py + ph / 2.0f;
        pose.translate(centerX, centerY, 500.0f);
        float scale = 30.0f * previewZoom;
        pose.scale(scale, scale, scale);
        // Pitch is multiplied before yaw, so the model turns about its own vertical axis first and
        // is then tilted about the screen's X axis.
        pose.mulPose(Axis.XP.rotationDegrees(viewPitch));
        pose.mulPose(Axis.YP.rotationDegrees(viewYaw));
        // Depth test and culling off for the GUI preview
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // GUI Y grows downward while model Y grows upward; this flip makes the platform and the
        // model upright.
        pose.scale(1.0f, -1.0f, 1.0f);

        // Render blockground platform if enabled
        if (showBlockground) {
            renderBlockPlatform(gg, pose);
        }

        if (model != null) {
            pose.pushPose();
            // The model keeps the preview Y flip so it stands upright on the platform
            OBJEntityData buf = OBJEntityManager.GUI_BUFFER;

            float gox = buf.getGlobalOffsetX(), goy = buf.getGlobalOffsetY(), goz = buf.getGlobalOffsetZ();
            float grx = buf.getGlobalRotationX(), gry = buf.getGlobalRotationY(), grz = buf.getGlobalRotationZ();
            float gsx = buf.getGlobalScaleX(), gsy = buf.getGlobalScaleY(), gsz = buf.getGlobalScaleZ();

            // Calculate bottom of model's bounding box for ground placement
            OBJModel.Bounds b = model.getOverallBounds();
            boolean imported = this.modelPath != null && this.modelPath.startsWith("objanim:import/");
            float modelBottomY = 0;
            // Without valid bounds the bottom stays 0 and no ground lift is applied.
            if (b != null && b.isValid()) {
                // Bottom Y of the model's bounding box (in model space, before transforms). Imported
                // models are loaded with Y negated, so theirs is the negated maxY.
                modelBottomY = imported ? -b.maxY : b.minY;
            }

            // Position model so its bottom sits at y=0, then apply global transform operations
            pose.translate(gox, -modelBottomY * gsy + goy, goz);
            pose.mulPose(Axis.XP.rotationDegrees(grx));
            pose.mulPose(Axis.YP.rotationDegrees(gry));
            pose.mulPose(Axis.ZP.rotationDegrees(grz));
            pose.scale(gsx, gsy, gsz);
            // Imported models (objanim:import/) are mirrored on X and Z, and turned upright again
            if (imported) pose.scale(-1.0f, -1.0f, -1.0f);
            try {
                MultiBufferSource.BufferSource bs = gg.bufferSource();
                // Full block and sky light, so the preview is always fully lit.
                model.render(pose, bs, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY);
                // Flushes the buffered model geometry now, while this pose, the scissor and the
                // disabled depth test still apply.
                bs.endBatch();
            } catch (Exception e) {
                LOGGER.fine("Failed to render model: " + e.getMessage());
            }
            pose.popPose();
        }

        // Restores state in reverse order of setup before the flat controls are drawn.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        pose.popPose();
        RenderSystem.disableScissor();

        // draw right-side labels and sliders for nine controls
        String[] prefixes = {"RX","RY","RZ","OX","OY","OZ","SX","SY","SZ"};
        // Knobs are derived from the box text each frame, not from the buffer. Unparseable text
        // counts as 0, so it is drawn where 0 lies in the range.
        for (int i = 0; i < 9; i++) {
            int y = valueGridStartY + i * (valueFieldH + valueSpacing);
            gg.drawString(this.font, prefixes[i], controlsRightX, y + 4, 0xFFFFFF);
            int[] sr = sliderRects[i];
            int trackY = sr[1] + sr[3] / 2 - 1;
            gg.fill(sr[0], trackY, sr[0] + sr[2], trackY + 3, 0x66FFFFFF);
            float[] mins = {-360,-360,-360,-10,-10,-10,0.01f,0.01f,0.01f};
            float[] maxs = {360,360,360,10,10,10,20,20,20};
            float val = 0f;
            try { String txt = valueBoxes[i].getValue().replace(',', '.'); val = Float.parseFloat(txt); } catch (Exception ignored) {}
            // For example, RX 0 gives (0 + 360) / 720 = 0.5, the track middle. Scale 1 gives 0.99
            // / 19.99, about 0.05.
            float norm = (val - mins[i]) / (maxs[i] - mins[i]);
            norm = Math.max(0f, Math.min(1f, norm));
            // The knob is 6 wide, so it travels across the track width minus 6 to stay inside the
            // track.
            int knobX = sr[0] + (int)(norm * (sr[2] - 6));
            gg.fill(knobX, sr[1], knobX + 6, sr[1] + sr[3], 0xFFAAAAAA);
        }

        String title = "Global Set - " + (selectedPart.isEmpty() ? "All Parts" : selectedPart);
        gg.drawCenteredString(this.font, title, this.width / 2, 4, 0xFFFFFF);

        // Update tooltip regions each frame
        tooltipHelper.clearRegions();
        // Preview panel
        tooltipHelper.registerRegion(px, py, pw, ph, "Preview: Middle-mouse drag to orbit.\nScroll to zoom in/out.");
        // Control sliders
        for (int i = 0; i < 9; i++) {
            int[] sr = sliderRects[i];
            String[] names = {"Global Rotation X","Global Rotation Y","Global Rotation Z","Global Offset X","Global Offset Y","Global Offset Z","Global Scale X","Global Scale Y","Global Scale Z"};
            tooltipHelper.registerRegion(sr[0], sr[1], sr[2], sr[3], names[i] + ": Drag slider to adjust.");
        }
        tooltipHelper.update(mouseX, mouseY);
        tooltipHelper.render(gg, mouseX, mouseY);
    }

    /**
     * Renders a 9x9 block platform (green top, brown sides) for the blockground preview.
     */
    private void renderBlockPlatform(GuiGraphics gg, PoseStack pose) {
        int gridSize = 9; // 9x9 blocks
        int halfGrid = gridSize / 2;
        int greenTop = 0xFF4CAF50;  // Green for top
        int brownSide = 0xFF8B5A2B; // Brown for sides

        // Render each block as colored quads
        Tesselator tesselator = Tesselator.getInstance();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f mat = pose.last().pose();

        for (int x = -halfGrid; x <= halfGrid; x++) {
            for (int z = -halfGrid; z <= halfGrid; z++) {
                float bx = x;
                float bz = z;
                // Block cube below the model (y=-1)
                renderBlockCube(buffer, mat, bx, -1.0f, bz, greenTop, brownSide);
            }
        }

        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Renders a single block cube with green top and brown sides.
     */
    private void renderBlockCube(BufferBuilder buffer, Matrix4f mat,
            float x, float y, float z, int topColor, int sideColor) {
        float size = 1.0f;
        float x0 = x, x1 = x + size;
        float y0 = y, y1 = y + size;
        float z0 = z, z1 = z + size;

        // Extract RGB from colors
        int tr = (topColor >> 16) & 0xFF, tg = (topColor >> 8) & 0xFF, tb = topColor & 0xFF;
        int sr = (sideColor >> 16) & 0xFF, sg = (sideColor >> 8) & 0xFF, sb = sideColor & 0xFF;

        // Top face (green)
        buffer.addVertex(mat, x0, y1, z0).setColor(tr, tg, tb, 255);
        buffer.addVertex(mat, x0, y1, z1).setColor(tr, tg, tb, 255);
        buffer.addVertex(mat, x1, y1, z1).setColor(tr, tg, tb, 255);
        buffer.addVertex(mat, x1, y1, z0).setColor(tr, tg, tb, 255);

        // Front face (brown)
        buffer.addVertex(mat, x0, y0, z1).setColor(sr, sg, sb, 255);
        buffer.addVertex(mat, x0, y1, z1).setColor(sr, sg, sb, 255);
        buffer.addVertex(mat, x1, y1, z1).setColor(sr, sg, sb, 255);
        buffer.addVertex(mat, x1, y0, z1).setColor(sr, sg, sb, 255);

        // Back face (brown)
        buffer.addVertex(mat, x1, y0, z0).setColor(sr, sg, sb, 255);
        buffer.addVertex(mat, x1, y1, z0).setColor(sr, sg, sb, 255);
        buffer.addVertex(mat, x0, y1, z0).setColor(sr, sg, sb, 255);
        buffer.addVertex(mat, x0, y0, z0).setColor(sr, sg, sb, 255);

        // Right face (brown, slightly transparent)
        buffer.addVertex(mat, x1, y0, z0).setColor(sr, sg, sb, 230);
        buffer.addVertex(mat, x1, y0, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(mat, x1, y1, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(mat, x1, y1, z0).setColor(sr, sg, sb, 230);

        // Left face (brown, slightly transparent)
        buffer.addVertex(mat, x0, y1, z0).setColor(sr, sg, sb, 230);
        buffer.addVertex(mat, x0, y1, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(mat, x0, y0, z1).setColor(sr, sg, sb, 230);
        buffer.addVertex(mat, x0, y0, z0).setColor(sr, sg, sb, 230);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left press inside any slider track starts a drag for that control and takes the box's
        // current number as the base. The press is consumed, so super never sees it.
        if (button == 0) {
            for (int i = 0; i < 9; i++) {
                int[] sr = sliderRects[i];
                if (mouseX >= sr[0] && mouseX <= sr[0] + sr[2] && mouseY >= sr[1] && mouseY <= sr[1] + sr[3]) {
                    activeSlider = i;
                    sliderDragStartX = (int) mouseX;
                    // Unparseable box text makes the drag start from 0.
                    try { sliderDragStartVal = Float.parseFloat(valueBoxes[i].getValue().replace(',', '.')); } catch (Exception ignored) { sliderDragStartVal = 0f; }
                    return true;
                }
            }
        }
        // A middle press inside the preview starts orbiting.
        if (button == 2 && mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            orbiting = true; orbitLastX = (int) mouseX; orbitLastY = (int) mouseY; return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing a button ends its drag or orbit, whether or not one was active.
        if (button == 0) activeSlider = -1;
        if (button == 2) orbiting = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Example: RX has a range of 720; on a 200-wide track, dragging 50 pixels adds 50 / 200 *
        // 720 = 180 degrees.
        if (activeSlider >= 0 && button == 0) {
            float[] mins = {-360,-360,-360,-10,-10,-10,0.01f,0.01f,0.01f};
            float[] maxs = {360,360,360,10,10,10,20,20,20};
            int[] sr = sliderRects[activeSlider];
            float range = maxs[activeSlider] - mins[activeSlider];
            float delta = (float)(mouseX - sliderDragStartX) / sr[2] * range;
            float newVal = sliderDragStartVal + delta;
            newVal = Math.max(mins[activeSlider], Math.min(maxs[activeSlider], newVal));
            // setValue fires the responder, which applies the two-decimal text first; applyValue
            // then writes the unrounded value.
            valueBoxes[activeSlider].setValue(String.format("%.2f", newVal));
            applyValue(activeSlider, newVal);
            return true;
        }
        if (orbiting && button == 2) {
            // The last position is updated after each step, so each drag event adds only the
            // movement since the previous one.
            viewYaw += (float)(mouseX - orbitLastX) * 0.5f; viewPitch += (float)(mouseY - orbitLastY) * 0.5f;
            viewPitch = Math.max(-90f, Math.min(90f, viewPitch)); orbitLastX = (int) mouseX; orbitLastY = (int) mouseY; return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            // One notch up (scrollY 1) adds 0.1; the result is then clamped to 0.1..5.
            previewZoom += (float) scrollY * 0.1f; previewZoom = Math.max(minZoom, Math.min(maxZoom, previewZoom)); return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Unlike Cancel, this does not restore the snapshot, so closing this way keeps the edits.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Exposes the list's protected clear and add calls to the screen. The bottom argument is
     * accepted but not passed on.
     */
    public static class PartList extends ObjectSelectionList<PartList.Entry> {
        public PartList(Minecraft mc, int w, int h, int top, int bottom, int itemH) {
            super(mc, w, h, top, itemH);
        }

        public void clearPublic() {
            super.clearEntries();
        }

        public void addPublic(Entry e) {
            super.addEntry(e);
        }

        /**
         * Selects the first entry whose value equals name; with no match the selection is left as
         * it was.
         */
        public void selectByName(String name) {
            for (int i = 0; i < getItemCount(); i++) {
                Entry e = getEntry(i);
                if (e.value.equals(name)) {
                    setSelected(e);
                    return;
                }
            }
        }

        /**
         * label is the shown text; value is the part key, empty for "<All>".
         */
        public static class Entry extends ObjectSelectionList.Entry<Entry> {
            final String label;
            final String value;

            public Entry(String label, String value) {
                this.label = label;
                this.value = value;
            }

            @Override
            public Component getNarration() {
                return Component.literal(label);
            }

            @Override
            public void render(GuiGraphics gg, int idx, int top, int left, int w, int h, int mX, int mY, boolean hov, float pt) {
                gg.drawString(Minecraft.getInstance().font, label, left + 4, top + 2, 0xFFFFFF);
            }

            /**
             * Any click on an entry retargets the open screen and refills the boxes from the new
             * target. The click is always reported as handled.
             */
            @Override
            public boolean mouseClicked(double mx, double my, int btn) {
                var s = Minecraft.getInstance().screen;
                if (s instanceof GlobalSetScreen) {
                    GlobalSetScreen gss = (GlobalSetScreen) s;
                    gss.selectedPart = value;
                    gss.loadCurrentValues();
                }
                return true;
            }
        }
    }
}
