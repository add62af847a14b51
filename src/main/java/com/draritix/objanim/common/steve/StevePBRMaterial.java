/*
 * Holds the surface settings for one named model part and converts them to and from JSON. Numeric
 * setters clamp their input, roughness, metallic, ambient occlusion and emissive to 0..1 and
 * normal strength to 0..2, and fromJson goes through those setters, so loaded values land in range
 * too. The setBaseColor methods store a fresh vector, while getBaseColor and adjustBrightness work
 * on the stored one.
 */
package com.draritix.objanim.common.steve;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.joml.Vector3f;

/**
 * StevePBRMaterial encapsulates PBR (Physically Based Rendering) properties for a specific
 * part of the custom steve model.
 * 
 * Supported properties:
 * - Base Color (Albedo) + Texture
 * - Roughness
 * - Metallic
 * - Normal Map + Strength
 * - Ambient Occlusion
 * - Emissive
 */
public class StevePBRMaterial implements Serializable {
    private String partName;
    private Vector3f baseColor;
    private String albedoTexture;
    private String normalMap;
    private float roughness;
    private float metallic;
    private float ambientOcclusion;
    private float normalStrength;
    private float emissive;
    
    /**
     * Starts white, fully rough at 0.8, non-metallic, with no emission, full ambient occlusion and
     * normal strength 1, all inside the setters' ranges.
     */
    public StevePBRMaterial(String partName) {
        this.partName = partName;
        this.baseColor = new Vector3f(1.0f, 1.0f, 1.0f);
        this.albedoTexture = "";
        this.normalMap = "";
        this.roughness = 0.8f;
        this.metallic = 0.0f;
        this.ambientOcclusion = 1.0f;
        this.normalStrength = 1.0f;
        this.emissive = 0.0f;
    }
    
    // Getters & Setters
    public String getPartName() { 
        return partName; 
    }
    
    /**
     * Returns the stored vector itself, so changes made through it skip the setters.
     */
    public Vector3f getBaseColor() { 
        return baseColor; 
    }
    
    public void setBaseColor(Vector3f color) { 
        // Copies the argument, so later changes to the caller's vector do not reach this material.
        this.baseColor = new Vector3f(color); 
    }
    
    public void setBaseColor(float r, float g, float b) { 
        this.baseColor = new Vector3f(r, g, b); 
    }
    
    public String getAlbedoTexture() { 
        return albedoTexture; 
    }
    
    public void setAlbedoTexture(String path) { 
        this.albedoTexture = path; 
    }
    
    public String getNormalMap() { 
        return normalMap; 
    }
    
    public void setNormalMap(String path) { 
        this.normalMap = path; 
    }
    
    public float getRoughness() { 
        return roughness; 
    }
    
    public void setRoughness(float value) { 
        // Clamps into 0..1: 1.4 is stored as 1 and -0.2 as 0.
        this.roughness = Math.max(0, Math.min(1, value)); 
    }
    
    public float getMetallic() { 
        return metallic; 
    }
    
    public void setMetallic(float value) { 
        this.metallic = Math.max(0, Math.min(1, value)); 
    }
    
    public float getAmbientOcclusion() { 
        return ambientOcclusion; 
    }
    
    public void setAmbientOcclusion(float value) { 
        this.ambientOcclusion = Math.max(0, Math.min(1, value)); 
    }
    
    public float getNormalStrength() { 
        return normalStrength; 
    }
    
    public void setNormalStrength(float value) { 
        // The only setter allowing up to 2, so 2.5 is stored as 2 and 1.5 is kept.
        this.normalStrength = Math.max(0, Math.min(2, value)); 
    }
    
    public float getEmissive() { 
        return emissive; 
    }
    
    public void setEmissive(float value) { 
        this.emissive = Math.max(0, Math.min(1, value)); 
    }
    
    /**
     * Blend the base color with another color
     */
    public Vector3f blend(Vector3f color, float factor) {
        // Linear mix of baseColor * (1 - factor) plus color * factor; with base (1, 1, 1), color
        // (0, 0, 0) and factor 0.25 the result is (0.75, 0.75, 0.75). Neither baseColor nor color
        // is changed, because the scaled color goes into a new vector, and factor is not clamped.
        Vector3f result = new Vector3f(baseColor);
        result.mul(1 - factor);
        result.add(color.mul(factor, new Vector3f()));
        return result;
    }
    
    /**
     * Adjust brightness by multiplication
     */
    public void adjustBrightness(float factor) {
        // Scales the stored color in place and then caps each channel at 1; (0.6, 0.4, 0.2) with
        // factor 2 becomes (1, 0.8, 0.4), and nothing stops values below 0.
        baseColor.mul(factor);
        // Clamp to valid range
        baseColor.x = Math.min(1.0f, baseColor.x);
        baseColor.y = Math.min(1.0f, baseColor.y);
        baseColor.z = Math.min(1.0f, baseColor.z);
    }
    
    /**
     * Serialize to JSON
     */
    public JsonObject toJson() {
        // The keys written here are the ones fromJson reads back.
        JsonObject json = new JsonObject();
        json.addProperty("partName", partName);
        
        JsonObject color = new JsonObject();
        color.addProperty("r", baseColor.x);
        color.addProperty("g", baseColor.y);
        color.addProperty("b", baseColor.z);
        json.add("baseColor", color);
        
        json.addProperty("albedoTexture", albedoTexture);
        json.addProperty("normalMap", normalMap);
        json.addProperty("roughness", roughness);
        json.addProperty("metallic", metallic);
        json.addProperty("ambientOcclusion", ambientOcclusion);
        json.addProperty("normalStrength", normalStrength);
        json.addProperty("emissive", emissive);
        
        return json;
    }
    
    /**
     * Deserialize from JSON
     */
    public static StevePBRMaterial fromJson(JsonObject json) {
        // partName is required, and a missing key throws NullPointerException; every other key is
        // optional and keeps the constructor default when absent.
        StevePBRMaterial material = new StevePBRMaterial(json.get("partName").getAsString());
        
        if (json.has("baseColor")) {
            JsonObject color = json.getAsJsonObject("baseColor");
            // When baseColor is present it must hold r, g and b.
            material.setBaseColor(
                color.get("r").getAsFloat(),
                color.get("g").getAsFloat(),
                color.get("b").getAsFloat()
            );
        }
        
        if (json.has("albedoTexture")) {
            material.setAlbedoTexture(json.get("albedoTexture").getAsString());
        }
        
        if (json.has("normalMap")) {
            material.setNormalMap(json.get("normalMap").getAsString());
        }
        
        if (json.has("roughness")) {
            material.setRoughness(json.get("roughness").getAsFloat());
        }
        
        if (json.has("metallic")) {
            material.setMetallic(json.get("metallic").getAsFloat());
        }
        
        if (json.has("ambientOcclusion")) {
            material.setAmbientOcclusion(json.get("ambientOcclusion").getAsFloat());
        }
        
        if (json.has("normalStrength")) {
            material.setNormalStrength(json.get("normalStrength").getAsFloat());
        }
        
        if (json.has("emissive")) {
            material.setEmissive(json.get("emissive").getAsFloat());
        }
        
        return material;
    }
    
    @Override
    public String toString() {
        // Shows only the part name, roughness and metallic.
        return "StevePBRMaterial{" +
                "partName='" + partName + '\'' +
                ", roughness=" + roughness +
                ", metallic=" + metallic +
                '}';
    }
}
