package com.draritix.objanim.workbench.editor.modeling;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Polygon Mesh for the modeling tools: vertices with optional UVs and n-gon faces.
 */
public class Mesh {

    private String name = "";
    private List<Vertex> vertices = new ArrayList<>();
    private List<Face> faces = new ArrayList<>();

    public Mesh() {}

    public void setName(String name) {
        this.name = name;
    }

    public void addVertex(Vertex vertex) {
        vertices.add(vertex);
    }

    public void addFace(Face face) {
        faces.add(face);
    }

    /**
     * Like Face.getVertexIndices, these return the mesh's own lists, not copies.
     */
    public List<Vertex> getVertices() {
        return vertices;
    }

    public List<Face> getFaces() {
        return faces;
    }

    @Override
    public Mesh clone() {
        Mesh cloned = new Mesh();
        cloned.name = this.name;
        for (Vertex v : vertices) {
            Vertex copy = new Vertex(v.position.x, v.position.y, v.position.z);
            copy.uv = v.uv != null ? new Vector2f(v.uv) : null;
            cloned.vertices.add(copy);
        }
        for (Face f : faces) cloned.faces.add(f.clone());
        return cloned;
    }

    public static class Vertex {
        public Vector3f position;
        /**
         * Null until the vertex has been given a UV.
         */
        public Vector2f uv;

        public Vertex(float x, float y, float z) {
            this.position = new Vector3f(x, y, z);
        }
    }
}
