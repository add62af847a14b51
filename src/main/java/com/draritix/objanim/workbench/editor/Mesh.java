/*
 * Holds an editable triangle mesh as lists of vertex positions, UVs and faces that refer to both
 * by index, plus a texture reference. Vertex and UV indices are separate, so one position may
 * carry different UVs on different faces. addVertex and addUV return the new index for later
 * addTri calls; edit methods change positions or UVs in place.
 */
package com.draritix.objanim.workbench.editor;

import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector2f;
import org.joml.Vector3f;

public class Mesh {
    public final List<Vertex> vertices = new ArrayList<>();
    public final List<UV> uvs = new ArrayList<>();
    public final List<Face> faces = new ArrayList<>();
    private DynamicTexture2D texture;
    public void setTexture(DynamicTexture2D t) {
        this.texture = t;
    }
    public DynamicTexture2D getTexture() {
        return texture;
    }
    public int addVertex(Vector3f p) { vertices.add(new Vertex(p)); return vertices.size()-1; }
    public int addUV(Vector2f uv) { uvs.add(new UV(uv)); return uvs.size()-1; }
    public void addTri(int a, int b, int c, int ua, int ub, int uc) {
        faces.add(new Face(a,b,c,ua,ub,uc));
    }

    public void translate(float dx, float dy, float dz) {
        for (Vertex v : vertices) v.pos.add(dx, dy, dz);
        
    }

    public void scale(float s) {
        for (Vertex v : vertices) v.pos.mul(s);
        
    }
    /**
     * UVs get fresh Vector2f copies and faces keep their indices, while the texture object is
     * shared with the original.
     */
    public Mesh deepCopy() {
        Mesh m = new Mesh();
        for (Vertex v : this.vertices) m.vertices.add(new Vertex(v.pos));
        for (UV u : this.uvs)          m.uvs.add(new UV(new Vector2f(u.uv)));
        for (Face f : this.faces)      m.faces.add(new Face(f.a,f.b,f.c,f.ua,f.ub,f.uc));
        m.setTexture(this.texture);
        return m;
    }
    public void dragSelectedUVs(List<Integer> vertIndices, float du, float dv) {
        if (vertIndices == null || vertIndices.isEmpty()) return;
        // Each UV is moved at most once, even if shared by several faces
        Set<Integer> movedUVs = new HashSet<>();
        for (Face f : faces) {
            // Example: faces (0,1,2) and (0,2,3) both map vertex 0 to UV 5; with vertex 0
            // selected, UV 5 moves once, since the second add returns false.
            if (vertIndices.contains(f.a) && movedUVs.add(f.ua)) uvs.get(f.ua).uv.add(du, dv);
            if (vertIndices.contains(f.b) && movedUVs.add(f.ub)) uvs.get(f.ub).uv.add(du, dv);
            if (vertIndices.contains(f.c) && movedUVs.add(f.uc)) uvs.get(f.uc).uv.add(du, dv);
        }
    }

      public void dragUVIndices(java.util.Set<Integer> uvSet, float du, float dv) {
        if (uvSet == null || uvSet.isEmpty()) return;
        for (Integer idx : uvSet) {
            if (idx == null) continue;
            // Null entries and indices outside 0..uvs.size()-1 are skipped instead of throwing.
            if (idx < 0 || idx >= uvs.size()) continue;
            uvs.get(idx).uv.add(du, dv);
        }
    }

    public void invalidateBounds() {
        // No-op
    }
}
