package com.draritix.objanim.workbench.client;

import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.steve.SteveAnimationMapper;
import com.draritix.objanim.common.steve.SteveCustomizationData;
import com.draritix.objanim.common.steve.StevePBRMaterial;
import com.draritix.objanim.workbench.client.render.MeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Renders Steve customizations with PBR materials
 * Handles body part visibility, materials, and animation transforms
 */
public class SteveRenderer {
    private static final Logger LOGGER = Logger.getLogger(SteveRenderer.class.getName());
    
    private final MeshRenderer meshRenderer;
    private final Map<UUID, CachedSteveGeometry> geometryCache = new HashMap<>();
    private final SteveAnimationMapper animationMapper;
    
    /**
     * Create a new Steve renderer
     */
    public SteveRenderer(MeshRenderer meshRenderer) {
        this.meshRenderer = meshRenderer;
        this.animationMapper = new SteveAnimationMapper();
    }
    
    /**
     * Render Steve with customizations and animations
     * 
     * @param poseStack Transformation matrix stack
     * @param bufferSource Buffer source for drawing
     * @param playerId UUID of player
     * @param steve Steve customization data
     * @param activity Current animation activity
     * @param tick Animation tick counter
     * @param light Light level
     */
    public void renderCustomSteve(PoseStack poseStack, MultiBufferSource bufferSource,
            UUID playerId, SteveCustomizationData steve, SteveAnimationMapper.Activity activity, 
            int tick, int light) {
        
        // The method returns before any push, so the pose stack is left balanced.
        if (steve == null || steve.getCustomModel() == null) {
            return;
        }
        
        // The outer push and pop leave the caller's pose unchanged after all parts are drawn.
        poseStack.pushPose();
        
        // Get animation frame
        Map<String, SteveAnimationMapper.BoneTransform> animationFrames = 
            animationMapper.getAnimationFrame(activity, tick);
        
        // Render each visible body part
        for (String partName : steve.getBodyParts().keySet()) {
            SteveCustomizationData.BodyPartConfig part = steve.getBodyPart(partName);
            if (part == null || !part.visible) {
                continue;  // Skip invisible parts
            }
            
            // Each part gets its own push, so one part's animation does not carry into the next.
            poseStack.pushPose();
            
            // Apply animation transformation
            SteveAnimationMapper.BoneTransform transform = 
                animationFrames.getOrDefault(partName, new SteveAnimationMapper.BoneTransform());
            applyAnimationTransform(transform, poseStack);
            
            steve.getMaterial(partName);
            
            // Render part geometry
            renderBodyPart(playerId, steve, partName, poseStack, bufferSource, light);
            
            poseStack.popPose();
        }
        
        poseStack.popPose();
    }
    
    /**
     * Apply animation transformation to pose stack
     */
    private void applyAnimationTransform(SteveAnimationMapper.BoneTransform transform, PoseStack poseStack) {
        // Apply translation
        if (transform.offsetX != 0 || transform.offsetY != 0 || transform.offsetZ != 0) {
            // Translation is applied first, then rotation about X, Y and Z in that order, all in
            // degrees. Reordering these changes the result, because rotations do not commute. Zero
            // components are skipped.
            poseStack.translate(transform.offsetX, transform.offsetY, transform.offsetZ);
        }
        
        // Apply rotation
        if (transform.rotationX != 0) {
            poseStack.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
        }
        if (transform.rotationY != 0) {
            poseStack.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
        }
        if (transform.rotationZ != 0) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
        }
    }
    
    /**
     * Render a single body part with custom material
     */
    private void renderBodyPart(UUID playerId, SteveCustomizationData steve, String partName, 
            PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        
        SteveCustomizationData.BodyPartConfig part = steve.getBodyPart(partName);
        if (part == null || !part.visible) {
            return;
        }
        
        // Get material for part
        StevePBRMaterial material = steve.getMaterial(partName);
        
        poseStack.pushPose();
        
        // Get or create cached geometry
        CachedSteveGeometry geometry = getOrCreateGeometry(playerId, steve);
        
        // This is null when the entry was built without a model, because no part lists are seeded
        // then. The material is applied only to parts that have faces.
        List<Integer> partIndices = geometry.partIndices.get(partName);
        if (partIndices != null && !partIndices.isEmpty()) {
            // Apply material properties
            applyPBRMaterial(material);
        }
        
        poseStack.popPose();
    }
    
    /**
     * Log the PBR material properties of a part
     */
    private void applyPBRMaterial(StevePBRMaterial material) {
        if (material == null) {
            return;
        }
        
        LOGGER.fine("Applying PBR material: " + material.getPartName() + " roughness=" + 
            material.getRoughness() + " metallic=" + material.getMetallic());
    }
    
    /**
     * Get or create cached geometry for a player
     */
    private CachedSteveGeometry getOrCreateGeometry(UUID playerId, SteveCustomizationData steve) {
        CachedSteveGeometry geometry = geometryCache.get(playerId);
        
        // A missing entry or one older than 60 seconds is rebuilt and replaces the old entry under
        // the same UUID.
        if (geometry == null || geometry.isInvalid(steve)) {
            geometry = createGeometry(playerId, steve);
            geometryCache.put(playerId, geometry);
        }
        
        return geometry;
    }
    
    /**
     * Create geometry cache for Steve model (optimize rendering)
     */
    private CachedSteveGeometry createGeometry(UUID playerId, SteveCustomizationData steve) {
        CachedSteveGeometry geometry = new CachedSteveGeometry(playerId);
        
        OBJModel model = steve.getCustomModel();
        // Returning here leaves partIndices empty, so every lookup of a part name yields null.
        if (model == null) {
            return geometry;
        }
        
        // Initialize part indices for all body parts
        String[] bodyParts = {"head", "body", "leftArm", "rightArm", "leftLeg", "rightLeg"};
        for (String partName : bodyParts) {
            geometry.partIndices.put(partName, new ArrayList<>());
        }
        
        // Parse OBJ model to extract face indices per group
        try {
            // Get all face indices from the model
            model.getAllFaceIndices();
            
            // Build face-to-group mapping based on OBJ group markers
            Map<String, List<Integer>> groupedFaces = parseOBJGroups(model);
            
            // Distribute faces to body parts
            for (Map.Entry<String, List<Integer>> entry : groupedFaces.entrySet()) {
                String groupName = entry.getKey();
                if (geometry.partIndices.containsKey(groupName)) {
                    // This replaces the seeded empty list with the group's list.
                    geometry.partIndices.put(groupName, entry.getValue());
                    LOGGER.fine("Loaded " + entry.getValue().size() + " faces for group: " + groupName);
                }
            }
            
            LOGGER.fine("Geometry cache created with " + geometry.partIndices.size() + " body parts");
        } catch (Exception e) {
            LOGGER.warning("Failed to parse OBJ geometry: " + e.getMessage());
            
            // Fallback: initialize empty lists for each part
            for (String partName : bodyParts) {
                geometry.partIndices.put(partName, new ArrayList<>());
            }
        }
        
        return geometry;
    }
    
    /**
     * Parse OBJ model and extract face indices per group/part
     * 
     * @param model The OBJModel to parse
     * @return Map of group name to list of face indices
     */
    private Map<String, List<Integer>> parseOBJGroups(OBJModel model) {
        // If getFacesForGroup throws partway through, the map holds only the groups read before
        // the failure. The caller then keeps its seeded empty lists for the rest.
        Map<String, List<Integer>> groupedFaces = new HashMap<>();
        
        try {
            // Try to get face indices by group using model's group system
            String[] bodyParts = {"head", "body", "leftArm", "rightArm", "leftLeg", "rightLeg"};
            
            for (String part : bodyParts) {
                List<Integer> faces = model.getFacesForGroup(part);
                // Null and empty results both become an empty list, so each part handled here maps
                // to a non-null list.
                if (faces != null && !faces.isEmpty()) {
                    groupedFaces.put(part, faces);
                } else {
                    // No faces for this group
                    groupedFaces.put(part, new ArrayList<>());
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Error parsing OBJ groups: " + e.getMessage());
        }
        
        return groupedFaces;
    }
    
    /**
     * Invalidate cached geometry for a player
     */
    public void invalidateCache(UUID playerId) {
        // The next render for this player rebuilds the entry.
        geometryCache.remove(playerId);
    }
    
    /**
     * Clear all cached geometries
     */
    public void clearCache() {
        geometryCache.clear();
    }
    
    /**
     * Render Steve shadow (simpler than full render)
     */
    public void renderShadow(PoseStack poseStack, SteveCustomizationData steve) {
        LOGGER.fine("Rendering shadow for Steve: " + steve.getCustomModelName());
    }
    
    /**
     * Calculate LOD (Level of Detail) based on distance
     */
    public int calculateLOD(float distance) {
        // Each bound is exclusive. For example, 5 gives 0, exactly 10 gives 1, 45 gives 2, and 60
        // or more gives 3. Negative distances give 0. NaN fails every comparison and gives 3.
        if (distance < 10.0f) return 0;      // Full detail
        if (distance < 30.0f) return 1;      // Medium detail
        if (distance < 60.0f) return 2;      // Low detail
        return 3;                             // Very low detail
    }
    
    /**
     * Apply Level of Detail optimization
     */
    public void applyLOD(int lodLevel, CachedSteveGeometry geometry) {
        LOGGER.fine("Applying LOD level: " + lodLevel);
    }
    
    /**
     * Cache entry for Steve geometry
     */
    public static class CachedSteveGeometry {
        public UUID playerId;
        public long createdTime;
        public Map<String, List<Integer>> partIndices = new HashMap<>();
        public Map<String, Object> gpuData = new HashMap<>();
        
        public CachedSteveGeometry(UUID playerId) {
            this.playerId = playerId;
            this.createdTime = System.currentTimeMillis();
        }
        
        public boolean isInvalid(SteveCustomizationData steve) {
            // Cache invalid if it's more than 60 seconds old
            long age = System.currentTimeMillis() - createdTime;
            // Only age decides validity. The comparison is strict, so an entry exactly 60000 ms
            // old is still reused.
            return age > 60000;
        }
    }
    
    /**
     * Render batch for Steve parts
     */
    public static class RenderBatch {
        public String partName;
        public List<Integer> faces;
        public StevePBRMaterial material;
        public Matrix4f transform;
        
        public RenderBatch(String partName) {
            this.partName = partName;
            this.faces = new ArrayList<>();
        }
    }
    
    @Override
    public String toString() {
        return "SteveRenderer{" +
            "cachedGeometries=" + geometryCache.size() +
            ", animationMapper=" + animationMapper +
            '}';
    }
}
