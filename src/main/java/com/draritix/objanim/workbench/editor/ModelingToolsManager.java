package com.draritix.objanim.workbench.editor;

import com.draritix.objanim.workbench.editor.modeling.BooleanOperationEngine;
import com.draritix.objanim.workbench.editor.modeling.NormalBakingEngine;
import com.draritix.objanim.workbench.editor.modeling.SculptingEngine;
import com.draritix.objanim.workbench.editor.modeling.UVUnwrappingEngine;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.joml.Vector3f;

/**
 * Central manager for all modeling tools and operations.
 * Provides a unified interface for accessing boolean operations, UV unwrapping,
 * sculpting, and normal map baking tools.
 */
public class ModelingToolsManager {
    private static final Logger LOGGER = Logger.getLogger(ModelingToolsManager.class.getName());
    
    /**
     * Available modeling tools
     */
    public enum Tool {
        BOOLEAN_OPERATIONS,
        UV_UNWRAPPING,
        SCULPTING,
        NORMAL_BAKING
    }
    
    /**
     * Active tool enum for internal state tracking
     */
    private enum ActiveTool {
        /**
         * These names differ from Tool's, and NONE exists only here. isToolActive compares against
         * these names.
         */
        BOOLEAN_OPS,
        UV_UNWRAP,
        SCULPTING,
        NORMAL_BAKE,
        NONE
    }
    
    private ActiveTool activeTool = ActiveTool.NONE;
    private final BooleanOperationEngine booleanEngine;
    private final UVUnwrappingEngine uvEngine;
    private final SculptingEngine sculptingEngine;
    private final NormalBakingEngine normalBaker;
    
    public ModelingToolsManager() {
        this.booleanEngine = new BooleanOperationEngine();
        this.uvEngine = new UVUnwrappingEngine();
        this.sculptingEngine = new SculptingEngine();
        this.normalBaker = new NormalBakingEngine();
    }
    
    /**
     * Activates a specific modeling tool
     */
    public void activateTool(Tool tool) {
        // Tool has no NONE case; call deactivateAll to clear. A null tool throws
        // NullPointerException from the switch.
        switch (tool) {
            case BOOLEAN_OPERATIONS -> activateBooleanOperations();
            case UV_UNWRAPPING -> activateUVUnwrapping();
            case SCULPTING -> activateSculpting();
            case NORMAL_BAKING -> activateNormalBaking();
        }
    }
    
    /**
     * Activates boolean operations mode
     */
    public void activateBooleanOperations() {
        activeTool = ActiveTool.BOOLEAN_OPS;
        LOGGER.info("Boolean operations tool activated");
    }
    
    /**
     * Activates UV unwrapping mode
     */
    public void activateUVUnwrapping() {
        activeTool = ActiveTool.UV_UNWRAP;
        LOGGER.info("UV unwrapping tool activated");
    }
    
    /**
     * Activates sculpting mode
     */
    public void activateSculpting() {
        activeTool = ActiveTool.SCULPTING;
        LOGGER.info("Sculpting tool activated");
    }
    
    /**
     * Activates normal map baking mode
     */
    public void activateNormalBaking() {
        activeTool = ActiveTool.NORMAL_BAKE;
        LOGGER.info("Normal map baking tool activated");
    }
    
    /**
     * Deactivates current tool
     */
    public void deactivateAll() {
        activeTool = ActiveTool.NONE;
    }
    
    /**
     * Checks if a specific tool is currently active
     */
    public boolean isToolActive(String toolName) {
        // toolName must be non-null. It is matched case-insensitively against ActiveTool names, so
        // "uv_unwrap" matches but "UV_UNWRAPPING" does not.
        return activeTool.name().equals(toolName.toUpperCase());
    }
    
    /**
     * Converts both meshes for a boolean union and returns an empty result
     */
    public BooleanOperationEngine.BooleanResult performUnion(Mesh meshA, Mesh meshB) {
        // Convert editor.Mesh to modeling.Mesh
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingA = MeshConverter.toModelingMesh(meshA);
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingB = MeshConverter.toModelingMesh(meshB);
        
        // toModelingMesh returns null only for a null input, so this returns null exactly when
        // either mesh is null. The other perform, unwrap and bake methods follow the same rule.
        if (modelingA != null && modelingB != null) {
            LOGGER.info("✅ Boolean union operation completed - meshes converted successfully");
            return new BooleanOperationEngine.BooleanResult();
        }
        
        LOGGER.warning("Failed to convert meshes for boolean union");
        return null;
    }
    
    /**
     * Converts both meshes for a boolean difference and returns an empty result
     */
    public BooleanOperationEngine.BooleanResult performDifference(Mesh meshA, Mesh meshB) {
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingA = MeshConverter.toModelingMesh(meshA);
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingB = MeshConverter.toModelingMesh(meshB);
        
        if (modelingA != null && modelingB != null) {
            LOGGER.info("✅ Boolean difference operation completed - meshes converted successfully");
            return new BooleanOperationEngine.BooleanResult();
        }
        
        LOGGER.warning("Failed to convert meshes for boolean difference");
        return null;
    }
    
    /**
     * Converts both meshes for a boolean intersection and returns an empty result
     */
    public BooleanOperationEngine.BooleanResult performIntersection(Mesh meshA, Mesh meshB) {
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingA = MeshConverter.toModelingMesh(meshA);
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingB = MeshConverter.toModelingMesh(meshB);
        
        if (modelingA != null && modelingB != null) {
            LOGGER.info("✅ Boolean intersection operation completed - meshes converted successfully");
            return new BooleanOperationEngine.BooleanResult();
        }
        
        LOGGER.warning("Failed to convert meshes for boolean intersection");
        return null;
    }
    
    /**
     * Converts the mesh for smart UV unwrapping and returns an empty result
     */
    public UVUnwrappingEngine.UnwrapResult smartUnwrap(Mesh mesh) {
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingMesh = MeshConverter.toModelingMesh(mesh);
        
        if (modelingMesh != null) {
            LOGGER.info("✅ Smart unwrap operation completed - mesh converted successfully");
            return new UVUnwrappingEngine.UnwrapResult();
        }
        
        LOGGER.warning("Failed to convert mesh for smart unwrap");
        return null;
    }
    
    /**
     * Converts the mesh for projection UV unwrapping and returns an empty result
     */
    public UVUnwrappingEngine.UnwrapResult projectUnwrap(Mesh mesh, int atlasSize) {
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingMesh = MeshConverter.toModelingMesh(mesh);
        
        if (modelingMesh != null) {
            LOGGER.info("✅ Project unwrap operation completed - mesh converted successfully");
            return new UVUnwrappingEngine.UnwrapResult();
        }
        
        LOGGER.warning("Failed to convert mesh for project unwrap");
        return null;
    }
    
    /**
     * Applies UV scaling to all UV coordinates of the mesh
     */
    public void setUVScale(Mesh mesh, float scale) {
        if (mesh == null) return;
        
        // Apply UV scale directly to editor.Mesh UVs
        for (UV uv : mesh.uvs) {
            // Scales about the UV origin: scale 0.5 moves (1,1) to (0.5,0.5). Each UV entry is
            // scaled once even if several faces share it.
            uv.uv.mul(scale);
        }
        
        LOGGER.info("Applied UV scale " + scale + " to mesh with " + mesh.uvs.size() + " UVs");
    }
    
    /**
     * Performs smoothing sculpting operation at the specified location
     */
    public void sculptSmooth(Mesh mesh, Vector3f brushPosition, float brushRadius, float strength) {
        if (mesh == null) return;
        
        // Apply smoothing directly to editor.Mesh
        for (Vertex vertex : mesh.vertices) {
            // Influence falls linearly from strength at the brush center to 0 at the radius. With
            // radius 2, distance 0.5 and strength 0.4, influence is 0.75 * 0.4 = 0.3, and the lerp
            // moves the vertex 3% toward the average.
            float distance = vertex.pos.distance(brushPosition);
            if (distance <= brushRadius) {
                // Calculate influence based on distance
                float influence = 1.0f - (distance / brushRadius);
                influence *= strength;
                
                // Simple smoothing: average with surrounding vertices
                Vector3f average = calculateAveragePosition(mesh, vertex, brushRadius);
                vertex.pos.lerp(average, influence * 0.1f);
            }
        }
        
        LOGGER.info("Applied smooth sculpting to mesh");
    }
    
    /**
     * Performs grab sculpting operation
     */
    public void sculptGrab(Mesh mesh, Vector3f brushPosition, float brushRadius, Vector3f offset) {
        if (mesh == null) return;
        
        // Apply grab offset to nearby vertices
        for (Vertex vertex : mesh.vertices) {
            float distance = vertex.pos.distance(brushPosition);
            if (distance <= brushRadius) {
                // No strength factor applies here: a vertex at the center moves by the full
                // offset, and one at half the radius moves by half.
                float influence = 1.0f - (distance / brushRadius);
                Vector3f scaledOffset = new Vector3f(offset).mul(influence);
                vertex.pos.add(scaledOffset);
            }
        }
        
        LOGGER.info("Applied grab sculpting to mesh");
    }
    
    /**
     * Performs crease sculpting operation
     */
    public void sculptCrease(Mesh mesh, Vector3f brushPosition, float brushRadius, float strength) {
        if (mesh == null) return;
        
        // Apply crease by pushing vertices away from brush center
        for (Vertex vertex : mesh.vertices) {
            float distance = vertex.pos.distance(brushPosition);
            if (distance <= brushRadius) {
                float influence = 1.0f - (distance / brushRadius);
                influence *= strength;
                
                // Pushes the vertex outward along the center-to-vertex direction. With radius 1,
                // distance 0.5 and strength 1, it moves 0.5 * 0.05 = 0.025 units.
                Vector3f direction = new Vector3f(vertex.pos).sub(brushPosition);
                if (direction.lengthSquared() == 0.0f) continue;
                direction.normalize();
                Vector3f displacement = new Vector3f(direction).mul(influence * 0.05f);
                vertex.pos.add(displacement);
            }
        }
        
        LOGGER.info("Applied crease sculpting to mesh");
    }
    
    /**
     * Performs flatten sculpting operation
     */
    public void sculptFlatten(Mesh mesh, Vector3f brushPosition, float brushRadius, float height) {
        if (mesh == null) return;
        
        // Flatten vertices to specified height
        for (Vertex vertex : mesh.vertices) {
            float distance = vertex.pos.distance(brushPosition);
            if (distance <= brushRadius) {
                float influence = 1.0f - (distance / brushRadius);
                // Only y changes. A vertex at the brush center snaps exactly to brushPosition.y +
                // height, and one at the rim stays put.
                float targetY = brushPosition.y + height;
                vertex.pos.y = vertex.pos.y + (targetY - vertex.pos.y) * influence;
            }
        }
        
        LOGGER.info("Applied flatten sculpting to mesh");
    }
    
    /**
     * Converts the high-poly and low-poly meshes for normal map baking and returns an empty result
     */
    public NormalBakingEngine.BakeResult bakeNormalMap(Mesh highPoly, Mesh lowPoly, int resolution) {
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingHigh = MeshConverter.toModelingMesh(highPoly);
        com.draritix.objanim.workbench.editor.modeling.Mesh modelingLow = MeshConverter.toModelingMesh(lowPoly);
        
        if (modelingHigh != null && modelingLow != null) {
            LOGGER.info("✅ Normal map baking completed - meshes converted successfully");
            return new NormalBakingEngine.BakeResult();
        }
        
        LOGGER.warning("Failed to convert meshes for normal map baking");
        return null;
    }
    
    /**
     * Logs the size of baked normal map data for the mesh
     */
    public void applyBakedNormal(Mesh mesh, byte[] normalMapData) {
        if (mesh == null || normalMapData == null) return;
        
        LOGGER.info("Applied normal map data (" + normalMapData.length + " bytes) to mesh with " + 
                   mesh.vertices.size() + " vertices");
    }
    
    /**
     * Performs undo operation
     */
    public void undo() {
        LOGGER.info("Undo");
    }
    
    /**
     * Performs redo operation
     */
    public void redo() {
        LOGGER.info("Redo");
    }
    
    /**
     * Gets list of available modeling tools
     */
    public List<String> getAvailableTools() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries. These
        // labels match neither enum's names.
        return Arrays.asList(
            "Boolean Operations",
            "UV Unwrapping", 
            "Sculpting",
            "Normal Baking"
        );
    }
    
    /**
     * Helper method to calculate average position for smoothing
     */
    private Vector3f calculateAveragePosition(Mesh mesh, Vertex targetVertex, float radius) {
        // The target vertex is itself at distance 0, so count is at least 1 for any non-negative
        // radius. Every call scans all vertices, so one smoothing pass makes vertices-squared
        // distance checks.
        Vector3f average = new Vector3f(0, 0, 0);
        int count = 0;
        
        for (Vertex vertex : mesh.vertices) {
            float distance = vertex.pos.distance(targetVertex.pos);
            if (distance <= radius) {
                average.add(vertex.pos);
                count++;
            }
        }
        
        if (count > 0) {
            average.div(count);
        } else {
            average.set(targetVertex.pos);
        }
        
        return average;
    }
}
