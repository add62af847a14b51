/*
 * Holds a polygon as an ordered list of vertex indices into a mesh's vertex list, plus a material
 * index and a visibility flag; the triangle and quad tests simply check how many indices there
 * are.
 */
package com.draritix.objanim.workbench.editor.modeling;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon Face: Represented with vertex indices
 */
public class Face {

    /**
     * getVertexIndices returns this list itself, so a caller that edits it changes the face.
     */
    private List<Integer> vertexIndices = new ArrayList<>();
    private int materialIndex = 0;
    private boolean visible = true;

    public Face() {}

    /**
     * Indices are stored in argument order; called with no arguments it yields an empty face, like
     * the no-argument constructor.
     */
    public Face(int... vertexIndices) {
        for (int idx : vertexIndices) {
            this.vertexIndices.add(idx);
        }
    }

    public void addVertexIndex(int index) {
        vertexIndices.add(index);
    }

    public List<Integer> getVertexIndices() {
        return vertexIndices;
    }

    /**
     * Throws IndexOutOfBoundsException when i is outside 0 to count - 1.
     */
    public int getVertexIndex(int i) {
        return vertexIndices.get(i);
    }

    public int getVertexCount() {
        return vertexIndices.size();
    }

    public int getMaterialIndex() {
        return materialIndex;
    }

    public void setMaterialIndex(int idx) {
        this.materialIndex = idx;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    /**
     * The int is boxed and compared with equals, so the match is by value.
     */
    public boolean containsVertex(int vertexIndex) {
        return vertexIndices.contains(vertexIndex);
    }

    public boolean isTriangle() {
        return vertexIndices.size() == 3;
    }

    public boolean isQuad() {
        return vertexIndices.size() == 4;
    }

    /**
     * Copies the index list, so editing the clone's indices leaves this face unchanged.
     */
    @Override
    public Face clone() {
        Face cloned = new Face();
        cloned.vertexIndices = new ArrayList<>(this.vertexIndices);
        cloned.materialIndex = this.materialIndex;
        cloned.visible = this.visible;
        return cloned;
    }
}
