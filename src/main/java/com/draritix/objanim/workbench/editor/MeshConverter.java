package com.draritix.objanim.workbench.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Utility class for converting between legacy editor.Mesh and new modeling.Mesh formats.
 * Supports the integration of modeling tools with the existing editor system.
 */
public class MeshConverter {
    private static final Logger LOGGER = Logger.getLogger(MeshConverter.class.getName());
    
    /**
     * Converts a legacy editor.Mesh to the new modeling.Mesh format
     */
    public static com.draritix.objanim.workbench.editor.modeling.Mesh toModelingMesh(Mesh editorMesh) {
        if (editorMesh == null) return null;
        
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingMesh = 
            new com.draritix.objanim.workbench.editor.modeling.Mesh();
        modelingMesh.setName("ConvertedMesh");
        
        // Convert vertices
        for (int i = 0; i < editorMesh.vertices.size(); i++) {
            Vertex editorVertex = editorMesh.vertices.get(i);
            
            // Convert position
            Vector3f pos = new Vector3f(editorVertex.pos);
            com.draritix.objanim.workbench.editor.modeling.Mesh.Vertex modelingVertex = 
                new com.draritix.objanim.workbench.editor.modeling.Mesh.Vertex(pos.x, pos.y, pos.z);
            
            // Try to find corresponding UV coordinate
            if (!editorMesh.uvs.isEmpty() && findUVForVertex(editorMesh, i) != null) {
                Vector2f uv = findUVForVertex(editorMesh, i);
                modelingVertex.uv = new Vector2f(uv);
            }
            
            modelingMesh.addVertex(modelingVertex);
        }
        
        // Convert faces
        for (Face editorFace : editorMesh.faces) {
            // Only vertex indices carry over; the face's UV indices are dropped.
            com.draritix.objanim.workbench.editor.modeling.Face modelingFace = 
                new com.draritix.objanim.workbench.editor.modeling.Face(
                    editorFace.a, editorFace.b, editorFace.c);
            
            modelingMesh.addFace(modelingFace);
        }
        
        LOGGER.info("Converted editor.Mesh to modeling.Mesh: " + 
                   editorMesh.vertices.size() + " vertices, " + 
                   editorMesh.faces.size() + " faces");
        
        return modelingMesh;
    }
    
    /**
     * Converts a new modeling.Mesh back to legacy editor.Mesh format
     */
    public static Mesh toEditorMesh(com.draritix.objanim.workbench.editor.modeling.Mesh modelingMesh) {
        if (modelingMesh == null) return null;
        
        Mesh editorMesh = new Mesh();
        
        // Convert vertices and create corresponding UV coordinates
        List<UV> uvList = new ArrayList<>();
        
        // Each vertex gets exactly one UV, so UV index i matches vertex index i. The faces below
        // depend on this to reuse vertex indices as UV indices.
        for (com.draritix.objanim.workbench.editor.modeling.Mesh.Vertex modelingVertex : modelingMesh.getVertices()) {
            Vector3f pos = new Vector3f(modelingVertex.position);
            editorMesh.addVertex(pos);
            
            // Create UV coordinate
            Vector2f uv = modelingVertex.uv != null ? 
                new Vector2f(modelingVertex.uv) : new Vector2f(0, 0);
            uvList.add(new UV(uv));
        }
        
        // Add UV coordinates to editor mesh
        for (UV uv : uvList) {
            editorMesh.uvs.add(uv);
        }
        
        // Convert faces
        for (com.draritix.objanim.workbench.editor.modeling.Face modelingFace : modelingMesh.getFaces()) {
            List<Integer> indices = modelingFace.getVertexIndices();
            // Faces with fewer than three indices are dropped.
            if (indices.size() >= 3) {
                // Faces with more than three indices are split into a triangle fan
                for (int i = 1; i + 1 < indices.size(); i++) {
                    editorMesh.addTri(
                        indices.get(0), indices.get(i), indices.get(i + 1),
                        indices.get(0), indices.get(i), indices.get(i + 1) // Use same indices for UV coords
                    );
                }
            }
        }
        
        LOGGER.info("Converted modeling.Mesh to editor.Mesh: " + 
                   editorMesh.vertices.size() + " vertices, " + 
                   editorMesh.faces.size() + " faces");
        
        return editorMesh;
    }
    
    /**
     * Helper method to find UV coordinate for a given vertex index
     */
    private static Vector2f findUVForVertex(Mesh mesh, int vertexIndex) {
        // Find which triangle uses this vertex and get its UV coordinate
        for (Face face : mesh.faces) {
            // Faces are scanned in list order and the first corner matching vertexIndex wins. UV
            // indices past the end of uvs are passed over.
            if (face.a == vertexIndex && face.ua < mesh.uvs.size()) {
                return new Vector2f(mesh.uvs.get(face.ua).uv);
            } else if (face.b == vertexIndex && face.ub < mesh.uvs.size()) {
                return new Vector2f(mesh.uvs.get(face.ub).uv);
            } else if (face.c == vertexIndex && face.uc < mesh.uvs.size()) {
                return new Vector2f(mesh.uvs.get(face.uc).uv);
            }
        }
        return new Vector2f(0, 0); // Default UV coordinate
    }
    
    /**
     * Creates a copy of an editor.Mesh for modeling tools
     */
    public static Mesh copyEditorMesh(Mesh original) {
        // Null in gives null out; copyModelingMesh behaves the same way.
        return original != null ? original.deepCopy() : null;
    }
    
    /**
     * Creates a copy of a modeling.Mesh
     */
    public static com.draritix.objanim.workbench.editor.modeling.Mesh copyModelingMesh(com.draritix.objanim.workbench.editor.modeling.Mesh original) {
        return original != null ? original.clone() : null;
    }
}
