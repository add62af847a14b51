package com.draritix.objanim.workbench.editor;

import com.draritix.objanim.client.ImportedTextureManager;
import com.draritix.objanim.client.gui.OBJPartAnimatorScreen;
import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.ImportFolderManager;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.workbench.client.texture.DynamicTexture2D;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Transfer Manager between Workbench and the Animation Mode
 */
public class RiggingTransferManager {
    private static final Logger LOGGER = Logger.getLogger(RiggingTransferManager.class.getName());
    
    /**
     * Available Animator modes for transfer
     */
    public enum TransferTarget {
        /**
         * Each constant needs a branch in every switch here. A switch expression over this enum
         * without a default will not compile if a branch is missing.
         */
        ITEM("Item Animation"),
        BLOCK("Block Animation"), 
        ENTITY("Entity Animation"),
        STEVE("Steve Mode Animation");
        
        private final String displayName;
        
        TransferTarget(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Loads the workbench meshes into the animator screen and opens it.
     * 
     * @param meshes Workbench meshes
     * @param texture optional texture
     * @param target Animation target
     * @param parentScreen return destination screen
     */
    public static void transferToAnimator(List<Mesh> meshes, 
                                        DynamicTexture2D texture, 
                                        TransferTarget target, 
                                        Screen parentScreen) {
        
        // Every failure below is logged and swallowed, including a null meshes list or target. The
        // caller stays on its current screen because setScreen is reached only at the end.
        try {
            LOGGER.info("🎯 DIRECT TRANSFER: Loading " + meshes.size() + " meshes into " + 
                       target.getDisplayName() + " Animator");
            
            // 1. PREPARATION: Configure the editor mode for the target
            configureEditorModeForTarget(target);
            
            // 2. CONVERSION: Convert workbench meshes to an OBJModel
            OBJModel animationModel = convertMeshesToOBJModel(meshes, texture, target);
            // Null comes only when the conversion setup itself throws. Bad faces or meshes are
            // skipped inside it, so a partial or empty model still opens the animator.
            if (animationModel == null) {
                LOGGER.warning("❌ Model conversion failed - cannot proceed");
                return;
            }
            
            // 3. FINAL STEP: Open the animator screen
            String activity = getDefaultActivity(target);
            String modelPath = generateModelPath(target);
            
            OBJPartAnimatorScreen animatorScreen = new OBJPartAnimatorScreen(
                parentScreen, animationModel, activity, modelPath);
            
            // Force the converted model onto the screen
            animatorScreen.setLoadedModel(animationModel);
            
            // The screen switch comes last so that a failure in any earlier step leaves the
            // current screen in place.
            Minecraft.getInstance().setScreen(animatorScreen);
            
            LOGGER.info("✅ TRANSFER COMPLETE: " + animationModel.getParts().size() + " parts loaded → " + 
                       target.getDisplayName() + " Animation Mode");
            
        } catch (Exception e) {
            LOGGER.severe("❌ TRANSFER FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Convert workbench meshes to OBJModel, one part per mesh
     */
    private static OBJModel convertMeshesToOBJModel(List<Mesh> meshes, 
                                                  DynamicTexture2D texture, 
                                                  TransferTarget target) {
        
        try {
            OBJModel model = new OBJModel();
            
            // Create texture resource location
            ResourceLocation textureLocation = getTextureResourceLocation(texture, target);
            
            // Part names follow list position, so the third mesh in the list becomes "part_2".
            int partIndex = 0;
            for (Mesh mesh : meshes) {
                String partName = "part_" + partIndex;
                
                convertMeshToTriangles(model, mesh, partName, textureLocation);
                
                partIndex++;
            }
            
            // Model properties for target mode
            model.setRenderMode(getRenderModeForTarget(target));
            
            LOGGER.info("Model conversion complete - Parts: " + model.getParts().size());
            return model;
            
        } catch (Exception e) {
            LOGGER.severe("Failed to convert meshes to OBJModel: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Adds each triangle face of the mesh to the model under the given part name
     */
    private static void convertMeshToTriangles(OBJModel model, Mesh mesh, String partName, ResourceLocation texture) {
        // The outer catch covers a mesh whose lists cannot be read. The inner catch lets a single
        // bad face be skipped without dropping the rest of the mesh.
        try {
            // Use mesh faces and vertices (public fields)
            List<Vertex> vertices = mesh.vertices;
            List<Face> faces = mesh.faces;
            List<UV> uvs = mesh.uvs;
            
            LOGGER.fine("Converting mesh '" + partName + "' - Vertices: " + vertices.size() + ", Faces: " + faces.size());
            
            for (Face face : faces) {
                try {
                    int idx0 = face.a;
                    int idx1 = face.b;
                    int idx2 = face.c;
                    int uvIdx0 = face.ua;
                    int uvIdx1 = face.ub;
                    int uvIdx2 = face.uc;
                    
                    // Check vertex indices validity
                    if (idx0 < 0 || idx0 >= vertices.size() ||
                        idx1 < 0 || idx1 >= vertices.size() ||
                        idx2 < 0 || idx2 >= vertices.size()) {
                        LOGGER.warning("Invalid vertex indices in face, skipping");
                        continue;
                    }
                    
                    Vertex v0 = vertices.get(idx0);
                    Vertex v1 = vertices.get(idx1);
                    Vertex v2 = vertices.get(idx2);
                    
                    // Vertices - position
                    float[] pos0 = {v0.pos.x, v0.pos.y, v0.pos.z};
                    float[] pos1 = {v1.pos.x, v1.pos.y, v1.pos.z};
                    float[] pos2 = {v2.pos.x, v2.pos.y, v2.pos.z};
                    
                    // Default UV coordinates
                    float[] uv0 = {0.0f, 0.0f};
                    float[] uv1 = {1.0f, 0.0f};
                    float[] uv2 = {0.5f, 1.0f}; // Third point of triangle
                    
                    // Use the face's UV indices when they are valid
                    if (uvIdx0 >= 0 && uvIdx0 < uvs.size()) {
                        uv0 = new float[]{uvs.get(uvIdx0).uv.x, uvs.get(uvIdx0).uv.y};
                    }
                    if (uvIdx1 >= 0 && uvIdx1 < uvs.size()) {
                        uv1 = new float[]{uvs.get(uvIdx1).uv.x, uvs.get(uvIdx1).uv.y};
                    }
                    if (uvIdx2 >= 0 && uvIdx2 < uvs.size()) {
                        uv2 = new float[]{uvs.get(uvIdx2).uv.x, uvs.get(uvIdx2).uv.y};
                    }
                    
                    // Add triangle to OBJModel
                    model.addTriangle(pos0, uv0, pos1, uv1, pos2, uv2, texture, partName);
                        
                } catch (Exception e) {
                    LOGGER.warning("Error processing face in mesh '" + partName + "': " + e.getMessage());
                }
            }
            
        } catch (Exception e) {
            LOGGER.warning("Error converting mesh '" + partName + "': " + e.getMessage());
        }
    }
    
    /**
     * Create ResourceLocation for workbench texture
     */
    private static ResourceLocation getTextureResourceLocation(DynamicTexture2D texture, TransferTarget target) {
        try {
            // Only a texture with image data is saved. Otherwise, or when saving fails, the
            // per-target default below is used.
            if (texture != null && texture.image() != null) {
                ResourceLocation saved = saveTextureForTarget(texture, target);
                if (saved != null) {
                    return saved;
                }
            }
            
            // Fallback textures for each target
            return switch (target) {
                case ITEM -> ResourceLocation.parse("objanim:textures/item/default.png");
                case BLOCK -> ResourceLocation.parse("objanim:textures/block/default.png"); 
                case ENTITY -> ResourceLocation.parse("objanim:textures/entity/default.png");
                case STEVE -> ResourceLocation.parse("objanim:textures/entity/steve.png");
            };
            
        } catch (Exception e) {
            LOGGER.warning("Failed to get texture location: " + e.getMessage());
            // This texture is the same for every target, unlike the per-target defaults above.
            return ResourceLocation.parse("objanim:textures/entity/cube_front.png"); // fallback
        }
    }
    
    /**
     * Writes the texture into the target's import folder and registers it as imported textures
     * are; returns its location, or null when it could not be written or registered
     */
    private static ResourceLocation saveTextureForTarget(DynamicTexture2D texture, TransferTarget target) {
        try {
            String subfolder = switch (target) {
                case ITEM -> "item";
                case BLOCK -> "block";
                case ENTITY -> "entity";
                case STEVE -> "entity"; // Steve also entity
            };
            
            // The millisecond timestamp separates calls. Two calls with the same target in the
            // same millisecond produce the same name.
            String filename = "workbench_" + target.name().toLowerCase() + "_" + System.currentTimeMillis() + ".png";
            File file = new File(new File(ImportFolderManager.getBaseImportDir(), subfolder), filename);
            file.getParentFile().mkdirs();
            texture.saveToFile(file);
            
            LOGGER.fine("Texture saved to: " + file);
            return ImportedTextureManager.registerTextureFromFile(file, subfolder);
            
        } catch (Exception e) {
            LOGGER.warning("Failed to save texture: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Render mode for the target
     */
    private static OBJModel.RenderMode getRenderModeForTarget(TransferTarget target) {
        return switch (target) {
            case ITEM -> OBJModel.RenderMode.CUTOUT;
            case BLOCK -> OBJModel.RenderMode.SOLID;
            case ENTITY -> OBJModel.RenderMode.CUTOUT_NOCULL;
            // STEVE shares the ENTITY render mode.
            case STEVE -> OBJModel.RenderMode.CUTOUT_NOCULL; // Steve is like entity
        };
    }
    
    /**
     * Default activity for the target
     */
    private static String getDefaultActivity(TransferTarget target) {
        // Items and blocks get numbered activity names, while both entity targets start on "idle".
        return switch (target) {
            case ITEM -> "ItemAnim1";
            case BLOCK -> "BlockAnim1";
            case ENTITY -> "idle";
            case STEVE -> "idle";
        };
    }
    
    /**
     * Model path generation for the target
     */
    private static String generateModelPath(TransferTarget target) {
        long timestamp = System.currentTimeMillis();
        // This uses the lower-cased enum name, not the display name. For example, BLOCK at millis
        // 12345 gives "workbench/block_12345".
        return "workbench/" + target.name().toLowerCase() + "_" + timestamp;
    }
    
    /**
     * Editor mode configuration for the target
     */
    private static void configureEditorModeForTarget(TransferTarget target) {
        try {
            EditorModeManager.Mode targetMode = switch (target) {
                case ITEM -> EditorModeManager.Mode.ITEM;
                case BLOCK -> EditorModeManager.Mode.BLOCK; 
                case ENTITY -> EditorModeManager.Mode.ENTITY;
                case STEVE -> EditorModeManager.Mode.STEVE;
            };
            
            // The mode is set before conversion, so it stays changed even if the conversion or the
            // screen opening later fails.
            EditorModeManager.set(targetMode);
            
        } catch (Exception e) {
            LOGGER.warning("Failed to configure editor mode: " + e.getMessage());
        }
    }
    
    /**
     * QUICK TRANSFER - Uses the mode set in the editor
     */
    public static void quickTransfer(List<Mesh> meshes, DynamicTexture2D texture, Screen parentScreen) {
        // This reads the editor's current mode and falls back to ENTITY if reading it throws.
        TransferTarget target = getCurrentAnimationTarget();
        LOGGER.info("🚀 QUICK TRANSFER: Using " + target.getDisplayName() + " mode");
        transferToAnimator(meshes, texture, target, parentScreen);
    }
    
    /**
     * QUICK TRANSFER - With manually specified target
     * Overrides the mode set in the editor
     */
    public static void quickTransfer(List<Mesh> meshes, DynamicTexture2D texture, Screen parentScreen, TransferTarget target) {
        LOGGER.info("🚀 QUICK TRANSFER: Using selected " + target.getDisplayName() + " mode");
        transferToAnimator(meshes, texture, target, parentScreen);
    }
    
    /**
     * DIRECT: Workbench → Animator, using the current editor mode
     */
    public static void directAnimatorIntegration(List<Mesh> workbenchMeshes, 
                                               DynamicTexture2D workbenchTexture,
                                               Screen sourceScreen) {
        
        LOGGER.info("🎨 DIRECT INTEGRATION: Workbench → Pivot Point Animator");
        
        // Direct transfer using quickTransfer
        quickTransfer(workbenchMeshes, workbenchTexture, sourceScreen);
    }
    
    /**
     * Get current animation target from EditorModeManager
     */
    private static TransferTarget getCurrentAnimationTarget() {
        try {
            // A null mode makes the switch throw, which the catch turns into ENTITY.
            EditorModeManager.Mode currentMode = EditorModeManager.get();
            
            return switch (currentMode) {
                case ITEM -> TransferTarget.ITEM;
                case BLOCK -> TransferTarget.BLOCK;
                case ENTITY -> TransferTarget.ENTITY;
                case STEVE -> TransferTarget.STEVE;
            };
            
        } catch (Exception e) {
            LOGGER.warning("Failed to get current animation target, defaulting to ENTITY: " + e.getMessage());
            return TransferTarget.ENTITY; // Safe fallback
        }
    }
    
    /**
     * Guesses the target from the total vertex count
     * Can be used instead of getCurrentAnimationTarget()
     */
    @Deprecated
    private static TransferTarget detectTargetFromMeshes(List<Mesh> meshes) {
        // Simple heuristics:
        if (meshes.isEmpty()) return TransferTarget.ENTITY;
        
        // Total vertex count calculation
        int totalVertices = 0;
        // The count sums the vertex lists of all meshes, so a vertex is counted once per mesh that
        // holds it.
        for (Mesh mesh : meshes) {
            totalVertices += mesh.vertices.size();
        }
        
        // A total of 99 gives ITEM, 100 to 499 gives ENTITY, and 500 or more gives STEVE. BLOCK is
        // never chosen.
        if (totalVertices < 100) {
            return TransferTarget.ITEM;     // Simple items
        } else if (totalVertices < 500) {
            return TransferTarget.ENTITY;   // Medium entities
        } else {
            return TransferTarget.STEVE;   // Complex character models
        }
    }
}
