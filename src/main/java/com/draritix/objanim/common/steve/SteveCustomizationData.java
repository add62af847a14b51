/*
 * Holds one player's customization state: identity, an optional OBJ model, raw texture, normal and
 * roughness bytes, per-part visibility configs, PBR materials, keyframes by activity, and
 * metadata. The constructor fills six default parts and one material per part, and most setters
 * stamp metadata.lastModified. validate() reports errors and warnings, and toJson() exports
 * identity, metadata and part visibility. The collection getters return the live maps, so changes
 * made through them do not touch the timestamp.
 */
package com.draritix.objanim.common.steve;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJModel;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents all customization data for a Steve entity.
 * Stores custom model, textures, PBR materials, animations, and metadata.
 */
public class SteveCustomizationData implements Serializable {

    /**
     * Fixed serialization version; changing it makes streams written with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** Player UUID for ownership */
    private UUID playerId;

    /** Unique steve identifier */
    private String steveId;

    /** Custom model display name */
    private String customModelName;

    /** Loaded OBJ model or null if using vanilla */
    private OBJModel customModel;

    /** Texture data */
    private byte[] textureData;

    /** Normal map data for PBR */
    private byte[] normalMapData;

    /** Roughness map data for PBR materials */
    private byte[] roughnessMapData;

    /** Body parts configuration: bone name -> part config */
    private Map<String, BodyPartConfig> bodyParts;

    /** PBR materials per body part */
    private Map<String, StevePBRMaterial> materials;

    /** Animation keyframes organized by activity */
    private Map<String, List<Keyframe>> animations;

    /** Per-part animation keyframes: activity -> bone name -> keyframes */
    private Map<String, Map<String, List<Keyframe>>> partAnimations;

    /** Creation and modification timestamps */
    private SteveMetadata metadata;

    /**
     * Body part configuration for visibility control.
     */
    public static class BodyPartConfig implements Serializable {
        public String name;
        /**
         * Six floats, min x, y, z then max x, y, z, as the defaults below show; validate() reports
         * an error for any other length.
         */
        public float[] bounds;              // Min/max coordinates
        /**
         * Three floats; validate() reports an error for any other length.
         */
        public float[] pivotPoint;          // Rotation pivot relative to model
        public boolean visible = true;
        /**
         * Within this class alpha is only read by toJson().
         */
        public float alpha = 1.0f;

        /**
         * The arrays are stored by reference, so later edits to the caller's arrays show up here.
         */
        public BodyPartConfig(String name, float[] bounds, float[] pivot) {
            this.name = name;
            this.bounds = bounds;
            this.pivotPoint = pivot;
        }
    }

    /**
     * Metadata for tracking creation, modification, and versioning.
     */
    public static class SteveMetadata implements Serializable {
        /**
         * Both stamps are read from the clock at construction, in two separate calls, so they
         * start equal or a millisecond apart.
         */
        public long createdDate = System.currentTimeMillis();
        public long lastModified = System.currentTimeMillis();
        public String version = "1.0";
        public String description = "";
        public String author = "";
        /**
         * Filled only by setCustomModel(); they stay zero until a non-null model is set.
         */
        public int faceCount = 0;
        public int vertexCount = 0;

        public void updateModified() {
            this.lastModified = System.currentTimeMillis();
        }
    }

    /**
     * Creates a new Steve customization for a player.
     * Initializes with default vanilla Minecraft model parts.
     *
     * @param playerId The UUID of the player
     */
    public SteveCustomizationData(UUID playerId) {
        this.playerId = playerId;
        this.steveId = UUID.randomUUID().toString();
        // A UUID string is always 36 characters, so this keeps its first eight characters, the
        // first group before a hyphen; a null playerId throws here.
        this.customModelName = "Steve_" + playerId.toString().substring(0, 8);
        this.bodyParts = new HashMap<>();
        this.materials = new HashMap<>();
        this.animations = new HashMap<>();
        this.partAnimations = new HashMap<>();
        this.metadata = new SteveMetadata();

        // Must run after the maps are created above, because both initializers put into them.
        initializeBodyParts();
        initializeMaterials();
    }

    /**
     * Initialize default body part configurations based on vanilla Minecraft player model.
     */
    private void initializeBodyParts() {
        // Bounds are min/max corners, pivots are rotation points

        this.bodyParts.put("head", new BodyPartConfig(
            "head",
            new float[]{-4, -8, -4, 4, 0, 4},
            new float[]{0, 0, 0}
        ));

        // The body spans y 0 to 12, so its pivot at y 6 is the vertical middle. The head above
        // spans y -8 to 0 and pivots at the origin, its lower edge.
        this.bodyParts.put("body", new BodyPartConfig(
            "body",
            new float[]{-4, 0, -2, 4, 12, 2},
            new float[]{0, 6, 0}
        ));

        // The left arm spans x -4 to -2, and its pivot x -3 is the centre of that span. The right
        // arm mirrors it: x 2 to 4, pivot 3.
        this.bodyParts.put("leftArm", new BodyPartConfig(
            "leftArm",
            new float[]{-4, 0, -2, -2, 12, 2},
            new float[]{-3, 6, 0}
        ));

        this.bodyParts.put("rightArm", new BodyPartConfig(
            "rightArm",
            new float[]{2, 0, -2, 4, 12, 2},
            new float[]{3, 6, 0}
        ));

        // The legs hang from y 0, so their pivots sit at the top edge, centred in x (-1 for -2..0,
        // 1 for 0..2).
        this.bodyParts.put("leftLeg", new BodyPartConfig(
            "leftLeg",
            new float[]{-2, 0, -2, 0, 12, 2},
            new float[]{-1, 0, 0}
        ));

        this.bodyParts.put("rightLeg", new BodyPartConfig(
            "rightLeg",
            new float[]{0, 0, -2, 2, 12, 2},
            new float[]{1, 0, 0}
        ));
    }

    /**
     * Initialize PBR material for each body part.
     */
    private void initializeMaterials() {
        // These names must match the bodyParts keys, or getMaterial() lookups for a part fall
        // through to a fresh default.
        String[] parts = {"head", "body", "leftArm", "rightArm", "leftLeg", "rightLeg"};

        for (String part : parts) {
            this.materials.put(part, new StevePBRMaterial(part));
        }
    }

    // ============ GETTERS & SETTERS ============

    public UUID getPlayerId() { return playerId; }

    public String getSteveId() { return steveId; }

    public String getCustomModelName() { return customModelName; }

    public void setCustomModelName(String name) { this.customModelName = name; }

    public OBJModel getCustomModel() { return customModel; }

    public void setCustomModel(OBJModel model) {
        this.customModel = model;
        if (model != null) {
            // Faces are counted from the model's full index list, and vertices are summed part by
            // part, skipping any part whose list is null.
            this.metadata.faceCount = model.getAllFaceIndices().size();
            int vertCount = 0;
            for (String part : model.getParts()) {
                List<float[]> vertices = model.getVerticesForPart(part);
                if (vertices != null) vertCount += vertices.size();
            }
            this.metadata.vertexCount = vertCount;
        }
        // Runs for a null model too; in that case the face and vertex counts keep the previous
        // model's values.
        this.metadata.updateModified();
    }

    public byte[] getTextureData() { return textureData; }

    public void setTextureData(byte[] data) {
        this.textureData = data;
        this.metadata.updateModified();
    }

    public byte[] getNormalMapData() { return normalMapData; }

    /**
     * Unlike setTextureData(), this setter and the roughness setter leave lastModified unchanged.
     */
    public void setNormalMapData(byte[] data) { this.normalMapData = data; }

    public byte[] getRoughnessMapData() { return roughnessMapData; }

    public void setRoughnessMapData(byte[] data) { this.roughnessMapData = data; }

    public Map<String, BodyPartConfig> getBodyParts() { return bodyParts; }

    public BodyPartConfig getBodyPart(String name) { return bodyParts.get(name); }

    /**
     * Adds or replaces under the given key without comparing it with config.name.
     */
    public void updateBodyPart(String name, BodyPartConfig config) {
        this.bodyParts.put(name, config);
        this.metadata.updateModified();
    }

    public boolean isBodyPartVisible(String name) {
        BodyPartConfig part = bodyParts.get(name);
        return part != null && part.visible;
    }

    /**
     * An unknown name is ignored and leaves the timestamp unchanged.
     */
    public void setBodyPartVisible(String name, boolean visible) {
        BodyPartConfig part = bodyParts.get(name);
        if (part != null) {
            part.visible = visible;
            this.metadata.updateModified();
        }
    }

    public Map<String, StevePBRMaterial> getMaterials() { return materials; }

    public StevePBRMaterial getMaterial(String partName) {
        // For an unknown part a new default material is returned but not stored, so changes to it
        // are lost.
        return materials.getOrDefault(partName, new StevePBRMaterial(partName));
    }

    public void setMaterial(String partName, StevePBRMaterial material) {
        this.materials.put(partName, material);
        this.metadata.updateModified();
    }

    public Map<String, List<Keyframe>> getAnimations() { return animations; }

    public Map<String, Map<String, List<Keyframe>>> getPartAnimations() { return partAnimations; }

    public List<Keyframe> getActivityKeyframes(String activity) {
        // As with materials, the empty fallback list is not stored; adding to it changes nothing
        // here.
        return animations.getOrDefault(activity, new ArrayList<>());
    }

    public Map<String, List<Keyframe>> getActivityPartKeyframes(String activity) {
        return partAnimations.getOrDefault(activity, new HashMap<>());
    }

    public void setActivityAnimations(String activity, List<Keyframe> keyframes) {
        // Copies the list, but the Keyframe objects inside are shared with the caller.
        this.animations.put(activity, new ArrayList<>(keyframes));
        this.metadata.updateModified();
    }

    public void setActivityPartAnimations(String activity, Map<String, List<Keyframe>> partKeyframes) {
        // Only the outer map is copied; each per-part list is still the caller's.
        this.partAnimations.put(activity, new HashMap<>(partKeyframes));
        this.metadata.updateModified();
    }

    public List<String> getAnimatedActivities() {
        // Lists only activities set through setActivityAnimations(); partAnimations keys are not
        // included.
        return new ArrayList<>(animations.keySet());
    }

    public SteveMetadata getMetadata() { return metadata; }

    /**
     * Validate this Steve customization.
     * Checks model presence, face count, texture size and body part data.
     *
     * @return ValidationResult with status and messages
     */
    public ValidationResult validate() {
        // Only errors make isValid() false; warnings are advisory.
        ValidationResult result = new ValidationResult();

        // Check if baseline data exists
        if (customModel == null) {
            result.addError("No model loaded");
        } else {
            int faceCount = customModel.getAllFaceIndices().size();
            // The limit is exclusive: a model with exactly 5000 faces raises no warning.
            if (faceCount > 5000) {
                result.addWarning("Model has " + faceCount + " faces (limit: 5000)");
            }
        }

        // Check texture data
        if (textureData != null && textureData.length > 1024 * 1024) {
            // The check compares byte length against 1,048,576 bytes (1024 * 1024), whatever
            // format the bytes hold.
            result.addWarning("Texture data exceeds 512x512 recommendation");
        }

        // Validate body parts
        for (BodyPartConfig part : bodyParts.values()) {
            // Each part is checked on its own, so one part can add both a bounds error and a pivot
            // error.
            if (part.bounds.length != 6) {
                result.addError("Invalid bounds for part " + part.name);
            }
            if (part.pivotPoint.length != 3) {
                result.addError("Invalid pivot for part " + part.name);
            }
        }

        return result;
    }

    /**
     * Validation result with error and warning tracking.
     */
    public static class ValidationResult {
        public List<String> errors = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();

        public void addError(String msg) { errors.add(msg); }
        public void addWarning(String msg) { warnings.add(msg); }

        public boolean isValid() { return errors.isEmpty(); }

        /**
         * Counts are joined without pluralisation, e.g. one error and two warnings give "1 errors,
         * 2 warnings".
         */
        public String getSummary() {
            return errors.size() + " errors, " + warnings.size() + " warnings";
        }
    }

    /**
     * Export to JSON.
     *
     * @return JsonObject representing this customization
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // The export omits the model, texture bytes, materials, animations, bounds and pivots, so
        // the JSON cannot rebuild the object.
        json.addProperty("playerId", playerId.toString());
        json.addProperty("steveId", steveId);
        json.addProperty("customModelName", customModelName);

        // faceCount and vertexCount are not written into the metadata object.
        JsonObject meta = new JsonObject();
        meta.addProperty("createdDate", metadata.createdDate);
        meta.addProperty("lastModified", metadata.lastModified);
        meta.addProperty("version", metadata.version);
        meta.addProperty("description", metadata.description);
        meta.addProperty("author", metadata.author);
        json.add("metadata", meta);

        JsonObject partsJson = new JsonObject();
        for (Map.Entry<String, BodyPartConfig> entry : bodyParts.entrySet()) {
            JsonObject partJson = new JsonObject();
            partJson.addProperty("name", entry.getValue().name);
            partJson.addProperty("visible", entry.getValue().visible);
            partJson.addProperty("alpha", entry.getValue().alpha);
            // Each part is keyed by its map key while its own name field is also written, so the
            // two can differ after updateBodyPart().
            partsJson.add(entry.getKey(), partJson);
        }
        json.add("bodyParts", partsJson);

        return json;
    }

    @Override
    public String toString() {
        // Reports only whether a model is set, not its contents or any texture data.
        return "SteveCustomizationData{" +
               "playerId=" + playerId +
               ", steveId='" + steveId + '\'' +
               ", customModelName='" + customModelName + '\'' +
               ", modelLoaded=" + (customModel != null) +
               '}';
    }
}
