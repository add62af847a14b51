/*
 * Draws a mesh as a flat XY wireframe beside its texture, lets left clicks toggle faces in a
 * selection set, and can clamp those faces' UVs into the 0 to 1 range. Mouse positions are turned
 * into viewport fractions and then into a ray along negative Z that is tested against every
 * triangle; picking uses the same centre and scale formulas as drawing, so a click finds the face
 * drawn under it. render recomputes hoveredFace each frame, and clicks change selectedFaces; both
 * only colour the wireframe and feed the status lines. The apply buttons pass the selection, or
 * every face index, to the clamping routine when auto-scale is on, and Done runs onApply before
 * returning to the parent screen.
 */
package com.draritix.objanim.workbench.client;

import com.draritix.objanim.workbench.client.render.Camera;
import com.draritix.objanim.workbench.client.render.MeshRenderer;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.UV;
import com.draritix.objanim.workbench.editor.Vertex;
import com.draritix.objanim.workbench.util.MeshAnalyzer;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/**
 * A screen opened over a parent screen; it edits the passed mesh's UV entries in place rather than
 * working on a copy.
 */
public class UVEditorScreen extends Screen {
    private static final Logger LOGGER = Logger.getLogger(UVEditorScreen.class.getName());

    private final Screen parent;
    private final Mesh mesh;
    private final DynamicTexture2D texture;
    private final Runnable onApply;
    private final MeshRenderer renderer = new MeshRenderer();
    private final Camera camera = new Camera();

    /**
     * Indices into mesh.faces; clicking a face adds it or, if present, removes it.
     */
    private final Set<Integer> selectedFaces = new HashSet<>();
    /**
     * -1 means the cursor is over no face or is outside the model viewport.
     */
    private int hoveredFace = -1;

    private enum UVTool {
        SELECT, SCALE, ROTATE, MOVE
    }

    private UVTool currentTool = UVTool.SELECT;

    // Layout
    private int modelViewX = 20, modelViewY = 60, modelViewW = 400, modelViewH = 400;
    /**
     * The model viewport rectangle is read by hit-testing, projection and line clipping, so moving
     * it keeps drawing and picking aligned.
     */
    private int textureViewX = 430, textureViewY = 60, textureViewW = 250, textureViewH = 250;
    private int controlsY = 320;

    // Auto-scale option
    private boolean autoScale = true;

    public UVEditorScreen(Screen parent, Mesh mesh, DynamicTexture2D texture, Runnable onApply) {
        super(Component.literal("UV Editor"));
        this.parent = parent;
        this.mesh = mesh;
        this.texture = texture;
        this.onApply = onApply;
    }

    @Override
    protected void init() {
        // init runs again whenever the window is resized, so old buttons are removed first to
        // avoid duplicates; autoScale survives because it is a field.
        clearWidgets();
        int y = controlsY;
        int btnW = 80, btnH = 20;

        // Tool buttons
        this.addRenderableWidget(Button.builder(Component.literal("Select"), b -> currentTool = UVTool.SELECT)
            .bounds(20, y, btnW, btnH).build());
        this.addRenderableWidget(Button.builder(Component.literal("Scale"), b -> currentTool = UVTool.SCALE)
            .bounds(105, y, btnW, btnH).build());
        this.addRenderableWidget(Button.builder(Component.literal("Rotate"), b -> currentTool = UVTool.ROTATE)
            .bounds(190, y, btnW, btnH).build());
        this.addRenderableWidget(Button.builder(Component.literal("Move"), b -> currentTool = UVTool.MOVE)
            .bounds(275, y, btnW, btnH).build());

        // Auto-scale checkbox
        this.addRenderableWidget(Button.builder(Component.literal(autoScale ? "✓ Auto-Scale" : "Auto-Scale"), b -> {
                autoScale = !autoScale;
                // The label is rebuilt here because the builder's text was fixed when init ran.
                b.setMessage(Component.literal(autoScale ? "✓ Auto-Scale" : "Auto-Scale"));
            })
            .bounds(360, y, 80, btnH).build());

        y += 30;
        // Apply buttons
        this.addRenderableWidget(Button.builder(Component.literal("✔ Apply to Selected"), b -> doApplyToSelected())
            .bounds(20, y, 200, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("✔ Apply to All"), b -> doApplyToAll())
            .bounds(230, y, 200, 20).build());

        y += 30;
        // Back / Done
        this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> minecraft.setScreen(parent))
            .bounds(20, height - 30, 80, 20).build());
        // Done runs onApply, which may be null, and then leaves; Back leaves without it, but any
        // clamping already done stays in the mesh.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            if (onApply != null) onApply.run();
            minecraft.setScreen(parent);
        }).bounds(width - 100, height - 30, 80, 20).build());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Check if clicking in model viewport
        if (mx >= modelViewX && mx < modelViewX + modelViewW && my >= modelViewY && my < modelViewY + modelViewH) {
            // Widgets get the click first. Otherwise a left click inside the viewport returns the
            // result of selectFaceAt, even when it hits no face.
            if (button == 0) {
                // Left click - select face
                return super.mouseClicked(mx, my, button) || selectFaceAt(mx, my);
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private boolean selectFaceAt(double mx, double my) {
        // Both lists are needed: faces index into vertices, and an empty face list leaves nothing
        // to hit.
        if (mesh == null || mesh.faces.isEmpty() || mesh.vertices.isEmpty()) return false;

        // Convert mouse position to normalized viewport coordinates
        double vpX = (mx - modelViewX) / modelViewW;
        double vpY = (my - modelViewY) / modelViewH;

        // The caller already limits clicks to the viewport, so this only guards against direct
        // calls with outside points.
        if (vpX < 0 || vpX > 1 || vpY < 0 || vpY > 1) return false;

        // Find closest intersected face
        int closestFace = raycastFaceSelection(vpX, vpY);
        if (closestFace >= 0) {
            if (selectedFaces.contains(closestFace)) {
                // selectedFaces is a Set, so this boxes closestFace and removes that value; it is
                // not a positional removal.
                selectedFaces.remove(closestFace);
            } else {
                selectedFaces.add(closestFace);
            }
            LOGGER.info("Selected face " + closestFace);
            return true;
        }
        return false;
    }

    private int raycastFaceSelection(double vpX, double vpY) {
        if (mesh == null) return -1;

        // Find the nearest face hit by a ray matching the flat projection used for drawing
        int closestFace = -1;
        float closestDistance = Float.MAX_VALUE;

        // Same centre and scale as drawModelView, so the ray passes through the drawn point.
        MeshAnalyzer.BoundingBox box = new MeshAnalyzer(mesh).getBoundingBox();
        // Pixels per model unit, fitted on the larger extent so the whole mesh fits the square
        // view. Example: an X span of 2 and a Y span of 1 in a 400 by 400 view give 400 / 2 = 200.
        float scale = Math.min(modelViewW, modelViewH) / Math.max(box.max.x - box.min.x, box.max.y - box.min.y);
        // Y is negated because screen Y grows downward.
        float px = (box.min.x + box.max.x) / 2 + (float)(vpX * modelViewW - modelViewW / 2) / scale;
        float py = (box.min.y + box.max.y) / 2 - (float)(vpY * modelViewH - modelViewH / 2) / scale;
        // The ray starts in front of the whole mesh and looks down the negative Z axis.
        Vector3f camPos = new Vector3f(px, py, box.max.z + 1f);
        // A unit-length direction, so the distances returned are in model units and the nearest
        // face is the one with the highest Z where the ray meets it.
        Vector3f rayDir = new Vector3f(0, 0, -1);

        // Check each face
        for (int faceIdx = 0; faceIdx < mesh.faces.size(); faceIdx++) {
            Face face = mesh.faces.get(faceIdx);
            Vector3f v0 = mesh.vertices.get(face.a).pos;
            Vector3f v1 = mesh.vertices.get(face.b).pos;
            Vector3f v2 = mesh.vertices.get(face.c).pos;

            // Ray-triangle intersection
            float dist = rayTriangleIntersection(camPos, rayDir, v0, v1, v2);
            // A miss returns -1, so the dist > 0 test drops it; with equal distances, the lower
            // face index wins.
            if (dist > 0 && dist < closestDistance) {
                closestDistance = dist;
                closestFace = faceIdx;
            }
        }
        return closestFace;
    }

    /**
     * Möller–Trumbore ray/triangle test. It returns the distance t along rayDir, or -1 on a miss.
     * Callers treat any value <= 0 as no hit. Since the caller's rayDir has unit length, t is a
     * world-space distance.
     */
    private float rayTriangleIntersection(Vector3f rayOrigin, Vector3f rayDir,
                                         Vector3f v0, Vector3f v1, Vector3f v2) {
        // Tolerance for an edge-on triangle and for hits at or just behind the ray origin.
        final float EPSILON = 0.0001f;
        Vector3f edge1 = new Vector3f(v1).sub(v0);
        Vector3f edge2 = new Vector3f(v2).sub(v0);
        Vector3f h = new Vector3f();
        rayDir.cross(edge2, h);
        float a = edge1.dot(h);

        // a near zero means the ray runs parallel to the triangle's plane; in this flat view that
        // is a triangle seen edge-on, and it is never picked.
        if (Math.abs(a) < EPSILON) return -1;

        float f = 1.0f / a;
        Vector3f s = new Vector3f(rayOrigin).sub(v0);
        float u = f * s.dot(h);
        // u and v are barycentric weights of the hit point; each must be within 0 to 1, and their
        // sum at most 1, for the point to lie inside the triangle.
        if (u < 0 || u > 1) return -1;

        Vector3f q = new Vector3f();
        s.cross(edge1, q);
        float v = f * rayDir.dot(q);
        if (v < 0 || u + v > 1) return -1;

        float t = f * edge2.dot(q);
        return t > EPSILON ? t : -1;
    }

    private void doApplyToSelected() {
        // An empty selection is a no-op; with auto-scale off the mesh is not touched and only the
        // log line runs.
        if (mesh == null || selectedFaces.isEmpty()) return;

        // Clamp UVs of the selected faces when auto-scale is enabled
        if (autoScale) {
            autoScaleUVsToTexture(selectedFaces);
        }
        LOGGER.info("Applied texture to " + selectedFaces.size() + " selected faces");
    }

    private void doApplyToAll() {
        if (mesh == null) return;

        // Select all faces
        Set<Integer> allFaces = new HashSet<>();
        for (int i = 0; i < mesh.faces.size(); i++) {
            allFaces.add(i);
        }

        if (autoScale) {
            autoScaleUVsToTexture(allFaces);
        }
        LOGGER.info("Applied texture to all " + allFaces.size() + " faces");
    }

    private void autoScaleUVsToTexture(Set<Integer> faceIndices) {
        if (mesh == null || texture == null) return;

        try {
            // The dimensions are read but not used; the clamp below is to the normalized range and
            // does not depend on pixel size.
            texture.getWidth();
            texture.getHeight();

            // Clamp UVs to the texture
            for (int faceIdx = 0; faceIdx < mesh.faces.size(); faceIdx++) {
                if (!faceIndices.contains(faceIdx)) continue;

                Face face = mesh.faces.get(faceIdx);
                int[] uvIndices = {face.ua, face.ub, face.uc};

                for (int uvIdx : uvIndices) {
                    // UV indices that are negative or out of range are skipped, so faces with no
                    // UV entry pass through.
                    if (uvIdx >= 0 && uvIdx < mesh.uvs.size()) {
                        UV uv = mesh.uvs.get(uvIdx);
                        // Clamp to 0-1 range
                        uv.uv.x = Math.max(0, Math.min(1, uv.uv.x));
                        uv.uv.y = Math.max(0, Math.min(1, uv.uv.y));
                    }
                }
            }

            LOGGER.info("Auto-scaled UVs for " + faceIndices.size() + " faces");
        } catch (Exception e) {
            LOGGER.warning("Auto-scale failed: " + e.getMessage());
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);

        // Update hovered face
        updateHoveredFace(mx, my);

        // Model viewport (left)
        drawModelView(g, mx, my);

        // Texture preview (right)
        drawTexturePreview(g);

        // Status
        g.drawString(font, "UV Editor - " + (mesh != null ? mesh.faces.size() + " faces" : "No mesh"), 20, 40, 0xFFFFFF, false);
        g.drawString(font, "Tool: " + currentTool, 20, 300, 0xFFFF00, false);
        g.drawString(font, "Selected: " + selectedFaces.size() + " faces", 20, 310, 0x88FF88, false);
        if (hoveredFace >= 0) {
            g.drawString(font, "Hovered: Face " + hoveredFace, 20, 320, 0xFFAA00, false);
        }

        // Widgets are drawn last so they sit on top of the viewports and text.
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) r.render(g, mx, my, partial);
    }

    private void updateHoveredFace(double mx, double my) {
        if (mx < modelViewX || mx >= modelViewX + modelViewW || my < modelViewY || my >= modelViewY + modelViewH) {
            hoveredFace = -1;
            return;
        }

        double vpX = (mx - modelViewX) / modelViewW;
        double vpY = (my - modelViewY) / modelViewH;
        // Runs a full raycast each frame while the cursor is in the viewport, testing every face.
        hoveredFace = raycastFaceSelection(vpX, vpY);
    }

    private void drawModelView(GuiGraphics g, int mx, int my) {
        // Draw border
        g.fill(modelViewX - 1, modelViewY - 1, modelViewX + modelViewW + 1, modelViewY + modelViewH + 1, 0xFF333333);
        g.fill(modelViewX, modelViewY, modelViewX + modelViewW, modelViewY + modelViewH, 0xFF1A1A1A);

        if (mesh == null || mesh.vertices.isEmpty() || mesh.faces.isEmpty()) {
            g.drawString(font, "No Mesh", modelViewX + 10, modelViewY + 10, 0xFF8888, false);
            return;
        }

        // Draw model faces
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        for (Vertex v : mesh.vertices) {
            minX = Math.min(minX, v.pos.x);
            maxX = Math.max(maxX, v.pos.x);
            minY = Math.min(minY, v.pos.y);
            maxY = Math.max(maxY, v.pos.y);
        }

        float centerX = (minX + maxX) / 2;
        float centerY = (minY + maxY) / 2;
        // If every vertex shares one X and one Y, the larger span is zero and the float division
        // gives infinity, not an exception.
        float scale = Math.min(modelViewW, modelViewH) / Math.max(maxX - minX, maxY - minY);

        for (int faceIdx = 0; faceIdx < mesh.faces.size(); faceIdx++) {
            Face face = mesh.faces.get(faceIdx);
            Vector3f v0 = mesh.vertices.get(face.a).pos;
            Vector3f v1 = mesh.vertices.get(face.b).pos;
            Vector3f v2 = mesh.vertices.get(face.c).pos;

            // Project to screen
            int x0 = projectVertexX(v0, centerX, scale);
            int y0 = projectVertexY(v0, centerY, scale);
            int x1 = projectVertexX(v1, centerX, scale);
            int y1 = projectVertexY(v1, centerY, scale);
            int x2 = projectVertexX(v2, centerX, scale);
            int y2 = projectVertexY(v2, centerY, scale);

            // Color based on selection/hover
            int color;
            // Selection takes priority over hover, so a hovered face that is already selected
            // stays green.
            if (selectedFaces.contains(faceIdx)) {
                color = 0xFF00FF00; // Green for selected
            } else if (hoveredFace == faceIdx) {
                color = 0xFFFFAA00; // Orange for hovered
            } else {
                color = 0xFF888888; // Gray for normal
            }

            drawLine(g, x0, y0, x1, y1, color);
            drawLine(g, x1, y1, x2, y2, color);
            drawLine(g, x2, y2, x0, y0, color);

            // Draw face center
            int cx = (x0 + x1 + x2) / 3;
            int cy = (y0 + y1 + y2) / 3;
            g.fill(cx - 2, cy - 2, cx + 2, cy + 2, color);

            // Draw face index if selected or hovered
            if (selectedFaces.contains(faceIdx) || hoveredFace == faceIdx) {
                g.drawString(font, String.valueOf(faceIdx), cx - 5, cy - 8, color, false);
            }
        }

        g.drawString(font, "3D Model View (" + mesh.faces.size() + " faces)", modelViewX + 10, modelViewY + 10, 0xFFFFFF, false);
    }

    private int projectVertexX(Vector3f v, float centerX, float scale) {
        // modelViewW / 2 is integer division (200 here), so centerX maps to pixel x = 20 + 200 =
        // 220.
        return (int)(modelViewX + modelViewW / 2 + (v.x - centerX) * scale);
    }

    private int projectVertexY(Vector3f v, float centerY, float scale) {
        // The Y offset is subtracted because model Y points up while screen Y points down.
        return (int)(modelViewY + modelViewH / 2 - (v.y - centerY) * scale);
    }

    /**
     * Bresenham line drawn one pixel at a time, clipped per pixel to the model viewport so that
     * lines outside it are not drawn over other widgets. Example from (0,0) to (3,1): dx = 3, dy =
     * 1, err = 2, and the pixels plotted are (0,0), (1,0), (2,1), (3,1).
     */
    private void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            if (x0 >= modelViewX && x0 < modelViewX + modelViewW && y0 >= modelViewY && y0 < modelViewY + modelViewH) {
                g.fill(x0, y0, x0 + 1, y0 + 1, color);
            }
            // The end test comes after plotting, so both endpoints are drawn, and a zero-length
            // line draws one pixel.
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    private void drawTexturePreview(GuiGraphics g) {
        // Draw border
        g.fill(textureViewX - 1, textureViewY - 1, textureViewX + textureViewW + 1, textureViewY + textureViewH + 1, 0xFF333333);

        if (texture != null) {
            // Draw texture
            texture.draw(g, textureViewX, textureViewY, textureViewW, textureViewH);
        } else {
            // No texture placeholder
            g.fill(textureViewX, textureViewY, textureViewX + textureViewW, textureViewY + textureViewH, 0xFF1A1A1A);
            g.drawString(font, "No Texture", textureViewX + 20, textureViewY + 20, 0xFF8888, false);
        }
    }

    /**
     * Returning false keeps the game running in single player while the editor is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
