/*
 * Holds per-id thumbnail entries and global switches as a Gson-mapped object, and answers whether
 * a given registry id should show a thumbnail. Entries live in an insertion-ordered map, so
 * listings and statistics follow the order in which ids were added or loaded. getThumbnailPath and
 * shouldSuppressLegacyModel both go through hasThumbnail, which treats a missing id and a disabled
 * one alike.
 */
package com.draritix.objanim.common.config;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Universal Thumbnail Configuration System
 * 
 * Steuert Thumbnail-Rendering in:
 * - GUI
 * - Inventar
 * - Crafting-Tabellen
 * - Shops
 */
public class ThumbnailConfig {
    
    // ==================== DATA CLASSES ====================
    
    public static class ThumbnailEntry {
        @SerializedName("registry_id")
        public String registryId;
        
        @SerializedName("category")
        public String category;
        
        @SerializedName("thumbnail_path")
        public String thumbnailPath;
        
        @SerializedName("enabled")
        public boolean enabled = true;
        
        /**
         * True by default and set to true again by addThumbnail; none of the methods here read it.
         */
        @SerializedName("disabled_in_gui")
        public boolean disabledInGui = true;
        
        @SerializedName("priority")
        public int priority = 0;
        
        @SerializedName("size")
        public Size size = new Size(16, 16);
        
        @SerializedName("description")
        public String description;
        
        public ThumbnailEntry() {}
        
        public ThumbnailEntry(String registryId, String category, String thumbnailPath) {
            this.registryId = registryId;
            this.category = category;
            this.thumbnailPath = thumbnailPath;
        }
    }
    
    public static class Size {
        @SerializedName("width")
        public int width = 16;
        
        @SerializedName("height")
        public int height = 16;
        
        public Size() {}
        
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
    
    public static class GlobalSettings {
        @SerializedName("enabled_globally")
        public boolean enabledGlobally = true;
        
        /**
         * Of these switches, only suppressLegacyModels is read by this class, in
         * shouldSuppressLegacyModel.
         */
        @SerializedName("suppress_legacy_models")
        public boolean suppressLegacyModels = true;
        
        @SerializedName("render_in_gui")
        public boolean renderInGui = true;
        
        @SerializedName("render_in_inventory")
        public boolean renderInInventory = true;
        
        @SerializedName("render_in_crafting")
        public boolean renderInCrafting = true;
        
        @SerializedName("render_in_shops")
        public boolean renderInShops = true;
        
        @SerializedName("fallback_to_vanilla")
        public boolean fallbackToVanilla = true;
        
        @SerializedName("description")
        public String description = "THUMBNAIL SYSTEM - Globale Universal Config für alle Thumbnails";
    }
    
    // ==================== MAIN FIELDS ====================
    
    @SerializedName("version")
    public int version = 1;
    
    @SerializedName("global_settings")
    public GlobalSettings globalSettings = new GlobalSettings();
    
    /**
     * A LinkedHashMap keeps insertion order, which getEnabledThumbnails, getThumbnailsByCategory
     * and getStatistics carry into their output.
     */
    @SerializedName("thumbnails")
    public Map<String, ThumbnailEntry> thumbnails = new LinkedHashMap<>();
    
    @SerializedName("description")
    public String description = "✅ UNIVERSALE THUMBNAIL-KONFIGURATION\n" +
                               "1. Unabhängig von Animationen/Behaviors\n" +
                               "2. Ersetzt GUIs, Inventar, Crafting-Tabellen\n" +
                               "3. Unterdrückt alte Model-Daten in UIs\n" +
                               "4. Flag enabled: true/false pro Item";
    
    // ==================== UTILITY METHODS ====================
    
    public void addThumbnail(String registryId, String category, String path) {
        // Replaces any existing entry for the id, so its priority, size and description fall back
        // to their defaults.
        ThumbnailEntry entry = new ThumbnailEntry(registryId, category, path);
        entry.enabled = true;
        entry.disabledInGui = true;
        thumbnails.put(registryId, entry);
    }
    
    public void enableThumbnail(String registryId) {
        // Unknown ids are ignored rather than getting a new entry.
        if (thumbnails.containsKey(registryId)) {
            thumbnails.get(registryId).enabled = true;
        }
    }
    
    public void disableThumbnail(String registryId) {
        if (thumbnails.containsKey(registryId)) {
            thumbnails.get(registryId).enabled = false;
        }
    }
    
    public boolean hasThumbnail(String registryId) {
        // False both for unknown ids and for disabled ones.
        return thumbnails.containsKey(registryId) && 
               thumbnails.get(registryId).enabled;
    }
    
    public String getThumbnailPath(String registryId) {
        // Null for unknown or disabled ids, so callers cannot tell the two cases apart from this
        // result.
        if (hasThumbnail(registryId)) {
            return thumbnails.get(registryId).thumbnailPath;
        }
        return null;
    }
    
    public boolean shouldSuppressLegacyModel(String registryId) {
        // Requires both the global switch and an enabled entry; turning off suppressLegacyModels
        // makes this false for every id.
        return globalSettings.suppressLegacyModels && hasThumbnail(registryId);
    }
    
    public Map<String, ThumbnailEntry> getEnabledThumbnails() {
        // The new map holds the same entry objects, so changing an entry's fields through it
        // changes the stored entry.
        Map<String, ThumbnailEntry> enabled = new LinkedHashMap<>();
        for (Map.Entry<String, ThumbnailEntry> entry : thumbnails.entrySet()) {
            if (entry.getValue().enabled) {
                enabled.put(entry.getKey(), entry.getValue());
            }
        }
        return enabled;
    }
    
    public Map<String, ThumbnailEntry> getThumbnailsByCategory(String category) {
        Map<String, ThumbnailEntry> result = new LinkedHashMap<>();
        for (Map.Entry<String, ThumbnailEntry> entry : thumbnails.entrySet()) {
            // Exact, case-sensitive category match; every stored entry needs a non-null category,
            // or this call throws.
            if (entry.getValue().category.equals(category) && entry.getValue().enabled) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
    
    public String getStatistics() {
        int total = thumbnails.size();
        // Example: entries item (enabled), item (disabled) and block (enabled) give 3 total and 2
        // enabled, then the lines item: 2 and block: 1. Categories are counted whether enabled or
        // not and listed in first-seen order.
        int enabled = (int) thumbnails.values().stream().filter(t -> t.enabled).count();
        Map<String, Integer> byCat = new LinkedHashMap<>();
        
        for (ThumbnailEntry entry : thumbnails.values()) {
            byCat.put(entry.category, byCat.getOrDefault(entry.category, 0) + 1);
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("📊 Thumbnail-Statistiken: %d total, %d aktiviert\n", total, enabled));
        for (Map.Entry<String, Integer> e : byCat.entrySet()) {
            sb.append(String.format("   - %s: %d\n", e.getKey(), e.getValue()));
        }
        
        return sb.toString();
    }
}
