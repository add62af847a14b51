/*
 * Keeps an index of models, textures, sounds and thumbnails in maps keyed by id, with
 * SerializedName keys so Gson can write the whole object to JSON and read it back. addModelEntry
 * is the main write path: it builds an entry, derives its config file path, files the id into one
 * CategoryIndex list and the thumbnail map, and stamps lastUpdated. removeModelEntry undoes the
 * model, category and thumbnail parts, while the lookup methods only scan or read the maps. Each
 * add method, and each removal that finds its model, refreshes lastUpdated; edits made through the
 * maps and lists returned by the getters do not.
 */
package com.draritix.objanim.common.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Zentrale Registry für alle Modelle, Texturen, Sounds,
 * Thumbnails und deren Kategorien.
 */
public class RegistryConfig {
    
    /**
     * Format number of the stored JSON, 1 by default; among the methods here only setVersion
     * changes it.
     */
    @SerializedName("version")
    private int version = 1;
    
    /**
     * Epoch milliseconds of the last change. It starts at construction time and is overwritten
     * when the JSON holds a last_updated key, because Gson keeps field initializers when it builds
     * through the no-arg constructor.
     */
    @SerializedName("last_updated")
    private long lastUpdated = System.currentTimeMillis();
    
    // ==================== MODEL REGISTRATION ====================
    
    @SerializedName("model_registry")
    private Map<String, ModelRegistryEntry> modelRegistry = new HashMap<>();
    
    // ==================== TEXTURE REGISTRATION ====================
    
    @SerializedName("texture_registry")
    private Map<String, TextureRegistryEntry> textureRegistry = new HashMap<>();
    
    // ==================== SOUND REGISTRATION ====================
    
    @SerializedName("sound_registry")
    private Map<String, SoundRegistryEntry> soundRegistry = new HashMap<>();
    
    // ==================== THUMBNAIL REGISTRATION ====================
    
    @SerializedName("thumbnail_registry")
    private Map<String, String> thumbnailRegistry = new HashMap<>();
    
    // ==================== CATEGORY TAGS ====================
    
    @SerializedName("category_index")
    private CategoryIndex categoryIndex = new CategoryIndex();
    
    // ==================== NESTED CLASSES ====================
    
    /**
     * Model-Eintrag in der Registry
     */
    public static class ModelRegistryEntry {
        /**
         * Key under which the entry is stored in modelRegistry; a colon in it becomes an
         * underscore only in the derived config file name.
         */
        @SerializedName("model_id")
        private String modelId;
        
        /**
         * Compared by exact equality in findByRegistryPath.
         */
        @SerializedName("registry_path")
        private String registryPath;
        
        /**
         * Chooses both the config folder and the category list in addModelEntry.
         */
        @SerializedName("model_type")
        private String modelType;
        
        /**
         * Stays null when the four-argument addModelEntry is used.
         */
        @SerializedName("model_file")
        private String modelFile;
        
        /**
         * Derived by addModelEntry as models/<folder>/<safe id>.json rather than taken from the
         * caller.
         */
        @SerializedName("config_file")
        private String configFile;
        
        @SerializedName("thumbnail")
        private String thumbnail;
        
        /**
         * Searched by findByTag; addModelEntry leaves it empty, so tags come only from JSON or
         * setTags.
         */
        @SerializedName("tags")
        private List<String> tags = new ArrayList<>();
        
        /**
         * Filter for getEnabledModels; stays true when the JSON has no enabled key.
         */
        @SerializedName("enabled")
        private boolean enabled = true;
        
        /**
         * Higher values come first in getSortedModels; 0 when unset.
         */
        @SerializedName("load_priority")
        private int loadPriority = 0;
        
        public ModelRegistryEntry() {}

        // Getters/Setters
        public String getModelId() { return modelId; }
        public void setModelId(String modelId) { this.modelId = modelId; }

        public String getRegistryPath() { return registryPath; }
        public void setRegistryPath(String registryPath) { this.registryPath = registryPath; }

        public String getModelType() { return modelType; }
        public void setModelType(String modelType) { this.modelType = modelType; }

        public String getModelFile() { return modelFile; }
        public void setModelFile(String modelFile) { this.modelFile = modelFile; }

        public String getConfigFile() { return configFile; }
        public void setConfigFile(String configFile) { this.configFile = configFile; }

        public String getThumbnail() { return thumbnail; }
        public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public int getLoadPriority() { return loadPriority; }
        public void setLoadPriority(int loadPriority) { this.loadPriority = loadPriority; }
    }
    
    /**
     * Textur-Eintrag in der Registry
     */
    public static class TextureRegistryEntry {
        @SerializedName("texture_id")
        private String textureId;
        
        @SerializedName("texture_path")
        private String texturePath;
        
        @SerializedName("texture_type")
        private String textureType;
        
        @SerializedName("resolution")
        private String resolution;
        
        /**
         * animated and frameCount are only stored; addTextureEntry leaves them at false and 1.
         */
        @SerializedName("animated")
        private boolean animated = false;
        
        @SerializedName("frame_count")
        private int frameCount = 1;
        
        /**
         * Neither addModelEntry nor removeModelEntry updates this list, so it holds only what
         * callers or the JSON put in.
         */
        @SerializedName("models_using")
        private List<String> modelsUsing = new ArrayList<>();
        
        public TextureRegistryEntry() {}

        public String getTextureId() { return textureId; }
        public void setTextureId(String textureId) { this.textureId = textureId; }

        public String getTexturePath() { return texturePath; }
        public void setTexturePath(String texturePath) { this.texturePath = texturePath; }

        public String getTextureType() { return textureType; }
        public void setTextureType(String textureType) { this.textureType = textureType; }

        public String getResolution() { return resolution; }
        public void setResolution(String resolution) { this.resolution = resolution; }

        public boolean isAnimated() { return animated; }
        public void setAnimated(boolean animated) { this.animated = animated; }

        public int getFrameCount() { return frameCount; }
        public void setFrameCount(int frameCount) { this.frameCount = frameCount; }

        public List<String> getModelsUsing() { return modelsUsing; }
        public void setModelsUsing(List<String> modelsUsing) { this.modelsUsing = modelsUsing; }
    }
    
    /**
     * Sound-Eintrag in der Registry
     */
    public static class SoundRegistryEntry {
        @SerializedName("sound_id")
        private String soundId;
        
        @SerializedName("sound_path")
        private String soundPath;
        
        @SerializedName("sound_type")
        private String soundType;
        
        /**
         * Zero unless set or loaded, since addSoundEntry does not fill it.
         */
        @SerializedName("duration")
        private float duration;
        
        /**
         * Volume 1.0 by default, including for every entry built by addSoundEntry.
         */
        @SerializedName("volume")
        private float volume = 1.0f;
        
        @SerializedName("models_using")
        private List<String> modelsUsing = new ArrayList<>();
        
        public SoundRegistryEntry() {}
        
        // Getters/Setters
        public String getSoundId() { return soundId; }
        public void setSoundId(String soundId) { this.soundId = soundId; }

        public String getSoundPath() { return soundPath; }
        public void setSoundPath(String soundPath) { this.soundPath = soundPath; }

        public String getSoundType() { return soundType; }
        public void setSoundType(String soundType) { this.soundType = soundType; }

        public float getDuration() { return duration; }
        public void setDuration(float duration) { this.duration = duration; }

        public float getVolume() { return volume; }
        public void setVolume(float volume) { this.volume = volume; }

        public List<String> getModelsUsing() { return modelsUsing; }
        public void setModelsUsing(List<String> modelsUsing) { this.modelsUsing = modelsUsing; }
    }
    
    /**
     * Category-Index für schnellen Zugriff
     */
    public static class CategoryIndex {
        /**
         * addModelEntry appends an id to blocks, items, entities or players only when the id is
         * absent, and moves it to another list when its type changes.
         */
        @SerializedName("blocks")
        private List<String> blocks = new ArrayList<>();
        
        @SerializedName("items")
        private List<String> items = new ArrayList<>();
        
        @SerializedName("entities")
        private List<String> entities = new ArrayList<>();
        
        /**
         * Receives the ids of both steve and player models.
         */
        @SerializedName("players")
        private List<String> players = new ArrayList<>();
        
        /**
         * Maps a vanilla id to a custom model id. A later addVanillaOverride for the same vanilla
         * id replaces the earlier one, and removeModelEntry leaves these mappings untouched.
         */
        @SerializedName("vanilla_overrides")
        private Map<String, String> vanillaOverrides = new HashMap<>();
        
        public CategoryIndex() {}

        // Getters/Setters
        public List<String> getBlocks() { return blocks; }
        public void setBlocks(List<String> blocks) { this.blocks = blocks; }

        public List<String> getItems() { return items; }
        public void setItems(List<String> items) { this.items = items; }

        public List<String> getEntities() { return entities; }
        public void setEntities(List<String> entities) { this.entities = entities; }

        public List<String> getPlayers() { return players; }
        public void setPlayers(List<String> players) { this.players = players; }

        public Map<String, String> getVanillaOverrides() { return vanillaOverrides; }
        public void setVanillaOverrides(Map<String, String> vanillaOverrides) { this.vanillaOverrides = vanillaOverrides; }
    }
    
    /**
     * Registriert ein neues Model
     * Wrapper-Methode ohne Model-Datei
     */
    public void addModelEntry(String modelId, String registryPath, String modelType, String thumbnail) {
        // Delegates with a null model file.
        addModelEntry(modelId, registryPath, modelType, thumbnail, null);
    }
    
    /**
     * Registriert ein neues Model mit Model-Datei-Referenz
     */
    public void addModelEntry(String modelId, String registryPath, String modelType, 
                             String thumbnail, String modelFile) {
        // The fresh entry replaces any earlier one under the same id, so a re-registration resets
        // tags, enabled and loadPriority to empty, true and 0.
        ModelRegistryEntry entry = new ModelRegistryEntry();
        entry.setModelId(modelId);
        entry.setRegistryPath(registryPath);
        entry.setModelType(modelType);
        entry.setThumbnail(thumbnail);
        entry.setModelFile(modelFile);
        
        // Bestimme Ordner-Kategorie basierend auf Model-Typ
        String categoryFolder;
        // A null modelType throws NullPointerException here, so callers must pass a type. Other
        // types fall to the default and get a plural folder: hat gives hats, and player gives
        // players, the same folder steve maps to.
        switch (modelType) {
            case "steve": categoryFolder = "players"; break;
            case "entity": categoryFolder = "entities"; break;
            case "block": categoryFolder = "blocks"; break;
            case "item": categoryFolder = "items"; break;
            default: categoryFolder = modelType + "s"; break;
        }
        
        // Config-Dateipfad generieren: models/<category>/<modelId>.json
        String safeModelId = modelId.replace(":", "_");
        // Example: id objanim:chair with type block gives models/blocks/objanim_chair.json; colons
        // are the only characters replaced.
        entry.setConfigFile("models/" + categoryFolder + "/" + safeModelId + ".json");
        
        // put returns the displaced entry, which tells the check below whether this is a
        // re-registration.
        ModelRegistryEntry previous = modelRegistry.put(modelId, entry);
        // With an unchanged type the lists stay as they are, and the contains checks below stop
        // the id from being added twice.
        if (previous != null && !modelType.equals(previous.getModelType())) {
            // A changed type drops the id from the old category list before it is indexed again.
            categoryIndex.getBlocks().remove(modelId);
            categoryIndex.getItems().remove(modelId);
            categoryIndex.getEntities().remove(modelId);
            categoryIndex.getPlayers().remove(modelId);
        }
        
        // Update category index basierend auf Typ
        switch (modelType) {
            // Types outside these five cases, such as hat, get a config folder but no category
            // list.
            case "block":
                if (!categoryIndex.getBlocks().contains(modelId)) {
                    categoryIndex.getBlocks().add(modelId);
                }
                break;
            case "item":
                if (!categoryIndex.getItems().contains(modelId)) {
                    categoryIndex.getItems().add(modelId);
                }
                break;
            case "entity":
                if (!categoryIndex.getEntities().contains(modelId)) {
                    categoryIndex.getEntities().add(modelId);
                }
                break;
            case "steve":
            // steve and player share the players list.
            case "player":
                if (!categoryIndex.getPlayers().contains(modelId)) {
                    categoryIndex.getPlayers().add(modelId);
                }
                break;
        }
        
        // Registriere Thumbnail
        if (thumbnail != null) {
            // A null thumbnail skips this step, so a mapping from an earlier registration of the
            // same id remains.
            thumbnailRegistry.put(modelId, thumbnail);
        }
        
        lastUpdated = System.currentTimeMillis();
    }
    
    /**
     * Registriert eine neue Textur
     */
    public void addTextureEntry(String textureId, String texturePath, String textureType) {
        TextureRegistryEntry entry = new TextureRegistryEntry();
        entry.setTextureId(textureId);
        entry.setTexturePath(texturePath);
        entry.setTextureType(textureType);
        
        // Replaces any entry with the same id; textures are not linked to the category index or
        // the thumbnail map.
        textureRegistry.put(textureId, entry);
        lastUpdated = System.currentTimeMillis();
    }
    
    /**
     * Registriert einen neuen Sound
     */
    public void addSoundEntry(String soundId, String soundPath, String soundType) {
        SoundRegistryEntry entry = new SoundRegistryEntry();
        entry.setSoundId(soundId);
        entry.setSoundPath(soundPath);
        entry.setSoundType(soundType);
        
        // A repeated id overwrites the earlier sound entry with a new one at volume 1.0 and
        // duration 0.
        soundRegistry.put(soundId, entry);
        lastUpdated = System.currentTimeMillis();
    }
    
    /**
     * Registriert einen Vanilla-Override
     */
    public void addVanillaOverride(String vanillaId, String customModelId) {
        // customModelId is stored without checking that it is registered.
        categoryIndex.getVanillaOverrides().put(vanillaId, customModelId);
        lastUpdated = System.currentTimeMillis();
    }
    
    /**
     * Entfernt ein Model aus der Registry
     */
    public void removeModelEntry(String modelId) {
        // remove returns null for an unknown id, and then nothing changes, lastUpdated included.
        ModelRegistryEntry entry = modelRegistry.remove(modelId);
        if (entry != null) {
            // All four lists are cleared because the stored type could have placed the id in any
            // of them; List.remove(Object) drops the first match in each.
            categoryIndex.getBlocks().remove(modelId);
            categoryIndex.getItems().remove(modelId);
            categoryIndex.getEntities().remove(modelId);
            categoryIndex.getPlayers().remove(modelId);
            // Vanilla overrides that point at this id and the modelsUsing lists of textures and
            // sounds are left as they are.
            thumbnailRegistry.remove(modelId);
            lastUpdated = System.currentTimeMillis();
        }
    }
    
    /**
     * Sucht Model nach Registry-Path
     */
    public ModelRegistryEntry findByRegistryPath(String registryPath) {
        // Linear scan that returns null when no entry matches; if several entries share a path,
        // the one returned depends on HashMap iteration order.
        for (ModelRegistryEntry entry : modelRegistry.values()) {
            if (registryPath.equals(entry.getRegistryPath())) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * Sucht Models nach Tag
     */
    public List<ModelRegistryEntry> findByTag(String tag) {
        List<ModelRegistryEntry> results = new ArrayList<>();
        for (ModelRegistryEntry entry : modelRegistry.values()) {
            // Exact, case-sensitive match against each entry's tag list; an empty result means no
            // entry carries the tag.
            if (entry.getTags().contains(tag)) {
                results.add(entry);
            }
        }
        return results;
    }
    
    /**
     * Gibt Models absteigend sortiert nach Load-Priority
     */
    public List<ModelRegistryEntry> getSortedModels() {
        // Sorting a copy of the values leaves the map and its iteration order untouched.
        List<ModelRegistryEntry> sorted = new ArrayList<>(modelRegistry.values());
        // reversed turns the ascending order into descending, so priorities 5, 0, 10 come out as
        // 10, 5, 0; List.sort is stable, so ties keep map iteration order.
        sorted.sort(Comparator.comparingInt(ModelRegistryEntry::getLoadPriority).reversed());
        return sorted;
    }
    
    /**
     * Gibt alle aktivierten Models
     */
    public List<ModelRegistryEntry> getEnabledModels() {
        List<ModelRegistryEntry> enabled = new ArrayList<>();
        for (ModelRegistryEntry entry : modelRegistry.values()) {
            if (entry.isEnabled()) {
                enabled.add(entry);
            }
        }
        return enabled;
    }
    
    /**
     * Prüft ob Model registriert ist
     */
    public boolean isModelRegistered(String modelId) {
        // True for any stored id, whether enabled or not.
        return modelRegistry.containsKey(modelId);
    }
    
    /**
     * Prüft ob Vanilla-Override existiert
     */
    public boolean hasVanillaOverride(String vanillaId) {
        // containsKey is needed because a key mapped to null reads the same as a missing key
        // through getVanillaOverride.
        return categoryIndex.getVanillaOverrides().containsKey(vanillaId);
    }
    
    /**
     * Gibt Vanilla-Override Model ID
     */
    public String getVanillaOverride(String vanillaId) {
        // Null when no override exists.
        return categoryIndex.getVanillaOverrides().get(vanillaId);
    }
    
    // ==================== GETTERS/SETTERS ====================
    
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }

    /**
     * Returns the live map; entries put in through it bypass category indexing, thumbnail
     * registration and lastUpdated.
     */
    public Map<String, ModelRegistryEntry> getModelRegistry() { return modelRegistry; }
    public void setModelRegistry(Map<String, ModelRegistryEntry> modelRegistry) { this.modelRegistry = modelRegistry; }

    public Map<String, TextureRegistryEntry> getTextureRegistry() { return textureRegistry; }
    public void setTextureRegistry(Map<String, TextureRegistryEntry> textureRegistry) { this.textureRegistry = textureRegistry; }

    public Map<String, SoundRegistryEntry> getSoundRegistry() { return soundRegistry; }
    public void setSoundRegistry(Map<String, SoundRegistryEntry> soundRegistry) { this.soundRegistry = soundRegistry; }

    public Map<String, String> getThumbnailRegistry() { return thumbnailRegistry; }
    public void setThumbnailRegistry(Map<String, String> thumbnailRegistry) { this.thumbnailRegistry = thumbnailRegistry; }

    public CategoryIndex getCategoryIndex() { return categoryIndex; }
    public void setCategoryIndex(CategoryIndex categoryIndex) { this.categoryIndex = categoryIndex; }
}
