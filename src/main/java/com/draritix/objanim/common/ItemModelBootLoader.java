/*
 * Builds an in-memory catalogue of item definitions from the item conversions reported by
 * UnifiedConfigManager. loadAllItems walks each conversion and builds a definition from its
 * mapping, the animation set with the same id and the world-entity offsets with the same id. It
 * validates each definition and stores it in a static map keyed by item type id. An item that
 * fails validation or throws is logged and counted without stopping the rest. The lookup methods
 * read that shared map, so they find nothing until loadAllItems has run.
 */
package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class ItemModelBootLoader {
    private static final Logger LOGGER = Logger.getLogger(ItemModelBootLoader.class.getName());
    /**
     * Keyed by item type id; holds only definitions that passed validateDefinition.
     */
    private static final Map<String, ItemDefinition> LOADED_ITEMS = new HashMap<>();
    /**
     * Raised at the start of loadAllItems, before any item is read, so the loading body runs at
     * most once per class load.
     */
    private static volatile boolean LOADED = false;

    public static class ItemDefinition {
        public String itemTypeId;
        public String modelPath;
        public String texturePath;
        /**
         * Keyed by animation name; entries built by createDefinitionFromMapping carry only a name
         * and an empty keyframe list.
         */
        public Map<String, Animation> animations;
        public CustomSoundConfig sounds;
        public OBJModel.Transform transform;
        public Map<String, ItemDisplayConfigManager.Transform> displays;
    }

    public static class CustomSoundConfig {
        public Map<String, List<RuntimeConfigLoader.SoundTrigger>> triggersByActivity;
    }

    public static class Animation {
        public String name;
        public List<Keyframe> keyframes = new ArrayList<>();

        public Animation(String name) {
            this.name = name;
        }
    }

    private ItemModelBootLoader() {}

    /**
     * The synchronized flag check keeps concurrent callers from both starting a load. Exceptions
     * for a single item are caught inside the loop; only a failure outside it, such as fetching
     * the conversions, is rethrown wrapped in a RuntimeException.
     */
    public static synchronized void loadAllItems() {
        if (LOADED) {
            LOGGER.info("⏭️  Items already loaded, skipping...");
            return;
        }

        LOADED = true;
        long startTime = System.currentTimeMillis();

        try {
            Map<String, ItemConversionRegistry.Mapping> conversions = UnifiedConfigManager.getAllItemConversions();
            
            LOGGER.info("Loading " + conversions.size() + " item models...");

            int loaded = 0;
            int failed = 0;

            for (String itemTypeId : conversions.keySet()) {
                try {
                    ItemConversionRegistry.Mapping mapping = conversions.get(itemTypeId);
                    ItemDefinition def = createDefinitionFromMapping(itemTypeId, mapping);
                    
                    // A rejected definition is counted as failed and never stored, so getItem
                    // returns null for that id.
                    if (validateDefinition(def)) {
                        LOADED_ITEMS.put(itemTypeId, def);
                        LOGGER.fine("✅ Loaded item: " + itemTypeId);
                        loaded++;
                    } else {
                        LOGGER.warning("❌ Invalid item definition: " + itemTypeId);
                        failed++;
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to load item " + itemTypeId + ": " + e.getMessage());
                    failed++;
                }
            }

            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info(String.format("✅ Item loading complete: %d loaded, %d failed in %dms", 
                loaded, failed, elapsed));

        } catch (Exception e) {
            LOGGER.severe("Item loading failed: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the paths from the mapping, then adds animation names from the matching animation set
     * and a transform from the matching world entity. With no matching entity the transform keeps
     * a new OBJModel.Transform's own values. With a match, each null offset or rotation becomes 0,
     * so an entry with only offsetY 0.5 gives oy 0.5 and the other five fields 0.
     */
    private static ItemDefinition createDefinitionFromMapping(String itemTypeId, ItemConversionRegistry.Mapping mapping) {
        ItemDefinition def = new ItemDefinition();
        def.itemTypeId = itemTypeId;
        def.modelPath = mapping.modelPath;
        def.texturePath = mapping.texturePath;
        
        Map<String, AnimationSetManager.SetData> animSets = UnifiedConfigManager.getAllAnimationSets();
        def.animations = new HashMap<>();
        
        if (animSets.containsKey(itemTypeId)) {
            AnimationSetManager.SetData setData = animSets.get(itemTypeId);
            if (setData.animations != null) {
                for (String name : setData.animations.keySet()) {
                    def.animations.put(name, new Animation(name));
                }
            }
        }
        
        def.sounds = loadCustomSounds(itemTypeId);
        Map<String, WorldEntityManagement.Entry> entries = UnifiedConfigManager.getAllWorldEntities();
        if (entries.containsKey(itemTypeId)) {
            WorldEntityManagement.Entry entry = entries.get(itemTypeId);
            def.transform = new OBJModel.Transform();
            def.transform.ox = entry.offsetX != null ? entry.offsetX.floatValue() : 0.0f;
            def.transform.oy = entry.offsetY != null ? entry.offsetY.floatValue() : 0.0f;
            def.transform.oz = entry.offsetZ != null ? entry.offsetZ.floatValue() : 0.0f;
            def.transform.rx = entry.rotationX != null ? entry.rotationX.floatValue() : 0.0f;
            def.transform.ry = entry.rotationY != null ? entry.rotationY.floatValue() : 0.0f;
            def.transform.rz = entry.rotationZ != null ? entry.rotationZ.floatValue() : 0.0f;
        } else {
            def.transform = new OBJModel.Transform();
        }
        
        def.displays = new HashMap<>();
        return def;
    }

    /**
     * Returns a config with an empty trigger map; the null return happens only if building that
     * map throws.
     */
    private static CustomSoundConfig loadCustomSounds(String itemTypeId) {
        try {
            CustomSoundConfig config = new CustomSoundConfig();
            config.triggersByActivity = new HashMap<>();
            return config;
        } catch (Exception e) {
            LOGGER.fine("No custom sounds for " + itemTypeId);
            return null;
        }
    }

    /**
     * Only the id and the model path must be non-empty; a null texture path still passes.
     */
    private static boolean validateDefinition(ItemDefinition def) {
        if (def == null) return false;
        if (def.itemTypeId == null || def.itemTypeId.isEmpty()) return false;
        if (def.modelPath == null || def.modelPath.isEmpty()) return false;
        return true;
    }

    public static int getLoadedItemCount() { return LOADED_ITEMS.size(); }
    public static ItemDefinition getItem(String itemTypeId) { return LOADED_ITEMS.get(itemTypeId); }
    public static boolean hasItem(String itemTypeId) { return LOADED_ITEMS.containsKey(itemTypeId); }
    /**
     * Returns a shallow copy, so callers can add or remove entries without changing the catalogue,
     * though the ItemDefinition objects are shared.
     */
    public static Map<String, ItemDefinition> getAllItems() { return new HashMap<>(LOADED_ITEMS); }
}
