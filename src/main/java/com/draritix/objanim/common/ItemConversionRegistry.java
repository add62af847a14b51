package com.draritix.objanim.common;

/**
 * Item-Conversion Registry
 * 
 * Holds item-to-model mapping entries.
 */
public class ItemConversionRegistry {
    
    /**
     * Item-to-Model mapping entry
     */
    public static class Mapping {
        public String itemTypeKey;      // e.g., "minecraft:diamond_sword"
        public String modelPath;        // e.g., "items/sword_fire.obj"
        public String texturePath;      // e.g., "items/sword_fire.png"
        /**
         * Set only by the three-argument constructor. The no-argument one leaves it at 0 and all
         * strings null.
         */
        public long timestamp;          // When mapping was created
        
        public Mapping() {
        }
        
        public Mapping(String itemTypeKey, String modelPath, String texturePath) {
            this.itemTypeKey = itemTypeKey;
            this.modelPath = modelPath;
            this.texturePath = texturePath;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
