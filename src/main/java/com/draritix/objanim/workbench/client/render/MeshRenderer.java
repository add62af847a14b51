/*
 * Draws an editor's mesh viewports with a fresh GuiGraphics per call and maps mouse positions back
 * to what it drew. render3D draws a 3D wireframe with vertex dots and a move gizmo, renderUVAll
 * draws a UV layout over the texture, and renderTexture draws a paint canvas with a brush preview.
 * Every 3D draw, pick and drag rebuilds the projection (aspect w/h) and view matrices from the
 * Camera and projects with MathUtil.project, so a pick lines up with the drawing only if it is
 * given the same rectangle and camera. The UV path caches its padded bounds in lastUVBounds, and
 * pickUV and pickUVFace reuse them, so renderUVAll should run before UV picking for clicks to land
 * on the handles. The gizmo size and Z-diagonal formulas appear in both renderSelectionGizmo and
 * pickGizmoAxis and must stay identical.
 */
package com.draritix.objanim.workbench.client.render;

import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;
import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.GizmoAxis;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.Selection;
import com.draritix.objanim.workbench.editor.UV;
import com.draritix.objanim.workbench.util.MathUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The only state kept between calls is lastUVBounds, which renderUVAll writes and the UV pick
 * methods read; every other method works purely from its arguments.
 */
public class MeshRenderer {
    /**
     * Colors are ARGB ints as GuiGraphics.fill takes them; the grid's alpha of 0x22 keeps it faint
     * over the texture.
     */
    private static final int COLOR_GRID = 0x22FFFFFF;
    private static final int COLOR_BORDER = 0x88FFFFFF;
    private static final int COLOR_CHECKERBOARD_1 = 0xFFCCCCCC;
    private static final int COLOR_CHECKERBOARD_2 = 0xFFFFFFFF;
    
    /**
     * Used only to shift the three strokes of the Z axis: with t in -1..1, Math.round(t * 0.7f)
     * gives -1, 0 and 1.
     */
    private static final float GIZMO_SCALE = 0.7f;
    /**
     * Fraction of the gizmo size used for both the x and y extent of the diagonal Z axis; a size
     * of 40 gives an endpoint 28 px right and 28 px up.
     */
    private static final float Z_DEPTH_OFFSET = 0.7f;
    
    /**
     * Null until renderUVAll first runs, and reset to null when that run finds no finite UV
     * bounds; the pick methods then fall back to the picked mesh's own bounds.
     */
    private UVBounds lastUVBounds;

    /**
     * Later draws land on top: background, all wireframes, then dots and gizmo for the active mesh
     * only, then the corner axes; an empty or null mesh list returns after the background, so no
     * corner axes appear.
     */
    public void render3D(int x, int y, int w, int h, Camera cam, List<Mesh> meshes, Mesh active, Selection sel, Set<Integer> faceSelection) {
        GuiGraphics gg = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        gg.fill(x, y, x + w, y + h, 0x66000000);
        if(meshes == null || meshes.isEmpty()) return;
        
        Matrix4f proj = cam.projection((float) w / (float) h); 
        Matrix4f view = cam.viewMatrix();
        
        renderWireframe(gg, x, y, w, h, proj, view, meshes, active, faceSelection);
        if(active != null) {
            renderVertexDots(gg, x, y, w, h, proj, view, active, sel);
            renderSelectionGizmo(gg, x, y, w, h, proj, view, active, sel, faceSelection);
        }
        renderViewportAxes(gg, x, y, w, h);
    }
    
    private void renderWireframe(GuiGraphics gg, int x, int y, int w, int h, Matrix4f proj, Matrix4f view, List<Mesh> meshes, Mesh active, Set<Integer> faceSelection) {
        for(Mesh m : meshes) {
            // The active mesh gets its own edge color, and selected faces of the active mesh
            // override it below.
            int col = (m == active) ? 0x80FF80FF : 0x8080FFFF;
            // Each vertex is projected once per mesh and faces look up these screen points by
            // their f.a, f.b and f.c indices, so a vertex shared by several faces is not projected
            // again.
            Vector2f[] projectedVerts = new Vector2f[m.vertices.size()];
            for(int i = 0; i < m.vertices.size(); i++) {
                projectedVerts[i] = MathUtil.project(m.vertices.get(i).pos, proj, view, x, y, w, h);
            }
            for(int fIdx = 0; fIdx < m.faces.size(); fIdx++) {
                Face f = m.faces.get(fIdx);
                Vector2f a = projectedVerts[f.a], b = projectedVerts[f.b], c = projectedVerts[f.c];
                
                // Only highlight faces on the active mesh
                int edgeColor = col;
                // faceSelection holds face positions in the active mesh only, so the same index in
                // another mesh is never highlighted.
                if(m == active && faceSelection != null && faceSelection.contains(fIdx)) {
                    edgeColor = 0xFFFFFF00; // Yellow for selected faces
                }
                
                // Screen coordinates are truncated to int by the cast before line drawing.
                drawLine(gg,(int) a.x,(int) a.y,(int) b.x,(int) b.y, edgeColor);
                drawLine(gg,(int) b.x,(int) b.y,(int) c.x,(int) c.y, edgeColor);
                drawLine(gg,(int) c.x,(int) c.y,(int) a.x,(int) a.y, edgeColor);
            }
        }
    }
    
    private void renderVertexDots(GuiGraphics gg, int x, int y, int w, int h, Matrix4f proj, Matrix4f view, Mesh active, Selection sel) {
        for(int i = 0; i < active.vertices.size(); i++) {
            Vector3f p = active.vertices.get(i).pos;
            Vector2f sp = MathUtil.project(p, proj, view, x, y, w, h);
            // Selection indices refer to positions in active.vertices; each dot is a 6x6 px square
            // centred on the projected point.
            int col = sel.containsVertex(i) ? 0xFFFFA000 : 0xFFFFFFFF;
            gg.fill((int)(sp.x-3),(int)(sp.y-3),(int)(sp.x+3),(int)(sp.y+3), col);
        }
    }
    
    /**
     * Renders 3-axis coordinate gizmo at centroid of selected vertices or faces
     */
    private void renderSelectionGizmo(GuiGraphics gg, int x, int y, int w, int h, Matrix4f proj, Matrix4f view, 
            Mesh active, Selection sel, Set<Integer> faceSelection) {
        // A vertex selection wins; face selection is consulted only when no vertices are selected.
        List<Integer> selectedVerts = sel.vertices();
        
        // If no vertices selected, try to get vertices from selected faces
        if((selectedVerts == null || selectedVerts.isEmpty()) && faceSelection != null && !faceSelection.isEmpty()) {
            selectedVerts = getVerticesFromFaces(active, faceSelection);
        }
        
        if(selectedVerts == null || selectedVerts.isEmpty()) return;
        
        // Null here means every selected index was outside the vertex list, so nothing is drawn.
        Vector3f centroid = computeCentroid(active, selectedVerts);
        if(centroid == null) return;
        
        Vector2f screenCentroid = MathUtil.project(centroid, proj, view, x, y, w, h);
        
        // Draw gizmo at centroid with 3 perpendicular lines
        int gizSize = Math.max(40, Math.min(80, Math.min(w, h) / 10)); // Fixed size regardless of selection
        renderCoordinateGizmo(gg, (int) screenCentroid.x, (int) screenCentroid.y, gizSize);
    }
    
    /**
     * Extract unique vertex indices from selected faces
     */
    private List<Integer> getVerticesFromFaces(Mesh mesh, Set<Integer> faceSelection) {
        // The set drops vertices shared by several selected faces, so each counts once in the
        // centroid, and keeps first-seen order: faces (0,1,2) and (1,2,3) give [0,1,2,3].
        LinkedHashSet<Integer> vset = new LinkedHashSet<>();
        for(Integer fidx : faceSelection) {
            // Null or out-of-range face indices are skipped rather than failing, so a stale face
            // selection after faces are removed is tolerated.
            if(fidx == null || fidx < 0 || fidx >= mesh.faces.size()) continue;
            Face f = mesh.faces.get(fidx);
            vset.add(f.a);
            vset.add(f.b);
            vset.add(f.c);
        }
        return new ArrayList<>(vset);
    }
    
    /**
     * Compute centroid of selected vertices
     */
    private Vector3f computeCentroid(Mesh mesh, List<Integer> vertexIndices) {
        if(vertexIndices == null || vertexIndices.isEmpty()) return null;
        
        float cx = 0, cy = 0, cz = 0;
        int count = 0;
        
        // Out-of-range indices are ignored and only counted vertices are averaged: indices [0, 5]
        // on a 3-vertex mesh return vertex 0's position.
        for(int vi : vertexIndices) {
            if(vi >= 0 && vi < mesh.vertices.size()) {
                Vector3f p = mesh.vertices.get(vi).pos;
                cx += p.x;
                cy += p.y;
                cz += p.z;
                count++;
            }
        }
        
        if(count > 0) {
            return new Vector3f(cx / count, cy / count, cz / count);
        }
        return null;
    }
    
    /**
     * Renders 3 perpendicular lines (X=Red, Y=Green, Z=Blue)
     * Z-axis is drawn as a fixed diagonal to suggest depth
     */
    private void renderCoordinateGizmo(GuiGraphics gg, int cx, int cy, int size) {
        // With thickness 3 each loop runs t = -1, 0, 1, drawing three parallel one-pixel lines.
        int thickness = 3;
        
        // X-axis: Red - horizontal
        for(int t = -thickness / 2; t <= thickness / 2; t++) {
            // X runs right from the origin and Y runs up, toward smaller screen y, because screen
            // y grows downward.
            drawLine(gg, cx, cy + t, cx + size, cy + t, 0xFFFF4040);
        }
        
        // Y-axis: Green - vertical
        for(int t = -thickness / 2; t <= thickness / 2; t++) {
            drawLine(gg, cx + t, cy - size, cx + t, cy, 0xFF40FF40);
        }
        
        // Z-axis: Blue - diagonal up and to the right
        int zOffset = (int)(size * Z_DEPTH_OFFSET);
        for(int t = -thickness / 2; t <= thickness / 2; t++) {
            // Equal x and y shifts of (t, t) move each stroke across the (1, -1) direction of the
            // Z line, so the three strokes sit side by side.
            int perpX = Math.round(t * GIZMO_SCALE);
            int perpY = Math.round(t * GIZMO_SCALE);
            drawLine(gg, cx + perpX, cy + perpY, cx + zOffset + perpX, cy - zOffset + perpY, 0xFF4040FF);
        }
        
        // Center dot (origin)
        gg.fill(cx - 2, cy - 2, cx + 2, cy + 2, 0xFFFFFFFF);
    }
    
    private void renderViewportAxes(GuiGraphics gg, int x, int y, int w, int h) {
        // Anchored 12 px in from the left and bottom edges; the size divides by 8 rather than the
        // selection gizmo's 10, so a 400x400 viewport gives 50 here and 40 there.
        int gx = x + 12, gy = y + h - 12;
        int gs = Math.max(40, Math.min(80, Math.min(w, h) / 8));
        renderCoordinateGizmo(gg, gx, gy, gs);
    }

    public void renderUV(int x, int y, int w, int h, Mesh mesh, Set<Integer> uvSelection, Set<Integer> faceSelection, DynamicTexture2D tex) {
        // Single-mesh convenience: wrap in a list and call the all-meshes path
        renderUVAll(x, y, w, h, List.of(mesh), mesh, uvSelection, faceSelection, tex);
    }

    /** Renders UVs from all given meshes, with the active mesh's UVs as editable handles. */
    public void renderUVAll(int x, int y, int w, int h, List<Mesh> meshes, Mesh active, Set<Integer> uvSelection, Set<Integer> faceSelection, DynamicTexture2D tex) {
        // The border and texture are drawn before the early return, so the panel and texture
        // appear even with no meshes.
        GuiGraphics gg = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        
        renderPanelBorder(gg, x, y, w, h);
        renderTextureBackgroundWithGrid(gg, x, y, w, h, tex);
        if(meshes == null || meshes.isEmpty()) return;
        
        UVBounds bounds = calculateUVBounds(meshes);
        // Stored before the null check, so a run with no usable UVs also clears the cache used by
        // pickUV and pickUVFace.
        lastUVBounds = bounds;
        if(bounds == null) return;
        
        renderUVEdges(gg, x, y, w, h, meshes, active, faceSelection, bounds);
        // Only the active mesh gets handles; uvSelection holds indices into active.uvs.
        if(active != null && active.uvs != null) {
            renderUVHandles(gg, x, y, w, h, active, uvSelection, bounds);
        }
        renderUVAxes(gg, x, y, w, h);
    }
    
    // ===== UV Rendering Helpers =====
    private static class UVBounds {
        /**
         * Bounds after widening and padding; a UV maps to pixel x + round((u - minU) / rangeU *
         * w), and v likewise with h.
         */
        float minU, minV, maxU, maxV, rangeU, rangeV;
    }
    
    private void renderPanelBorder(GuiGraphics gg, int x, int y, int w, int h) {
        // Dark translucent fill, then four one-pixel border strips for top, bottom, left and
        // right.
        gg.fill(x, y, x + w, y + h, 0x66000000);
        gg.fill(x, y, x + w, y + 1, COLOR_BORDER);
        gg.fill(x, y + h - 1, x + w, y + h, COLOR_BORDER);
        gg.fill(x, y, x + 1, y + h, COLOR_BORDER);
        gg.fill(x + w - 1, y, x + w, y + h, COLOR_BORDER);
    }
    
    private void renderTextureBackgroundWithGrid(GuiGraphics gg, int x, int y, int w, int h, DynamicTexture2D tex) {
        // With no texture, neither the texture nor the texel grid is drawn.
        if(tex != null) {
            tex.draw(gg, x, y, w, h);
            // Anything thrown while reading the image size only skips the grid; the texture is
            // already drawn.
            try {
                int tw = tex.image() != null ? tex.image().getWidth() : 0;
                int th = tex.image() != null ? tex.image().getHeight() : 0;
                if(tw > 0 && th > 0) drawTextureGrid(gg, x, y, w, h, tw, th);
            } catch(Throwable ignored) {}
        }
    }
    
    private void drawTextureGrid(GuiGraphics gg, int x, int y, int w, int h, int tw, int th) {
        // One grid line per texel boundary up to 256 texels; wider images space the lines out, so
        // 64 wide gives a step of 1 and 65 lines, and 1024 wide gives a line every 4 texels.
        float stepX = Math.max(1f, tw / 256f);
        float stepY = Math.max(1f, th / 256f);
        for(float i = 0; i <= tw; i += stepX) {
            // i / tw maps a texel boundary to 0..1 across the panel, so i = tw lands on the right
            // edge x + w.
            int gx = x + Math.round((i / tw) * w);
            drawLine(gg, gx, y, gx, y + h, COLOR_GRID);
        }
        for(float j = 0; j <= th; j += stepY) {
            int gy = y + Math.round((j / th) * h);
            drawLine(gg, x, gy, x + w, gy, COLOR_GRID);
        }
    }
    
    private UVBounds calculateUVBounds(List<Mesh> meshes) {
        // Starting at the infinities lets the first UV set both minimum and maximum.
        float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
        
        for(Mesh m : meshes) {
            if(m == null || m.uvs == null) continue;
            for(UV u : m.uvs) {
                float U = u.uv.x, V = u.uv.y;
                if(U < minU) minU = U; 
                if(U > maxU) maxU = U; 
                if(V < minV) minV = V; 
                if(V > maxV) maxV = V;
            }
        }
        
        // No UVs in any mesh leaves the infinities in place and yields null; a UV at infinity also
        // does.
        if(!Float.isFinite(minU) || !Float.isFinite(minV) || !Float.isFinite(maxU) || !Float.isFinite(maxV)) return null;
        
        UVBounds bounds = new UVBounds();
        bounds.minU = minU;
        bounds.minV = minV;
        bounds.maxU = maxU;
        bounds.maxV = maxV;
        bounds.rangeU = bounds.maxU - bounds.minU;
        // When every U is equal the range is widened to 1 around it so later divisions are not by
        // zero: all U = 0.25 gives -0.25..0.75.
        if(bounds.rangeU < 1e-6f) { 
            bounds.minU -= 0.5f; 
            bounds.maxU += 0.5f; 
            bounds.rangeU = 1f; 
        }
        bounds.rangeV = bounds.maxV - bounds.minV;
        if(bounds.rangeV < 1e-6f) { 
            bounds.minV -= 0.5f; 
            bounds.maxV += 0.5f; 
            bounds.rangeV = 1f; 
        }
        
        // Add padding
        float padU = bounds.rangeU * 0.05f;
        float padV = bounds.rangeV * 0.05f;
        bounds.minU -= padU;
        bounds.maxU += padU;
        bounds.minV -= padV;
        bounds.maxV += padV;
        bounds.rangeU = bounds.maxU - bounds.minU;
        bounds.rangeV = bounds.maxV - bounds.minV;
        
        return bounds;
    }
    
    private void renderUVEdges(GuiGraphics gg, int x, int y, int w, int h, List<Mesh> meshes, Mesh active, Set<Integer> faceSelection, UVBounds bounds) {
        for(Mesh m : meshes) {
            // Meshes without faces or UVs are skipped, which also protects the UV index lookups
            // below.
            if(m == null || m.faces == null || m.uvs == null || m.uvs.isEmpty()) continue;
            boolean isActive = (m == active);
            
            for(int fi = 0; fi < m.faces.size(); fi++) {
                Face f = m.faces.get(fi);
                // Faces carry UV indices ua, ub and uc that are separate from the vertex indices
                // a, b and c.
                Vector2f ua = m.uvs.get(f.ua).uv, ub = m.uvs.get(f.ub).uv, uc = m.uvs.get(f.uc).uv;
                // Worked example with bounds -0.05..1.05 and w = 220: u = 0.5 gives round(0.55 /
                // 1.1 * 220) = 110, so x + 110; larger v values are drawn lower on screen.
                int ax = x + Math.round(((ua.x - bounds.minU) / bounds.rangeU) * w);
                int ay = y + Math.round(((ua.y - bounds.minV) / bounds.rangeV) * h);
                int bx = x + Math.round(((ub.x - bounds.minU) / bounds.rangeU) * w);
                int by = y + Math.round(((ub.y - bounds.minV) / bounds.rangeV) * h);
                int cx = x + Math.round(((uc.x - bounds.minU) / bounds.rangeU) * w);
                int cy = y + Math.round(((uc.y - bounds.minV) / bounds.rangeV) * h);
                
                // Inactive meshes are drawn grey and never show face selection.
                int edgeCol = isActive ? 0xFFFFFFFF : 0xFF808080;
                if(isActive && faceSelection != null && faceSelection.contains(fi)) {
                    edgeCol = 0xFFFFFF00;
                }
                
                drawLine(gg, ax, ay, bx, by, edgeCol);
                drawLine(gg, bx, by, cx, cy, edgeCol);
                drawLine(gg, cx, cy, ax, ay, edgeCol);
            }
        }
    }
    
    private void renderUVHandles(GuiGraphics gg, int x, int y, int w, int h, Mesh active, Set<Integer> uvSelection, UVBounds bounds) {
        // Each handle uses the same rounding as the edges; selected handles are 8x8 px (s = 4) and
        // others 6x6 px.
        for(int i = 0; i < active.uvs.size(); i++) {
            Vector2f uv = active.uvs.get(i).uv;
            int px = x + Math.round(((uv.x - bounds.minU) / bounds.rangeU) * w);
            int py = y + Math.round(((uv.y - bounds.minV) / bounds.rangeV) * h);
            boolean sel = (uvSelection != null && uvSelection.contains(i));
            int col = sel ? 0xFFFFA000 : 0xFFB0B0B0;
            int s = sel ? 4 : 3;
            gg.fill(px - s, py - s, px + s, py + s, col);
        }
    }
    
    private void renderUVAxes(GuiGraphics gg, int x, int y, int w, int h) {
        // Same corner and size formula as renderViewportAxes, but only the X and Y lines, without
        // a Z axis or centre dot.
        int agx = x + 12, agy = y + h - 12;
        int ags = Math.max(40, Math.min(80, Math.min(w, h) / 8));
        // X-axis: Red
        drawLine(gg, agx, agy, agx + ags, agy, 0xFFFF4040);
        // Y-axis: Green
        drawLine(gg, agx, agy, agx, agy - ags, 0xFF40FF40);
    }

    /**
     * The checkerboard sits under the texture so transparent texels show the pattern; the brush
     * circle needs showPreview, a positive radius and the mouse inside the panel.
     */
    public void renderTexture(int x, int y, int w, int h, DynamicTexture2D tex, int mouseX, int mouseY, boolean showPreview, int brushColor, int brushRadius) {
        GuiGraphics gg = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        renderCheckerboard(gg, x, y, w, h);
        if(tex != null) tex.draw(gg, x, y, w, h);
        if(showPreview && brushRadius > 0 && isPointInBounds(mouseX, mouseY, x, y, w, h)) {
            drawCircle(gg, mouseX, mouseY, brushRadius, brushColor, 0xFF000000);
        }
    }

    private void renderCheckerboard(GuiGraphics gg, int x, int y, int w, int h) {
        for(int yy = 0; yy < h; yy += 8) {
            for(int xx = 0; xx < w; xx += 8) {
                // The parity of column plus row picks the color, so cell (0,0) gets
                // COLOR_CHECKERBOARD_1 and its neighbours get the other.
                boolean alt = (((xx / 8) + (yy / 8)) & 1) == 0;
                int cx = x + xx, cy = y + yy;
                int color = alt ? COLOR_CHECKERBOARD_1 : COLOR_CHECKERBOARD_2;
                // Cells are clipped at the right and bottom edges so a partial cell does not spill
                // outside the panel.
                gg.fill(cx, cy, Math.min(cx + 8, x + w), Math.min(cy + 8, y + h), color);
            }
        }
    }

    private boolean isPointInBounds(int px, int py, int x, int y, int w, int h) {
        // Both ends are inclusive, so px == x + w counts as inside even though the last filled
        // column is x + w - 1.
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    private static void drawCircle(GuiGraphics gg, int cx, int cy, int r, int fillColor, int outlineColor) {
        // Every pixel in the bounding square is tested: d2 <= r2 is filled, and r2 < d2 <= r2 + r
        // forms a thin outline; with r = 3, (2,2) at d2 = 8 is filled and (3,1) at d2 = 10 is
        // outline.
        int r2 = r * r;
        for(int dy = -r; dy <= r; dy++) {
            for(int dx = -r; dx <= r; dx++) {
                int d2 = dx * dx + dy * dy, px = cx + dx, py = cy + dy;
                if(d2 <= r2) {
                    gg.fill(px, py, px + 1, py + 1, fillColor);
                } else if(d2 <= r2 + r) {
                    gg.fill(px, py, px + 1, py + 1, outlineColor);
                }
            }
        }
    }

    private static void drawLine(GuiGraphics gg, int x1, int y1, int x2, int y2, int argb) {
        // Integer Bresenham line with both endpoints drawn, one fill per pixel; (0,0) to (4,2)
        // plots (0,0), (1,0), (2,1), (3,1), (4,2).
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int x = x1, y = y1;
        while(true) {
            gg.fill(x, y, x + 1, y + 1, argb);
            if(x == x2 && y == y2) break;
            int e2 = 2 * err;
            if(e2 > -dy) { err -= dy; x += sx; }
            if(e2 < dx) { err += dx; y += sy; }
        }
    }

    /**
     * Returns the vertex nearest the mouse in screen space and strictly inside radius, or -1;
     * bestd starts at radius squared and the strict comparison keeps the lower index on ties. With
     * radius 6, a vertex 3 px across and 4 px down scores 25 < 36 and is picked.
     */
    public int pickVertex(Mesh mesh, Camera cam, int mx, int my, int x, int y, int w, int h, float radius) {
        if(mesh == null) return -1;
        Matrix4f proj = cam.projection((float) w / (float) h); 
        Matrix4f view = cam.viewMatrix();
        int best = -1; 
        float bestd = radius * radius;
        for(int i = 0; i < mesh.vertices.size(); i++) {
            Vector2f sp = MathUtil.project(mesh.vertices.get(i).pos, proj, view, x, y, w, h);
            float dx = sp.x - mx, dy = sp.y - my; 
            float d = dx * dx + dy * dy;
            if(d < bestd) { 
                bestd = d; 
                best = i; 
            }
        }
        return best;
    }
    
    /**
     * Same nearest-within-radius rule as pickVertex, but against UV handles placed with the same
     * rounded pixel mapping as renderUVHandles.
     */
    public int pickUV(Mesh mesh, int px, int py, int x, int y, int w, int h, float radius) {
        if(mesh == null || mesh.uvs.isEmpty()) return -1;
        // The bounds last used to draw, or this mesh's own before anything is drawn. The pixel
        // mapping below must equal the one used to draw the handles, or clicks will not land on them.
        UVBounds b = lastUVBounds != null ? lastUVBounds : calculateUVBounds(List.of(mesh));
        if(b == null) return -1;
        float minU = b.minU, minV = b.minV, rangeU = b.rangeU, rangeV = b.rangeV;
        int best = -1; 
        float bestd = radius * radius;
        for(int i = 0; i < mesh.uvs.size(); i++) {
            Vector2f uv = mesh.uvs.get(i).uv;
            int ux = x + Math.round(((uv.x - minU) / rangeU) * w);
            int uy = y + Math.round(((uv.y - minV) / rangeV) * h);
            float dx = ux - px, dy = uy - py;
            float d = dx * dx + dy * dy;
            if(d < bestd) { 
                bestd = d; 
                best = i; 
            }
        }
        return best;
    }
    
    /**
     * Scores every face with triHitScore and keeps the lowest, or -1 if none is inside or near; no
     * depth is considered, so among overlapping faces the one whose centroid is closer to the
     * cursor wins.
     */
    public int pickFace(Mesh mesh, Camera cam, int mx, int my, int x, int y, int w, int h, float radius) {
        if(mesh == null || mesh.faces.isEmpty()) return -1;
        Matrix4f proj = cam.projection((float) w / (float) h); 
        Matrix4f view = cam.viewMatrix();
        int best = -1; 
        float bestScore = Float.POSITIVE_INFINITY;
        for(int fi = 0; fi < mesh.faces.size(); fi++) {
            Face f = mesh.faces.get(fi);
            Vector2f a = MathUtil.project(mesh.vertices.get(f.a).pos, proj, view, x, y, w, h);
            Vector2f b = MathUtil.project(mesh.vertices.get(f.b).pos, proj, view, x, y, w, h);
            Vector2f c = MathUtil.project(mesh.vertices.get(f.c).pos, proj, view, x, y, w, h);
            // An inside hit scores its squared distance to the centroid, while a near-edge miss
            // scores at least radius squared, so inside hits usually win, though a point far from
            // a large triangle's centroid can lose to a nearby edge.
            float score = triHitScore(mx, my, a, b, c, radius);
            if(score < bestScore) { 
                bestScore = score; 
                best = fi; 
            }
        }
        return best;
    }
    
    /**
     * Like pickFace but on UV triangles, using the cached UV bounds and a fixed 6 px edge
     * tolerance.
     */
    public int pickUVFace(Mesh mesh, int px, int py, int x, int y, int w, int h) {
        if(mesh == null || mesh.faces.isEmpty() || mesh.uvs.isEmpty()) return -1;
        UVBounds b = lastUVBounds != null ? lastUVBounds : calculateUVBounds(List.of(mesh));
        if(b == null) return -1;
        float minU = b.minU, minV = b.minV, rangeU = b.rangeU, rangeV = b.rangeV;
        int best = -1; 
        float bestScore = Float.POSITIVE_INFINITY;
        for(int fi = 0; fi < mesh.faces.size(); fi++) {
            Face f = mesh.faces.get(fi);
            Vector2f ua = mesh.uvs.get(f.ua).uv, ub = mesh.uvs.get(f.ub).uv, uc = mesh.uvs.get(f.uc).uv;
            int ax = x + Math.round(((ua.x - minU) / rangeU) * w), ay = y + Math.round(((ua.y - minV) / rangeV) * h);
            int bx = x + Math.round(((ub.x - minU) / rangeU) * w), by = y + Math.round(((ub.y - minV) / rangeV) * h);
            int cx = x + Math.round(((uc.x - minU) / rangeU) * w), cy = y + Math.round(((uc.y - minV) / rangeV) * h);
            float score = triHitScore(px, py, new Vector2f(ax, ay), new Vector2f(bx, by), new Vector2f(cx, cy), 6f);
            if(score < bestScore) { 
                bestScore = score; 
                best = fi; 
            }
        }
        return best;
    }
    
    // Triangle hit detection helpers
    private static float triHitScore(float px, float py, Vector2f a, Vector2f b, Vector2f c, float radius) {
        boolean inside = pointInTriangle(px, py, a, b, c);
        if(inside) {
            float cx =(a.x + b.x + c.x) / 3f;
            float cy =(a.y + b.y + c.y) / 3f;
            float dx = px - cx, dy = py - cy;
            return dx * dx + dy * dy;
        } else {
            float d2 = Math.min(pointSegDist2(px, py, a, b), 
                              Math.min(pointSegDist2(px, py, b, c), pointSegDist2(px, py, c, a)));
            float r2 = radius * radius;
            return d2 <= r2 ? r2 + d2 : Float.POSITIVE_INFINITY;
        }
    }
    
    private static boolean pointInTriangle(float px, float py, Vector2f a, Vector2f b, Vector2f c) {
        // Each sign is a 2D cross product telling which side of an edge the point is on; mixed
        // signs mean outside, so either winding works and points on an edge count as inside.
        float d1 = sign(px, py, a, b), d2 = sign(px, py, b, c), d3 = sign(px, py, c, a);
        boolean hasNeg = (d1 < 0) || (d2 < 0) || (d3 < 0);
        boolean hasPos = (d1 > 0) || (d2 > 0) || (d3 > 0);
        return !(hasNeg && hasPos);
    }
    
    private static float sign(float px, float py, Vector2f v1, Vector2f v2) {
        return (px - v2.x) * (v1.y - v2.y) - (v1.x - v2.x) * (py - v2.y);
    }
    
    /**
     * Clamps the projection onto segment ab: c1 <= 0 means the point is before a, c2 <= 0 means a
     * zero-length segment, and t >= 1 means it is past b. For a = (0,0), b = (10,0), p = (4,3): t
     * = 0.4, the nearest point is (4,0), and the result is 9.
     */
    private static float pointSegDist2(float px, float py, Vector2f a, Vector2f b) {
        float vx = b.x - a.x, vy = b.y - a.y;
        float wx = px - a.x, wy = py - a.y;
        float c1 = vx * wx + vy * wy; 
        if(c1 <= 0) { 
            float dx = px - a.x, dy = py - a.y; 
            return dx * dx + dy * dy; 
        }
        float c2 = vx * vx + vy * vy; 
        if(c2 <= 0) { 
            float dx = px - a.x, dy = py - a.y; 
            return dx * dx + dy * dy; 
        }
        float t = c1 / c2; 
        if(t >= 1) { 
            float dx = px - b.x, dy = py - b.y; 
            return dx * dx + dy * dy; 
        }
        float projx = a.x + t * vx, projy = a.y + t * vy; 
        float dx = px - projx, dy = py - projy; 
        return dx * dx + dy * dy;
    }
    
    /**
     * Each listed vertex is projected, shifted by the mouse delta in pixels and mapped back
     * through MathUtil.unproject with its current z, and its position is overwritten in place; an
     * index listed twice moves twice.
     */
    public void dragVertices(Mesh mesh, Camera cam, List<Integer> verts, float dx, float dy, int x, int y, int w, int h) {
        Matrix4f proj = cam.projection((float) w / (float) h); 
        Matrix4f view = cam.viewMatrix();
        for(int i : verts) {
            Vector3f p = mesh.vertices.get(i).pos;
            Vector2f sp = MathUtil.project(p, proj, view, x, y, w, h); 
            sp.add(dx, dy);
            Vector3f np = MathUtil.unproject(sp, proj, view, x, y, w, h, p.z);
            p.set(np);
        }
        // Called once after all positions change, so the mesh is told its geometry moved.
        mesh.invalidateBounds();
    }
    
    /**
     * Get the centroid of the current selection (vertices or selected faces)
     */
    public Vector3f getSelectionCentroid(Mesh mesh, Selection sel, Set<Integer> faceSelection) {
        // Uses the same vertex-then-face fallback as the gizmo drawing, so it returns the point
        // the gizmo is drawn at, or null when nothing usable is selected.
        List<Integer> selectedVerts = sel.vertices();
        if((selectedVerts == null || selectedVerts.isEmpty()) && faceSelection != null && !faceSelection.isEmpty()) {
            selectedVerts = getVerticesFromFaces(mesh, faceSelection);
        }
        return computeCentroid(mesh, selectedVerts);
    }
    
    /**
     * Pick which axis of the gizmo was clicked
     */
    public GizmoAxis pickGizmoAxis(Mesh mesh, Camera cam, Selection sel, Set<Integer> faceSelection, int mx, int my, int x, int y, int w, int h) {
        // Get the selected vertices
        List<Integer> selectedVerts = sel.vertices();
        if((selectedVerts == null || selectedVerts.isEmpty()) && faceSelection != null && !faceSelection.isEmpty()) {
            selectedVerts = getVerticesFromFaces(mesh, faceSelection);
        }
        // Mirrors renderSelectionGizmo step by step so the tested lines are exactly the drawn
        // ones.
        if(selectedVerts == null || selectedVerts.isEmpty()) return GizmoAxis.NONE;
        
        Vector3f centroid = computeCentroid(mesh, selectedVerts);
        if(centroid == null) return GizmoAxis.NONE;
        
        Matrix4f proj = cam.projection((float) w / (float) h);
        Matrix4f view = cam.viewMatrix();
        Vector2f screenCentroid = MathUtil.project(centroid, proj, view, x, y, w, h);
        // Must match the size formula in renderSelectionGizmo.
        int gizSize = Math.max(40, Math.min(80, Math.min(w, h) / 10));
        
        // Check X axis (horizontal line)
        Vector2f xEnd = new Vector2f(screenCentroid.x + gizSize, screenCentroid.y);
        float distX = distanceToLineSegment(mx, my, screenCentroid, xEnd);
        // Axes are tested in X, Y, Z order with an 8 px tolerance, so near the origin, where all
        // three meet, X wins.
        if(distX < 8) return GizmoAxis.X;
        
        // Check Y axis (vertical line)
        Vector2f yEnd = new Vector2f(screenCentroid.x, screenCentroid.y - gizSize);
        float distY = distanceToLineSegment(mx, my, screenCentroid, yEnd);
        if(distY < 8) return GizmoAxis.Y;
        
        // Check Z axis (diagonal line) - uses Z_DEPTH_OFFSET
        int zOffset = (int)(gizSize * Z_DEPTH_OFFSET);
        Vector2f zEnd = new Vector2f(screenCentroid.x + zOffset, screenCentroid.y - zOffset);
        float distZ = distanceToLineSegment(mx, my, screenCentroid, zEnd);
        if(distZ < 8) return GizmoAxis.Z;
        
        return GizmoAxis.NONE;
    }
    
    /**
     * Move vertices along a specific axis
     */
    public void dragVerticesOnAxis(Mesh mesh, Camera cam, List<Integer> verts, GizmoAxis axis, Vector3f startCentroid, float dx, float dy, int x, int y, int w, int h) {
        if(axis == GizmoAxis.NONE) {
            // Fall back to free screen-space dragging
            dragVertices(mesh, cam, verts, dx, dy, x, y, w, h);
            return;
        }
        
        Matrix4f proj = cam.projection((float) w / (float) h);
        Matrix4f view = cam.viewMatrix();
        Vector3f axisDir = new Vector3f();
        
        // Determine axis direction vector
        switch(axis) {
            case X: axisDir.set(1, 0, 0); break;
            case Y: axisDir.set(0, 1, 0); break;
            case Z: axisDir.set(0, 0, 1); break;
            default: break;
        }
        
        // Project the axis direction to screen space
        Vector2f centroidScreen = MathUtil.project(startCentroid, proj, view, x, y, w, h);
        // Projecting one world unit along the axis gives the axis's direction on screen.
        Vector3f axisEndPoint = new Vector3f(startCentroid).add(axisDir);
        Vector2f axisEndScreen = MathUtil.project(axisEndPoint, proj, view, x, y, w, h);
        
        // Direction of the axis on screen
        Vector2f screenAxisDir = new Vector2f(axisEndScreen).sub(centroidScreen);
        float screenAxisLen = screenAxisDir.length();
        // An axis pointing at or away from the camera projects to almost nothing, so a horizontal
        // direction is used instead.
        if(screenAxisLen > 0.001f) {
            screenAxisDir.div(screenAxisLen);
        } else {
            screenAxisDir.set(1, 0); // default
        }
        
        // Project mouse drag onto the axis direction
        float mouseDotAxis = dx * screenAxisDir.x + dy * screenAxisDir.y;
        // The movement is in world units per pixel and ignores zoom and depth: 100 px along the
        // axis moves 1 unit.
        float worldMovement = mouseDotAxis * 0.01f; // Scale factor for movement
        
        // Move vertices along the world axis
        for(int i : verts) {
            Vector3f p = mesh.vertices.get(i).pos;
            // A fresh copy is scaled for each vertex because JOML's mul changes the vector it is
            // called on, and scaling axisDir itself would compound the movement.
            p.add(new Vector3f(axisDir).mul(worldMovement));
        }
        mesh.invalidateBounds();
    }
    
    /**
     * Calculate distance from point to line segment
     */
    private float distanceToLineSegment(float px, float py, Vector2f a, Vector2f b) {
        // Same clamped projection as pointSegDist2, but returns the true distance for comparison
        // with the 8 px threshold in pickGizmoAxis.
        float vx = b.x - a.x, vy = b.y - a.y;
        float wx = px - a.x, wy = py - a.y;
        float c1 = wx * vx + wy * vy;
        if(c1 <= 0) {
            float dx = px - a.x, dy = py - a.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
        float c2 = vx * vx + vy * vy;
        if(c2 <= 0) {
            float dx = px - a.x, dy = py - a.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
        float t = c1 / c2;
        if(t >= 1) {
            float dx = px - b.x, dy = py - b.y;
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
        float projx = a.x + t * vx, projy = a.y + t * vy;
        float dx = px - projx, dy = py - projy;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
