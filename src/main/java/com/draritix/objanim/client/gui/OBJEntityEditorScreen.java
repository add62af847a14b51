/*
 * Client-side editor screen for picking an OBJ model from a searchable list, previewing it with
 * its animations, and binding it to the looked-at entity or block, the held item, or the player's
 * own UUID. init lays out the widgets, asks ModelIndex for the models of the current
 * EditorModeManager mode and fills the list. Choosing a row loads the model into previewModel and
 * OBJEntityManager.GUI_BUFFER, which render ticks and animates each frame. The apply buttons copy
 * GUI_BUFFER keyframes and the JSON from buildModelConfig into the per-mode stores. The objPathBox
 * text is the model key throughout, and onClose releases caches and returns to the parent screen.
 */
package com.draritix.objanim.client.gui;

import com.draritix.objanim.client.ClientGameEvents;
import com.draritix.objanim.client.ModelIndex;
import com.draritix.objanim.client.ThumbnailManager;
import com.draritix.objanim.client.render.OBJEntityAnimator;
import com.draritix.objanim.common.AsyncTaskManager;
import com.draritix.objanim.common.EditorModeManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.MultiConfigLoader;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJEntityManager;
import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.TextureBindingManager;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.animation.EditorAnimationPayloadCodec;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.draritix.objanim.network.PlayerModelSyncManager;
import com.draritix.objanim.workbench.client.ModelEditorScreen;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Layout, preview and apply logic live here, while the protected hooks (title, search label, model
 * discovery, entity type for behaviors, post-layout adjustment) let a subclass change those points
 * without touching init; the public constructors use the default title and an optional screen to
 * return to.
 */
public class OBJEntityEditorScreen extends Screen {
    private static final Logger LOGGER = Logger.getLogger(OBJEntityEditorScreen.class.getName());

    protected String getScreenTitle() { return "OBJ Entity Editor"; }
    /**
     * The label follows the mode at the moment init runs and stays fixed afterwards, so a mode
     * change only shows up in a newly built screen, as the Toggle mode button does.
     */
    protected String getSearchButtonLabel() {
        EditorModeManager.Mode m = EditorModeManager.get();
        if (m == EditorModeManager.Mode.ITEM) return "Search Items";
        if (m == EditorModeManager.Mode.BLOCK) return "Search Blocks";
        return "Search Entities";
    }
    protected void afterBaseInitSetup() {}
    /**
     * Each mode maps to its own ModelIndex query; ENTITY and any mode not listed here fall through
     * to the entity list. The result becomes foundObjs, which rebuildModelList then filters.
     */
    protected List<ResourceLocation> discoverModelsForCurrentMode() {
        EditorModeManager.Mode mode = EditorModeManager.get();
        if (mode == EditorModeManager.Mode.ITEM) return ModelIndex.getAllModelsForItemMode();
        if (mode == EditorModeManager.Mode.BLOCK) return ModelIndex.getAllModelsForBlockMode();
        if (mode == EditorModeManager.Mode.STEVE) return ModelIndex.getAllModelsForSteveMode();
        return ModelIndex.getAllModelsForEntityMode();
    }
    public String getCurrentActivity() {
        return currentActivity;
    }
    /**
     * Fixed entity type handed to BehaviorEditorScreen by the Behaviors button; overriding it
     * changes which type that editor opens on.
     */
    protected String getSelectedEntityType() {
        return "minecraft:sheep";
    }
    /**
     * Loads the model at path and prepares it in a fixed order: stored pivots, then a texture,
     * then the display transform, then it becomes GUI_BUFFER's current model, and finally a
     * per-model default activity is picked. The path box is updated first, so it shows the new
     * path even when ResourceLocation.parse or the loader throws; that failure lands in the outer
     * catch and leaves previewModel and the buffer as they were. Later steps each have their own
     * catch so one failing step does not stop the rest.
     */
    public void setObjPathAndLoad(String path) {
        if (objPathBox != null) objPathBox.setValue(path);
        try {
            ResourceLocation rl = ResourceLocation.parse(path);
            previewModel = OBJLoader.loadWithMTLOrFallback(rl);

            // Apply stored pivots from UnifiedConfig
            try {
                // A failure here is logged at fine level and loading continues with the model as
                // loaded, without stored pivots.
                UnifiedConfigManager.applyPivots(path, previewModel);
            } catch (Exception e) {
                LOGGER.fine("Failed to apply pivots: " + e.getMessage());
            }
            
            // A stored binding replaces the texture only for a model that reports a single
            // texture. When the binding is missing, the model is null, or it has multiple
            // textures, the else branch tries ModelIndex's suggested texture instead.
            ResourceLocation bound = TextureBindingManager.getAsRL(path);
            boolean canOverride = false;
            // If hasMultipleTextures throws, canOverride stays false and the binding is not
            // applied.
            try { canOverride = previewModel != null && !previewModel.hasMultipleTextures(); } catch (Exception e) { LOGGER.fine("Failed to check multiple textures: " + e.getMessage()); }
            if (bound != null && previewModel != null && canOverride) previewModel.setOverrideTexture(bound);
            else {
                try {
                    String sug = ModelIndex.getSuggestedTextureForModel(path);
                    if (sug != null && !sug.isEmpty()) {
                        ResourceLocation rlTex = ResourceLocation.parse(sug);
                        boolean canOverride2 = false;
                        try { canOverride2 = previewModel != null && !previewModel.hasMultipleTextures(); } catch (Exception e) { LOGGER.fine("Failed to check multiple textures (2): " + e.getMessage()); }
                        if (previewModel != null && canOverride2) previewModel.setOverrideTexture(rlTex);
                        // The suggestion is recorded as this path's binding whether or not the
                        // override was actually applied to the model.
                        TextureBindingManager.set(path, sug);
                    }
                } catch (Exception e) { LOGGER.fine("Failed to apply suggested texture: " + e.getMessage()); }
            }
            if (previewModel != null) {
                try {
                    // Only ITEM mode restores a saved transform, taken from the GUI display
                    // context. Every other mode, and an item without a saved GUI transform, resets
                    // rotation and offset to zero so the preview starts centered.
                    if (EditorModeManager.get() == EditorModeManager.Mode.ITEM) {
                        com.draritix.objanim.common.ItemDisplayConfigManager.Transform t = com.draritix.objanim.common.ItemDisplayConfigManager.get(path, "GUI");
                        if (t != null) {
                            previewModel.setRotation(t.rotationX, t.rotationY, t.rotationZ);
                            previewModel.setOffset(t.offsetX, t.offsetY, t.offsetZ);
                        } else {
                            previewModel.setRotation(0f, 0f, 0f);
                            previewModel.setOffset(0f, 0f, 0f);
                        }
                    } else {
                        previewModel.setRotation(0f, 0f, 0f);
                        previewModel.setOffset(0f, 0f, 0f);
                    }
                } catch (Exception e) { LOGGER.fine("Failed to apply item transform: " + e.getMessage()); }
            }
            // GUI_BUFFER is shared by render, the animator screen and the apply buttons, so
            // pointing it at the new model here keeps all of them on the same model.
            OBJEntityManager.GUI_BUFFER.setCurrentModel(previewModel);
            // A set loaded earlier names its own model; a set saved now is for this one.
            OBJEntityManager.GUI_BUFFER.setSourceModelIdentity(null, null);
            // Moves the buffer's GUI frame cursor back to 0 for the newly loaded model.
            try { OBJEntityManager.GUI_BUFFER.setGuiFrameCursor(0); } catch (Exception e) { LOGGER.fine("Failed to set GUI frame cursor: " + e.getMessage()); }
            try {
                // A stored per-model default replaces currentActivity; a null or empty default
                // keeps the current value, for example 'idle'.
                String def = UnifiedConfigManager.getDefaultActivityForModel(path);
                if (def != null && !def.isEmpty()) currentActivity = def;
            } catch (Exception e) { LOGGER.fine("Failed to set default activity: " + e.getMessage()); }
        } catch (Exception ignored) {}
    }
    /**
     * Returns a cached thumbnail model, or null while none is cached. On a miss it queues at most
     * one background load per path: thumbInFlight.add returns false while a load for that path is
     * pending, so repeated calls from rendering do not queue duplicates. A successful load is put
     * into the cache, so a later call returns it; a load that yields null or throws leaves no
     * cache entry and can be retried.
     */
    private OBJModel getOrLoadThumbModel(String path) {
        if (path == null || path.isEmpty()) return null;
        OBJModel m = thumbModelCache.get(path);
        if (m != null) return m;
        // Submit non-blocking thumbnail load via AsyncTaskManager
        if (thumbInFlight.add(path)) {
            try {
                // This lambda is handed to AsyncTaskManager rather than run inline, which is why
                // the cache write below is synchronized and the in-flight set is concurrent. It
                // repeats the pivot and texture steps of setObjPathAndLoad, swallowing failures so
                // one bad model does not break the task.
                AsyncTaskManager.getInstance().submitThumbnailLoad(() -> {
                    try {
                        ResourceLocation rl = ResourceLocation.parse(path);
                        OBJModel mm = OBJLoader.loadWithMTLOrFallback(rl);
                        if (mm != null) {
                            // Apply pivots
                            try { UnifiedConfigManager.applyPivots(path, mm); } catch (Throwable ignored) {}
                            // Apply texture bindings
                            ResourceLocation bound = TextureBindingManager.getAsRL(path);
                            boolean canOverride = false;
                            try { canOverride = !mm.hasMultipleTextures(); } catch (Throwable ignored) {}
                            if (bound != null && canOverride) {
                                try { mm.setOverrideTexture(bound); } catch (Throwable ignored) {}
                            } else {
                                try {
                                    String sug = ModelIndex.getSuggestedTextureForModel(path);
                                    if (sug != null && !sug.isEmpty()) {
                                        ResourceLocation rlTex = ResourceLocation.parse(sug);
                                        boolean canOverride2 = false;
                                        try { canOverride2 = !mm.hasMultipleTextures(); } catch (Exception e) { LOGGER.fine("Failed to check multiple textures (thumb): " + e.getMessage()); }
                                        if (canOverride2) { try { mm.setOverrideTexture(rlTex); } catch (Exception e) { LOGGER.fine("Failed to set texture override (thumb): " + e.getMessage()); } }
                                        TextureBindingManager.set(path, sug);
                                    }
                                } catch (Exception e) { LOGGER.fine("Failed to apply suggested texture (thumb): " + e.getMessage()); }
                            }
                            synchronized (thumbModelCache) {
                                thumbModelCache.put(path, mm);
                            }
                        }
                        return mm;
                    } catch (Exception e) { LOGGER.fine("Failed to load thumbnail model: " + e.getMessage()); return null; }
                    finally { thumbInFlight.remove(path); }
                });
            } catch (Exception e) {
                LOGGER.fine("Failed to submit thumbnail load task: " + e.getMessage());
                // If submission itself throws, the task's finally never runs, so the path is
                // removed here to allow a later retry.
                thumbInFlight.remove(path);
            }
        }
        return null;
    }
    /**
     * Its text is the model path used as key by the apply buttons, buildModelConfig, texture
     * extraction and render's import check. It is null until init creates it, hence the null
     * checks in the methods that read it.
     */
    private EditBox objPathBox;
    private EditBox searchBox;
    /**
     * Filled with the local player's UUID when Save My Model is pressed, so the user can see which
     * UUID was used.
     */
    private EditBox playerUuidBox;
    /**
     * Kept as a field so init can set its visibility, which is true only in STEVE mode.
     */
    private Button playerButton;
    /** Private helper to extract category and model name for config file paths. */
    private String[] extractCategoryAndName(String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) return null;
        try {
            String category = "entities";
            if (modelPath.contains("/item/")) {
                category = "items";
            } else if (modelPath.contains("/block/")) {
                category = "blocks";
            } else if (modelPath.contains("/entity/")) {
                category = "entities";
            }
            String modelName = modelPath.replaceAll("[^a-zA-Z0-9_.-]", "_");
            if (!modelName.endsWith(".obj")) {
                modelName = modelName + ".obj";
            }
            return new String[]{category, modelName};
        } catch (Exception e) {
            LOGGER.warning("Failed to extract category and name from: " + modelPath);
            return null;
        }
    }

    /**
     * Builds the model config JSON: current activity, canonical animation payload,
     * displayConfig, texture_config, soundConfig and behavior_config.
     */
    private JsonObject buildModelConfig() {
        // Builds the JSON saved by the apply and save buttons. Sound and behavior sections are
        // added even without a preview model; animation, display and texture sections need one.
        // A failure to collect the animation payload is thrown to the caller; any other error
        // ends up in the outer catch, and the JSON built so far is returned.
        JsonObject config = new JsonObject();

        try {
            // Current activity
            config.addProperty("currentActivity", currentActivity);

            if (previewModel != null) {
                com.draritix.objanim.common.OBJEntityData animationBuffer = com.draritix.objanim.common.OBJEntityManager.GUI_BUFFER;

                // Write canonical animation payload from the shared canonical adapter.
                try {
                    // baseParts holds one entry per named part with its pivot, in the order
                    // getParts yields them because of the LinkedHashMap. Blank names are skipped,
                    // and a pivot array shorter than three values leaves that part without a pivot
                    // point.
                    java.util.Map<String, com.draritix.objanim.common.config.UnifiedModelConfig.ModelPartConfig> baseParts
                        = new java.util.LinkedHashMap<>();
                    for (String partName : previewModel.getParts()) {
                        if (partName == null || partName.isBlank()) continue;
                        com.draritix.objanim.common.config.UnifiedModelConfig.ModelPartConfig part = new com.draritix.objanim.common.config.UnifiedModelConfig.ModelPartConfig();
                        part.setPartName(partName);
                        float[] pivot = previewModel.getPartPivotCopy(partName);
                        if (pivot != null && pivot.length >= 3) {
                            part.setPivotPoint(new com.draritix.objanim.common.config.UnifiedModelConfig.PivotPoint(pivot[0], pivot[1], pivot[2]));
                        }
                        baseParts.put(partName, part);
                    }

                    // The codec receives the buffer's per-activity keyframes, metadata and
                    // per-part keyframes together with baseParts and writes them into config.
                    EditorAnimationPayloadCodec.write(
                        config,
                        animationBuffer.getAnimations(),
                        animationBuffer.getAllAnimationMetadata(),
                        animationBuffer.getAllPartAnimations(),
                        baseParts
                    );
                } catch (RuntimeException exception) {
                    // This is rethrown as IllegalStateException and passed on to the caller, so
                    // no config without the display, texture, sound and behavior sections is
                    // returned.
                    throw new IllegalStateException("Failed to collect canonical animation payload", exception);
                }

                // Display config with scale
                try {
                    // Display values are the preview model's current rotation and offset, plus
                    // modelScale as the scale entry.
                    JsonObject displayConfig = new JsonObject();
                    displayConfig.addProperty("rotationX", previewModel.getRotationX());
                    displayConfig.addProperty("rotationY", previewModel.getRotationY());
                    displayConfig.addProperty("rotationZ", previewModel.getRotationZ());
                    displayConfig.addProperty("offsetX", previewModel.getOffsetX());
                    displayConfig.addProperty("offsetY", previewModel.getOffsetY());
                    displayConfig.addProperty("offsetZ", previewModel.getOffsetZ());
                    displayConfig.addProperty("scale", modelScale);
                    config.add("displayConfig", displayConfig);
                } catch (Exception e) {
                    LOGGER.fine("Failed to collect display config: " + e.getMessage());
                }
            }

            // Texture config (extract from previewModel)
            try {
                // Needs both a path and a model. The main texture prefers the override texture
                // over the model's own texture path, and part_textures holds whatever
                // extractTexturesFromPreviewModel resolved; a textureConfig with no entries is not
                // added at all.
                String modelPath = objPathBox != null ? objPathBox.getValue() : null;
                if (modelPath != null && !modelPath.isEmpty() && previewModel != null) {
                    JsonObject textureConfig = new JsonObject();
                    
                    // Extract main texture
                    String mainTexture = null;
                    if (previewModel.getOverrideTexture() != null) {
                        mainTexture = previewModel.getOverrideTexture().toString();
                    } else if (previewModel.getTexturePath() != null && !previewModel.getTexturePath().isEmpty()) {
                        mainTexture = previewModel.getTexturePath();
                    }
                    if (mainTexture != null && !mainTexture.isEmpty()) {
                        textureConfig.addProperty("main_texture", mainTexture);
                    }
                    
                    // Extract per-part textures from OBJModel
                    Map<String, String> actualTextures = extractTexturesFromPreviewModel(previewModel);
                    if (actualTextures != null && !actualTextures.isEmpty()) {
                        JsonObject partTextures = new JsonObject();
                        for (Map.Entry<String, String> entry : actualTextures.entrySet()) {
                            partTextures.addProperty(entry.getKey(), entry.getValue());
                        }
                        textureConfig.add("part_textures", partTextures);
                    }
                    
                    if (textureConfig.size() > 0) {
                        config.add("texture_config", textureConfig);
                    }
                }
            } catch (Exception e) {
                LOGGER.fine("Failed to collect texture config: " + e.getMessage());
            }

            // Sound config (disabled, no sounds)
            try {
                // Whenever a path is set, the sound section is written as disabled with an empty
                // sounds object.
                String modelPath = objPathBox != null ? objPathBox.getValue() : null;
                if (modelPath != null && !modelPath.isEmpty()) {
                    JsonObject soundConfig = new JsonObject();
                    soundConfig.addProperty("enabled", false);
                    soundConfig.add("sounds", new JsonObject());
                    config.add("soundConfig", soundConfig);
                }
            } catch (Exception e) {
                LOGGER.fine("Failed to collect sound config: " + e.getMessage());
            }

            // Behavior config
            try {
                // Try to load existing behavior_config from saved config file
                JsonObject behaviorConfig = new JsonObject(); // Start with empty object
                boolean loadedFromSaved = false;
                
                // Try to load from saved model config file
                String modelPath = objPathBox != null ? objPathBox.getValue() : null;
                // Saved behavior is looked up under the names from extractCategoryAndName. A
                // behavior_config section is taken as it is; otherwise an older 'behavior' section
                // is passed to ConfigManager.setBehavior, which writes behavior_config into the
                // config under construction, and that result is reused.
                if (modelPath != null && !modelPath.isEmpty()) {
                    String[] parts = extractCategoryAndName(modelPath);
                    if (parts != null) {
                        JsonObject modelConfig = com.draritix.objanim.common.ConfigManager.loadModel(parts[0], parts[1]);
                        if (modelConfig != null && modelConfig.has("behavior_config") && !modelConfig.get("behavior_config").isJsonNull()) {
                            behaviorConfig = modelConfig.getAsJsonObject("behavior_config");
                            loadedFromSaved = true;
                            LOGGER.info("\u2705 Loaded behavior_config from saved model config");
                        } else if (modelConfig != null && modelConfig.has("behavior") && !modelConfig.get("behavior").isJsonNull()) {
                            // Convert old "behavior" format to new "behavior_config"
                            JsonObject oldBehavior = modelConfig.getAsJsonObject("behavior");
                            com.draritix.objanim.common.ConfigManager.setBehavior(config, oldBehavior);
                            if (config.has("behavior_config")) {
                                behaviorConfig = config.getAsJsonObject("behavior_config");
                                loadedFromSaved = true;
                            }
                            LOGGER.info("\u2705 Converted old behavior format to new behavior_config");
                        }
                    }
                }
                
                // If not loaded from saved file, create with all defaults
                if (!loadedFromSaved || behaviorConfig.size() == 0) {
                    // Set defaults for all behavior config fields
                    behaviorConfig.addProperty("preserve_vanilla_behaviors", true);
                    behaviorConfig.addProperty("can_drink", false);
                    behaviorConfig.addProperty("drink_activity", "drinking");
                    behaviorConfig.addProperty("drink_priority", 0.5f);
                    behaviorConfig.addProperty("drink_tick_interval", 20);
                    behaviorConfig.addProperty("sleep_at_night", false);
                    behaviorConfig.addProperty("sleep_activity", "sleeping");
                    behaviorConfig.addProperty("sleep_priority", 0.8f);
                    behaviorConfig.addProperty("sleep_tick_interval", 20);
                    behaviorConfig.addProperty("can_eat", false);
                    behaviorConfig.addProperty("eat_activity", "eating");
                    behaviorConfig.addProperty("can_lie", false);
                    behaviorConfig.addProperty("lie_activity", "lying");
                    behaviorConfig.addProperty("emotion_behavior_enabled", false);
                    behaviorConfig.add("emotion_activities", new com.google.gson.JsonArray());
                    behaviorConfig.addProperty("emotion_priority", 0.3f);
                    behaviorConfig.addProperty("emotion_tick_interval", 1);
                    behaviorConfig.addProperty("hunger_enabled", false);
                    behaviorConfig.addProperty("hunger_deplete_seconds", 600);
                    behaviorConfig.addProperty("thirst_enabled", false);
                    behaviorConfig.addProperty("thirst_deplete_seconds", 600);
                    behaviorConfig.addProperty("kill_on_deplete", false);
                    behaviorConfig.addProperty("search_radius", 8.0f);
                    LOGGER.info("\u2705 Created default behavior_config with all fields");
                }
                
                // Added last, after the conversion above may already have put a behavior_config
                // into config; Gson's add replaces that entry with this object.
                config.add("behavior_config", behaviorConfig);
            } catch (Exception e) {
                LOGGER.warning("Failed to collect behavior config: " + e.getMessage());
                e.printStackTrace();
            }

        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.warning("Error building model config: " + e.getMessage());
        }

        return config;
    }

    /**
     * Created partway through init; rebuildModelList returns early while it is still null.
     */
    private ModelList modelList;
    /**
     * Unfiltered discovery result for the current mode; rebuildModelList derives filteredPaths and
     * the list rows from it.
     */
    protected List<ResourceLocation> foundObjs = Collections.emptyList();
    /**
     * Item display context whose transform is edited and saved in ITEM mode; PageUp and PageDown
     * cycle it through ItemDisplayConfigManager's vanilla contexts.
     */
    private String currentItemContext = "GUI";

    /**
     * Shrinks control height: with a font line height of 9, max(18, 15) * 0.7 = 12.6 rounds to 13,
     * which the 16-pixel minimum in init raises to 16.
     */
    private static final float BTN_SCALE = 0.7f;

    protected OBJEntityEditorScreen(Component title) { this(title, null); }

    /**
     * navigationParent is the screen onClose returns to; Toggle mode passes it on to the
     * replacement screen, and null closes back to the game.
     */
    protected OBJEntityEditorScreen(Component title, Screen navigationParent) {
        super(title);
        this.navigationParent = navigationParent;
    }

    public OBJEntityEditorScreen() {
        this((Screen) null);
    }

    public OBJEntityEditorScreen(Screen navigationParent) {
        this(Component.literal("OBJ Entity Editor"), navigationParent);
    }

    /**
     * Activity given to targets and stored as their default; starts as 'idle' and may be replaced
     * by a saved preview or a per-model default.
     */
    private String currentActivity = "idle";
    private final String[] activities = {"idle", "walk", "attack"};

    /**
     * Model drawn in the preview and used by the apply buttons. Several buttons load it from
     * objPathBox when it is null, falling back to OBJLoader.debugCube on a parse or load error.
     */
    private OBJModel previewModel;
    /**
     * Paths currently listed, in row order; index 0 is what rebuildModelList auto-selects and what
     * Enter in the search box copies to the path box.
     */
    private List<String> filteredPaths = new ArrayList<>();

    /**
     * Preview rectangle computed in init and shared by render, the zoom slider and the mouse
     * handlers.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    private final Screen navigationParent;

    /**
     * Holds zoom with its limits, pan, view pitch and yaw, and the rotating flag used while
     * orbiting with the middle mouse button.
     */
    private final PreviewState previewState = new PreviewState();

    private float modelScale = 1.0f;
    private float partsScale = 1.0f;

    // Zoom slider state
    private boolean zoomDragging = false;
    /**
     * Slider dragging is relative: the new zoom is zoomDragStartValue plus the vertical distance
     * moved since zoomDragStartY, not the knob's absolute position.
     */
    private int zoomDragStartY = 0;
    private float zoomDragStartValue = 0.2f;

    // Simple double-click detection for list entries
    private long lastListClickMs = 0L;
    private String lastClickedModel = null;

    // Cache for loaded thumbnail models and in-flight loads
    private final Map<String, OBJModel> thumbModelCache = new LinkedHashMap<String, OBJModel>(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, OBJModel> eldest) {
            return this.size() > 64;
        }
    };
    /**
     * Concurrent set of paths with a queued background load, written both by getOrLoadThumbModel
     * and by the loader task.
     */
    private final java.util.Set<String> thumbInFlight = Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    // Tooltip helper for hover info
    private final TooltipHelper tooltipHelper = new TooltipHelper();

    /**
     * Runs each time the screen is shown or resized and builds everything from width and height.
     * For a 640x360 screen: listWidth 150, controlsHeight 16, listHeight 296, and a 320x162
     * preview at px 166, py 99, with two button rows above it and the apply row below. Widgets are
     * added in drawing and input order, and registerTooltips runs last because it matches the
     * buttons already added.
     */
    @Override
    protected void init() {
        // Ensure we are in UI-only mode while this editor screen is active
        try { EditorModeManager.enterUI(); } catch (Exception e) { LOGGER.fine("Failed to enter UI mode: " + e.getMessage()); }

        // layout tuned for vertical list and preview on right
        int margin = 8;
        // Make left side a bit narrower so the preview has more horizontal room
        int listWidth = Math.max(150, Math.min(240, (int) (width * 0.22f)));
        // control height derived from the font line height, scaled by BTN_SCALE
        int controlsHeight = Math.max(16, Math.round(Math.max(18, this.font.lineHeight + 6) * BTN_SCALE));

        // left list covers vertical area
        int listLeft = margin;
        int listTop = margin;
        int listHeight = Math.max(80, this.height - margin * 2 - controlsHeight * 3);

        // preview box to the right of list, sized to use more screen space
        pw = Math.max(240, Math.min((int) (width * 0.5f), width - listWidth - margin * 4));
        ph = Math.max(160, Math.min((int) (height * 0.45f), height - controlsHeight * 4 - margin * 4));
        px = Math.max(listLeft + listWidth + margin, Math.min(width - margin - pw, (width / 2) - (pw / 2)));
        // py is centred between room for two button rows above and the apply row below; for 360
        // high, min(150, 99) = 99, which passes the lower bound of 28.
        py = Math.max(listTop + controlsHeight + 4, Math.min(height - margin - ph - controlsHeight - 24, (height / 2) - (ph / 2)));

        // Open thumbnail UI (enables on-demand thumbnail generation)
        try { ThumbnailManager.openUI(); } catch (Exception e) { LOGGER.fine("Failed to open thumbnail manager: " + e.getMessage()); }

        // Search box at top of the left column (ensure it fits horizontally)
        searchBox = new EditBox(this.font, listLeft, listTop, listWidth, controlsHeight, Component.literal("Search"));
        searchBox.setMaxLength(256);
        try {
            // The last search text is kept in EditorModeManager, so it survives reopening and mode
            // changes.
            searchBox.setValue(EditorModeManager.getLastSearch());
        } catch (Exception e) {
            LOGGER.fine("Failed to set search box value: " + e.getMessage());
            searchBox.setValue("");
        }
        this.addRenderableWidget(searchBox);

        // Search button beneath the search box
        this.addRenderableWidget(new VrrwButton(listLeft, listTop + controlsHeight + 4, listWidth, controlsHeight, Component.literal(getSearchButtonLabel()), b -> {
            try { EditorModeManager.setLastSearch(searchBox.getValue()); } catch (Throwable ignored) {}
            try { ModelIndex.clearCaches(); } catch (Throwable ignored) {}
            foundObjs = discoverModelsForCurrentMode();
            rebuildModelList();
            // Auto-select the first search hit if present
            String term = searchBox.getValue() == null ? "" : searchBox.getValue().toLowerCase();
            if (!term.isEmpty() && !filteredPaths.isEmpty()) {
                String first = filteredPaths.get(0);
                if (first != null) {
                    modelList.selectByString(first);
                }
            }
        }, 0xFF6FE7FF));

        // Ensure initial results are available even if user doesn't click the button
        try {
            // modelList is still null at this point, so rebuildModelList returns at once and only
            // foundObjs is filled here.
            try { ModelIndex.clearCaches(); } catch (Throwable ignored) {}
            foundObjs = discoverModelsForCurrentMode();
            rebuildModelList();
        } catch (Throwable ignored) {}

        // model list below search and button
        int listY = listTop + controlsHeight * 2 + 10; // move list below search + button with padding
        // Increase row height to make per-entity visuals more comfortable and visible
        int rowH = 48;
        // The list spans listHeight minus two control rows and starts below the search box and
        // button; rows are 48 pixels high to fit the thumbnails.
        modelList = new ModelList(this.minecraft, listWidth, listHeight - controlsHeight * 2, listY, listY + (listHeight - controlsHeight * 2), rowH);
        this.addRenderableOnly(modelList);
        // Also add to children for input routing (mouse click/scroll)
        this.addWidget(modelList);
        // initial population from foundObjs if present
        if (foundObjs != null && !foundObjs.isEmpty()) rebuildModelList();

        // objPathBox below modelList with horizontal padding
        int pathY = listY + (listHeight - controlsHeight * 2) + 10;
        objPathBox = new EditBox(this.font, listLeft, pathY, listWidth, controlsHeight, Component.literal("OBJ Path"));
        objPathBox.setMaxLength(256);
        // A freshly created box is empty, so it starts with the bundled cube path.
        if (objPathBox.getValue() == null || objPathBox.getValue().isEmpty()) objPathBox.setValue("objanim:models/obj/cube.obj");
        this.addRenderableWidget(objPathBox);

        // Player UUID box for applying player-specific animations
        int playerUuidY = pathY + controlsHeight + 4;
        playerUuidBox = new EditBox(this.font, listLeft, playerUuidY, listWidth, controlsHeight, Component.literal("Player UUID"));
        // 36 characters fit a UUID in its hyphenated text form.
        playerUuidBox.setMaxLength(36);
        playerUuidBox.setValue(""); // Will be set when player clicks a button
        this.addRenderableWidget(playerUuidBox);

        // Model Editor and Behaviors buttons below Player UUID box
        int modelEditorBtnY = playerUuidY + controlsHeight + 6;
        this.addRenderableWidget(new VrrwButton(listLeft, modelEditorBtnY, listWidth / 2 - 2, controlsHeight, Component.literal("Model Editor"), b -> {
            if (minecraft != null) {
                minecraft.setScreen(new ModelEditorScreen());
            }
        }, 0xFF6FE7FF));
        
        // Behaviors button (opens BehaviorEditorScreen directly)
        this.addRenderableWidget(new VrrwButton(listLeft + listWidth / 2 + 2, modelEditorBtnY, listWidth / 2 - 2, controlsHeight, Component.literal("Behaviors"), b -> {
            // Does nothing when getSelectedEntityType returns null.
            String entityType = getSelectedEntityType();
            if (entityType != null && minecraft != null) {
                minecraft.setScreen(new BehaviorEditorScreen(this, entityType));
            }
        }, 0xFF6FE7FF));

        // If a saved preview exists, load it automatically on open
        try {
            // Restores a saved preview: the model path, keyframes per activity, keyframes per
            // activity and part, and the activity. Each keyframe element is turned into a Keyframe
            // with Gson, and entries that are not the expected array or object are skipped; any
            // exception ends the rest of the restore silently.
            com.draritix.objanim.common.PreviewConfigManager.PreviewData prev = com.draritix.objanim.common.PreviewConfigManager.get();
            if (prev != null) {
                if (prev.modelPath != null && !prev.modelPath.isEmpty()) {
                    objPathBox.setValue(prev.modelPath);
                    try {
                        ResourceLocation rl = ResourceLocation.parse(prev.modelPath);
                        previewModel = com.draritix.objanim.common.OBJLoader.loadWithMTLOrFallback(rl);
                        ResourceLocation bound = com.draritix.objanim.common.TextureBindingManager.getAsRL(objPathBox != null ? objPathBox.getValue() : null);
                        if (bound != null && previewModel != null) previewModel.setOverrideTexture(bound);
                    } catch (Exception ex) {
                        // A saved path that fails to parse or load falls back to the debug cube so
                        // the preview still has a model.
                        previewModel = com.draritix.objanim.common.OBJLoader.debugCube();
                    }
                    OBJEntityManager.GUI_BUFFER.setCurrentModel(previewModel);
                }
                if (prev.animations != null) {
                    OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
                    Gson g = new Gson();
                    if (prev.animations instanceof JsonObject jo) {
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : jo.entrySet()) {
                            if (e.getValue() instanceof JsonArray arr) {
                                List<Keyframe> kfl = new ArrayList<>();
                                for (com.google.gson.JsonElement k : arr) kfl.add(g.fromJson(k, Keyframe.class));
                                buf.clearAndAddKeyframes(e.getKey(), kfl);
                            }
                        }
                    }
                    if (prev.partAnimations != null && prev.partAnimations instanceof JsonObject jp) {
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : jp.entrySet()) {
                            String act = e.getKey();
                            if (e.getValue() instanceof JsonObject parts) {
                                for (java.util.Map.Entry<String, com.google.gson.JsonElement> pe : parts.entrySet()) {
                                    if (pe.getValue() instanceof JsonArray arr) {
                                        List<Keyframe> kfl = new ArrayList<>();
                                        for (com.google.gson.JsonElement k : arr) kfl.add(g.fromJson(k, Keyframe.class));
                                        buf.clearAndAddPartKeyframes(act, pe.getKey(), kfl);
                                    }
                                }
                            }
                        }
                    }
                }
                if (prev.currentActivity != null && !prev.currentActivity.isEmpty()) {
                    this.currentActivity = prev.currentActivity;
                }
            }
        } catch (Throwable ignored) { }

        // If per-model default activity exists, override current activity
        try {
            String mp = (objPathBox != null) ? objPathBox.getValue() : null;
            if (mp != null && !mp.isEmpty()) {
                String def = com.draritix.objanim.common.UnifiedConfigManager.getDefaultActivityForModel(mp);
                if (def != null && !def.isEmpty()) currentActivity = def;
            }
        } catch (Throwable ignored) { }

        // Buttons: arranged above the preview area near the top
    // compute buttons placement: top buttons above the preview area with fixed spacing
    int buttonsTop = py - controlsHeight - 6;
    int buttonsBottom = py + ph + 6;
    // A third of the preview width clamped to 120..180; a 320-wide preview gives 106, raised to
    // 120.
    int topBtnW = Math.max(120, Math.min(180, pw / 3));
        // start at preview left edge and place Model Editor above Animator
        int btnX = px;
        int modelEditorY = buttonsTop - controlsHeight - 4; // 4px gap above animator
        this.addRenderableWidget(new VrrwButton(btnX, modelEditorY, topBtnW, controlsHeight, Component.literal("Model Editor"), b -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new ModelEditorScreen());
            }
        }, 0xFF6FE7FF));

        // Animator button exactly above the left edge of the preview
        this.addRenderableWidget(new VrrwButton(btnX, buttonsTop, topBtnW, controlsHeight, Component.literal("animator"), b -> {
            // Makes sure a model exists before opening the animator, which receives this screen as
            // parent together with the model, the activity and the path.
            if (previewModel == null) {
                try {
                    ResourceLocation rl = ResourceLocation.parse(objPathBox.getValue());
                    previewModel = OBJLoader.loadWithMTLOrFallback(rl);
                } catch (Exception ex) {
                    previewModel = OBJLoader.debugCube();
                }
                OBJEntityManager.GUI_BUFFER.setCurrentModel(previewModel);
            }
            this.minecraft.setScreen(new OBJPartAnimatorScreen(this, previewModel, currentActivity, objPathBox != null ? objPathBox.getValue() : ""));
        }, 0xFF6FE7FF));

    // Load texture button directly to the right of the animator button (adjacent)
    btnX += topBtnW + 6;
    int animRight = px + topBtnW;
    int gap = 8;
    int loadH = controlsHeight;
    int toggleH = controlsHeight;
    // Make 'Load texture' slightly smaller to fit and 'Toggle mode' a bit wider
    int loadW = Math.max(100, Math.min(topBtnW, Math.round(topBtnW * 0.9f))); // up to 90% of topBtnW
    int toggleW = Math.max(90, Math.min(120, Math.round(topBtnW * 0.60f))); // reasonably large but fits
    int loadX = animRight + gap;
    int toggleX = loadX + loadW + gap;
    int maxRight = px + pw;
    // Fits Load texture and Toggle mode between the animator's right edge and the preview's right
    // edge. With px 166 and topBtnW 120: loadX 294, loadW 108, toggleW 90, toggleX 410; 410 + 90 =
    // 500 exceeds 486, so loadW shrinks to 486 - 8 - 90 - 294 = 94 and toggleX becomes 396, ending
    // exactly at 486.
    if (toggleX + toggleW > maxRight) {
        // shrink load button to keep toggle visible
        int available = maxRight - gap - toggleW - loadX;
        loadW = Math.max(80, available);
        toggleX = loadX + loadW + gap;
        // if still overflowing, shrink toggle
        if (toggleX + toggleW > maxRight) {
            toggleW = Math.max(70, maxRight - toggleX);
        }
    }
    this.addRenderableWidget(new VrrwButton(loadX, buttonsTop, loadW, loadH, Component.literal("Load texture"), b -> {
        // Makes sure a model exists, then opens TextureSelectScreen for the path and model with
        // this screen as parent.
        if (previewModel == null) {
            try {
                ResourceLocation rl = ResourceLocation.parse(objPathBox.getValue());
                previewModel = OBJLoader.loadWithMTLOrFallback(rl);
            } catch (Exception ex) {
                previewModel = OBJLoader.debugCube();
            }
            OBJEntityManager.GUI_BUFFER.setCurrentModel(previewModel);
        }
        String modelPath = objPathBox != null ? objPathBox.getValue() : "objanim:models/obj/cube.obj";
        this.minecraft.setScreen(new TextureSelectScreen(this, modelPath, previewModel));
    }, 0xFF6FE7FF));

    // Toggle mode button to the right of the load button (adjacent)
        this.addRenderableWidget(new VrrwButton(toggleX, buttonsTop, toggleW, toggleH, Component.literal("Toggle mode"), b -> {
            // toggle returns the new mode, and a new screen of the matching class replaces this
            // one with the same parent; its init then discovers models for the new mode.
            EditorModeManager.Mode m = EditorModeManager.toggle();
            if (m == EditorModeManager.Mode.ITEM) this.minecraft.setScreen(new OBJItemEditorScreen(navigationParent));
            else if (m == EditorModeManager.Mode.BLOCK) this.minecraft.setScreen(new OBJBlockEditorScreen(navigationParent));
            else this.minecraft.setScreen(new OBJEntityEditorScreen(navigationParent));
        }, 0xFF6FE7FF));

        // Help button directly to the right of Toggle mode (same row)
        int helpX = toggleX + toggleW + gap;
        // helpW evaluates to 70; the button is added only if it ends at least 8 pixels inside the
        // right edge.
        int helpW = Math.max(60, 70);
        if (helpX + helpW <= width - 8) {
            this.addRenderableWidget(new VrrwButton(helpX, buttonsTop, helpW, controlsHeight, Component.literal("? Hilfe"), b -> {
                this.minecraft.setScreen(new HelpScreen(this));
            }, 0xFF6FE7FF));
        }

        // layout values for the area to the right of the top buttons
        int rightX = px + pw + 8;
        int zY = buttonsTop + controlsHeight + 4;
        int zW = Math.max(70, Math.min(110, topBtnW / 3));

        int curY = zY;
        
        int btnW = Math.max(zW, Math.min(120, topBtnW));
        int gapX = 4;

    // Apply button area under the preview (show three buttons: apply, apply to all, save player)
    int gapY = 6;
    // Three buttons share the preview width: for pw 320, apply and Apply to All get round(105.6) =
    // 106 each and Save My Model the remaining 320 - 212 - 8 = 100, at x 166, 276 and 386.
    int applyY = py + ph + gapY;
        int applyW = Math.max(60, Math.round(pw * 0.33f));
        int applyAllW = Math.max(60, Math.round(pw * 0.33f));
        int applyPlayerW = Math.max(60, pw - applyW - applyAllW - gapX * 2);
        int applyX = px;
    int applyAllX = px + applyW + gapX;
    int applyPlayerX = px + applyW + applyAllW + gapX * 2;

        // Apply (single entity / held item / looked-at block)
    this.addRenderableWidget(new VrrwButton(applyX, applyY, applyW, controlsHeight, Component.literal("apply"), b -> {
            // Acts on what the crosshair targets in the current mode and saves through
            // ConfigManager.applyModelConfig with scope 'single' and the target's registry id as
            // replacedVanillaModel. The per-target config is written only when there is a living
            // entity, a held item or a looked-at block.
            String modelPath = objPathBox.getValue();
            if (previewModel == null) {
                try {
                    ResourceLocation rl = ResourceLocation.parse(modelPath);
                    previewModel = OBJLoader.loadWithMTLOrFallback(rl);
                } catch (Exception ex) {
                    previewModel = OBJLoader.debugCube();
                }
            }
            OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
            buf.setCurrentModel(previewModel);
            EditorModeManager.Mode modeNow = EditorModeManager.get();
            
            // Ensure config directories exist
            try {
                MultiConfigLoader.ensureDirectoriesExist();
            } catch (Exception e) {
                LOGGER.warning("Failed to create config directories: " + e.getMessage());
            }
            
            // STEVE mode has no branch here, so apply then only loads the model into the buffer
            // and ensures the config directories.
            if (modeNow == EditorModeManager.Mode.ENTITY) {
                Entity target = getLookedAtEntity();
                // Only a living entity under the crosshair is changed; otherwise the click does
                // nothing further in entity mode.
                if (target != null && previewModel != null && target instanceof LivingEntity) {
                    OBJEntityData data = OBJEntityManager.getOrCreate(target);
                    data.setCurrentModel(previewModel);
                    // Each buffer activity is passed to clearAndAddKeyframes on the target, then
                    // each activity and part to clearAndAddPartKeyframes; the target receives
                    // exactly the keys present in the buffer.
                    for (java.util.Map.Entry<String, List<com.draritix.objanim.common.Keyframe>> e : buf.getAnimations().entrySet()) {
                        data.clearAndAddKeyframes(e.getKey(), e.getValue());
                    }
                    for (java.util.Map.Entry<String, java.util.Map<String, List<com.draritix.objanim.common.Keyframe>>> e : buf.getAllPartAnimations().entrySet()) {
                        String activity = e.getKey(); 
                        for (java.util.Map.Entry<String, List<Keyframe>> pe : e.getValue().entrySet()) {
                            data.clearAndAddPartKeyframes(activity, pe.getKey(), pe.getValue());
                        }
                    }
                    data.ensureActivity(currentActivity);
                    data.setActivity(currentActivity);
                    try {
                        String modelKeyPath = (objPathBox != null) ? objPathBox.getValue() : null;
                        if (modelKeyPath != null && !modelKeyPath.isEmpty()) {
                            // The key marks the model as manually assigned, for example
                            // '<manual:objanim:models/obj/cube.obj>'.
                            String mk = "<manual:" + modelKeyPath + ">";
                            data.setCurrentModelKey(mk);
                        }
                    } catch (Throwable ignored) {}
                    // Remember default activity per model
                    try {
                        String mp = (objPathBox != null) ? objPathBox.getValue() : null;
                        if (mp != null && !mp.isEmpty()) com.draritix.objanim.common.UnifiedConfigManager.setDefaultActivityForModel(mp, currentActivity);
                    } catch (Throwable ignored) {}
                    
                    // Save to single-entity config (replacedVanillaModel + RL)
                    try {
                        // The entity type's registry id, for example 'minecraft:sheep', is the
                        // config key even though scope is 'single' and the last argument is false.
                        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
                        // An IllegalStateException from buildModelConfig is caught below and
                        // logged, so the entity keeps its new model and keyframes even when the
                        // config is not saved.
                        com.google.gson.JsonObject configData = buildModelConfig();
                        configData.addProperty("modelPath", modelPath);
                        configData.addProperty("scope", "single");
                        configData.addProperty("replacedVanillaModel", entityId);
                        com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(entityId, UnifiedModelConfig.ModelType.ENTITY, configData, false);
                        LOGGER.info("Saved entity config: " + entityId + " \u2192 " + modelPath);
                    } catch (Exception e) {
                        LOGGER.warning("Failed to save entity config: " + e.getMessage());
                    }
                    
                    // Called whether or not the config save above succeeded.
                    try { ClientGameEvents.scheduleWemRefresh(2); } catch (Throwable ignored) {}
                }
            } else if (modeNow == EditorModeManager.Mode.ITEM) {
                try {
                    if (modelPath != null && !modelPath.isEmpty() && previewModel != null) {
                        // ITEM mode saves the preview's transform for currentItemContext, then
                        // reads it back and reapplies it, so the preview shows the stored values.
                        com.draritix.objanim.common.ItemDisplayConfigManager.setFromModel(modelPath, this.currentItemContext, previewModel);
                        // Remember default activity for item model
                        try { com.draritix.objanim.common.UnifiedConfigManager.setDefaultActivityForModel(modelPath, this.currentActivity); } catch (Throwable ignored) {}
                        com.draritix.objanim.common.ItemDisplayConfigManager.Transform t = com.draritix.objanim.common.ItemDisplayConfigManager.get(modelPath, this.currentItemContext);
                        if (t != null) {
                            previewModel.setRotation(t.rotationX, t.rotationY, t.rotationZ);
                            previewModel.setOffset(t.offsetX, t.offsetY, t.offsetZ);
                            buf.setCurrentModel(previewModel);
                        }
                        // Save to single-item config (replacedVanillaModel + RL)
                        try {
                            Minecraft mc = Minecraft.getInstance();
                            // getMainHandItem returns an empty stack rather than null when the
                            // hand is empty. Nothing is saved for an empty hand.
                            if (mc != null && mc.player != null && !mc.player.getMainHandItem().isEmpty()) {
                                ItemStack itemStack = mc.player.getMainHandItem();
                                String itemTypeKey = BuiltInRegistries.ITEM.getKey(itemStack.getItem()).toString();
                                com.google.gson.JsonObject configData = buildModelConfig();
                                configData.addProperty("modelPath", modelPath);
                                configData.addProperty("scope", "single");
                                configData.addProperty("replacedVanillaModel", itemTypeKey);
                                com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(itemTypeKey, UnifiedModelConfig.ModelType.ITEM, configData, false);
                                LOGGER.info("Saved item config: " + itemTypeKey + " \u2192 " + modelPath);
                                mc.player.displayClientMessage(Component.literal("\u00a7aSaved item config: \u00a7b" + itemTypeKey), true);
                            }
                        } catch (Exception e) {
                            LOGGER.warning("Failed to save item config: " + e.getMessage());
                        }
                    }
                } catch (Throwable ignored) {}
            } else if (modeNow == EditorModeManager.Mode.BLOCK) {
                try {
                    if (modelPath != null && !modelPath.isEmpty() && previewModel != null) {
                        // BLOCK mode stores the display config under currentActivity, where ITEM
                        // mode uses the display context.
                        com.draritix.objanim.common.BlockDisplayConfigManager.setFromModel(modelPath, this.currentActivity, previewModel);
                        // Remember default activity for block model
                        try { com.draritix.objanim.common.UnifiedConfigManager.setDefaultActivityForModel(modelPath, this.currentActivity); } catch (Throwable ignored) {}
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null && mc.level != null) {
                            // Everything below needs a block under the crosshair; a miss or an
                            // entity hit ends the handler after the display config and default
                            // activity are stored.
                            HitResult hr = mc.hitResult;
                            if (hr instanceof BlockHitResult bhr) {
                                BlockState state = mc.level.getBlockState(bhr.getBlockPos());
                                Block blk = state.getBlock();
                                ResourceLocation key = BuiltInRegistries.BLOCK.getKey(blk);
                                if (key != null) {
                                    // Get bound texture if available
                                    String texturePath = null;
                                    try {
                                        String bound = com.draritix.objanim.common.TextureBindingManager.get(modelPath);
                                        if (bound != null && !bound.isEmpty()) texturePath = bound;
                                    } catch (Throwable ignored2) {}
                                    
                                    // Store model and texture on the block's animated BE (no selection)
                                    try {
                                        net.minecraft.world.level.block.entity.BlockEntity be = mc.level.getBlockEntity(bhr.getBlockPos());
                                        // Only an AnimatedObjBlockEntity at that position receives
                                        // the model, the bound texture and a copy of the buffer's
                                        // keyframes; other block entities are left alone.
                                        if (be instanceof com.draritix.objanim.common.block.AnimatedObjBlockEntity animBe) {
                                            animBe.setModelPath(modelPath);
                                            if (texturePath != null && !texturePath.isEmpty()) {
                                                animBe.setTexturePath(texturePath);
                                            }
                                            // Also copy current editor animations to this BE instance
                                            for (java.util.Map.Entry<String, List<com.draritix.objanim.common.Keyframe>> e : buf.getAnimations().entrySet()) {
                                                animBe.getData().clearAndAddKeyframes(e.getKey(), e.getValue());
                                            }
                                            for (java.util.Map.Entry<String, java.util.Map<String, List<com.draritix.objanim.common.Keyframe>>> e : buf.getAllPartAnimations().entrySet()) {
                                                String act = e.getKey();
                                                for (java.util.Map.Entry<String, List<com.draritix.objanim.common.Keyframe>> pe : e.getValue().entrySet()) {
                                                    animBe.getData().clearAndAddPartKeyframes(act, pe.getKey(), pe.getValue());
                                                }
                                            }
                                            animBe.getData().ensureActivity(this.currentActivity);
                                        }
                                    } catch (Throwable ignored2) {}
                                    
                                    // Save to single-block config (replacedVanillaModel + RL)
                                    try {
                                        com.google.gson.JsonObject configData = buildModelConfig();
                                        configData.addProperty("modelPath", modelPath);
                                        configData.addProperty("scope", "single");
                                        configData.addProperty("replacedVanillaModel", key.toString());
                                        com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(key.toString(), UnifiedModelConfig.ModelType.BLOCK, configData, false);
                                        LOGGER.info("Saved block config: " + key.toString() + " \u2192 " + modelPath);
                                        mc.player.displayClientMessage(Component.literal("\u00a7aSaved block config: \u00a7b" + key.toString()), true);
                                    } catch (Exception e) {
                                        LOGGER.warning("Failed to save block config: " + e.getMessage());
                                    }
                                    
                                    // Store both selected model and texture for block conversion (apply-all style)
                                    com.draritix.objanim.common.BlockConversionRegistry.set(key.toString(), modelPath, texturePath);
                                    try { ClientGameEvents.forceRerender(); } catch (Throwable ignored2) {}
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }, 0xFF6FE7FF));

        // Apply to all (every entity of the looked-at type / item / block)
        this.addRenderableWidget(new VrrwButton(applyAllX, applyY, applyAllW, controlsHeight, Component.literal("Apply to All"), b -> {
            if (previewModel == null) {
                try {
                    ResourceLocation rl = ResourceLocation.parse(objPathBox.getValue());
                    previewModel = OBJLoader.loadWithMTLOrFallback(rl);
                } catch (Exception ex) {
                    previewModel = OBJLoader.debugCube();
                }
            }
            OBJEntityData buf = OBJEntityManager.GUI_BUFFER;
            buf.setCurrentModel(previewModel);
            String modelPath = objPathBox != null ? objPathBox.getValue() : "objanim:models/obj/cube.obj";
            EditorModeManager.Mode modeNow = EditorModeManager.get();
            
            // Ensure config directories exist
            try {
                MultiConfigLoader.ensureDirectoriesExist();
            } catch (Exception e) {
                LOGGER.warning("Failed to create config directories: " + e.getMessage());
            }
            
            if (modeNow == EditorModeManager.Mode.ENTITY) {
                Minecraft mc = Minecraft.getInstance();
                Entity target = getLookedAtEntity();
                // Without a level or a living entity under the crosshair the handler returns
                // before storing anything.
                if (mc.level == null || target == null || !(target instanceof LivingEntity)) return;
                ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(((LivingEntity)target).getType());
                
                // Get bound texture if available
                String texturePath = null;
                try {
                    String bound = com.draritix.objanim.common.TextureBindingManager.get(modelPath);
                    if (bound != null && !bound.isEmpty()) texturePath = bound;
                } catch (Throwable ignored2) {}
                
                // Capture placement/orientation from the preview OBJModel used in the editor
                Float rx = null, ry = null, rz = null, ox = null, oy = null, oz = null;
                try {
                    if (previewModel != null) {
                        rx = previewModel.getRotationX(); ry = previewModel.getRotationY(); rz = previewModel.getRotationZ();
                        ox = previewModel.getOffsetX(); oy = previewModel.getOffsetY(); oz = previewModel.getOffsetZ();
                    }
                } catch (Throwable ignored2) {}

                // Store world-wide conversion and set for this type, passing placement explicitly
                com.draritix.objanim.common.WorldEntityManagement.set(typeKey.toString(), modelPath, texturePath, rx, ry, rz, ox, oy, oz);
                
                // Store template animations + snapshot for future spawns
                try { com.draritix.objanim.common.TypeTemplateManager.setTemplateWithPartsAndSnapshot(typeKey.toString(), modelPath, buf.getAnimations(), buf.getAllPartAnimations(), texturePath, rx, ry, rz, ox, oy, oz); } catch (Throwable ignored2) {}
                // Persist default activity for this type and model
                try { com.draritix.objanim.common.UnifiedConfigManager.setDefaultActivityForEntityType(typeKey.toString(), this.currentActivity); com.draritix.objanim.common.UnifiedConfigManager.setDefaultActivityForModel(modelPath, this.currentActivity); } catch (Throwable ignored2) {}
                
                // Save unified config for 'all' scope entities (abstract type key)
                try {
                    com.google.gson.JsonObject configData = buildModelConfig();
                    configData.addProperty("modelPath", modelPath);
                    configData.addProperty("scope", "all");
                    configData.addProperty("replacedVanillaModel", typeKey.toString());
                    com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(typeKey.toString(), UnifiedModelConfig.ModelType.ENTITY, configData, true);
                    LOGGER.info("Saved entity config (all): " + typeKey.toString() + " \u2192 " + modelPath);
                    if (mc != null && mc.player != null) mc.player.displayClientMessage(Component.literal("\u00a7aSaved all entities: \u00a7b" + typeKey.toString()), true);
                } catch (Exception e) {
                    LOGGER.warning("Failed to save entity config (all): " + e.getMessage());
                }
                
                try { ClientGameEvents.scheduleWemRefresh(2); } catch (Throwable ignored3) {}
            } else if (modeNow == EditorModeManager.Mode.ITEM) {
                try {
                    String itemModelPath = modelPath;
                    if (itemModelPath != null && !itemModelPath.isEmpty() && previewModel != null) {
                        com.draritix.objanim.common.ItemDisplayConfigManager.setFromModel(itemModelPath, this.currentItemContext, previewModel);
                        // Items have no animations to store; ensure transform applies to buffer model for immediate preview
                        com.draritix.objanim.common.ItemDisplayConfigManager.Transform t = com.draritix.objanim.common.ItemDisplayConfigManager.get(itemModelPath, this.currentItemContext);
                        if (t != null) {
                            previewModel.setRotation(t.rotationX, t.rotationY, t.rotationZ);
                            previewModel.setOffset(t.offsetX, t.offsetY, t.offsetZ);
                            buf.setCurrentModel(previewModel);
                        }
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null && mc.player != null && !mc.player.getMainHandItem().isEmpty()) {
                            ItemStack inHand = mc.player.getMainHandItem();
                            ResourceLocation itemKey = BuiltInRegistries.ITEM.getKey(inHand.getItem());
                            String texturePath = null;
                            try {
                                String bound = com.draritix.objanim.common.TextureBindingManager.get(itemModelPath);
                                if (bound != null && !bound.isEmpty()) texturePath = bound;
                            } catch (Throwable ignored2) {}
                            // Store item conversion and texture for the held item type
                            com.draritix.objanim.common.UnifiedConfigManager.setItemConversion(itemKey.toString(), itemModelPath, texturePath);
                            
                            // Save unified config for all items
                            try {
                                com.google.gson.JsonObject configData = buildModelConfig();
                                configData.addProperty("modelPath", itemModelPath);
                                configData.addProperty("scope", "all");
                                configData.addProperty("replacedVanillaModel", itemKey.toString());
                                com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(itemKey.toString(), UnifiedModelConfig.ModelType.ITEM, configData, true);
                                LOGGER.info("Saved item config (all): " + itemKey.toString() + " \u2192 " + itemModelPath);
                            } catch (Exception e) {
                                LOGGER.warning("Failed to save item config (all): " + e.getMessage());
                            }
                            
                            mc.player.displayClientMessage(Component.literal("\u00a7aItem replacement set (all): \u00a76"+itemKey.toString()+" \u00a7a\u2192 \u00a7b"+itemModelPath), true);
                            try { ClientGameEvents.forceRerender(); } catch (Throwable ignored3) {}
                        } else {
                            try { Minecraft mc2 = Minecraft.getInstance(); if (mc2 != null && mc2.player != null) mc2.player.displayClientMessage(Component.literal("\u00a7eHalte ein Item in der Hand und dr\u00fccke Apply to All, um die Item-Ersetzung zu setzen."), true); } catch (Throwable ignored4) {}
                        }
                    }
                } catch (Throwable ignored) {}
            } else if (modeNow == EditorModeManager.Mode.BLOCK) {
                // Set world-wide conversion for the currently looked-at block type
                try {
                    String blockModelPath = modelPath;
                    if (blockModelPath != null && !blockModelPath.isEmpty() && previewModel != null) {
                        com.draritix.objanim.common.BlockDisplayConfigManager.setFromModel(blockModelPath, this.currentActivity, previewModel);
                        // Persist default activity for block model
                        try { com.draritix.objanim.common.UnifiedConfigManager.setDefaultActivityForModel(blockModelPath, this.currentActivity); } catch (Throwable ignored2) {}
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null && mc.level != null) {
                            // Needs a block under the crosshair; otherwise the hint below is
                            // shown.
                            HitResult hr = mc.hitResult;
                            if (hr instanceof BlockHitResult bhr) {
                                BlockState state = mc.level.getBlockState(bhr.getBlockPos());
                                Block blk = state.getBlock();
                                ResourceLocation key = BuiltInRegistries.BLOCK.getKey(blk);
                                if (key != null) {
                                    // Get bound texture if available
                                    String texPath = null;
                                    try {
                                        String bound = com.draritix.objanim.common.TextureBindingManager.get(blockModelPath);
                                        if (bound != null && !bound.isEmpty()) texPath = bound;
                                    } catch (Throwable ignored2) {}
                                    
                                    com.draritix.objanim.common.BlockConversionRegistry.set(key.toString(), blockModelPath, texPath);
                                    
                                    // Save unified config for all blocks
                                    try {
                                        com.google.gson.JsonObject configData = buildModelConfig();
                                        configData.addProperty("modelPath", blockModelPath);
                                        configData.addProperty("scope", "all");
                                        configData.addProperty("replacedVanillaModel", key.toString());
                                        com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(key.toString(), UnifiedModelConfig.ModelType.BLOCK, configData, true);
                                        LOGGER.info("Saved block config (all): " + key.toString() + " \u2192 " + blockModelPath);
                                        mc.player.displayClientMessage(Component.literal("\u00a7aSaved all blocks: \u00a7b" + key.toString()), true);
                                    } catch (Exception e) {
                                        LOGGER.warning("Failed to save block config (all): " + e.getMessage());
                                    }
                                    
                                    try { ClientGameEvents.forceRerender(); } catch (Throwable ignored4) {}
                                }
                                // Returning here skips the hint below, which is shown only when no
                                // block is under the crosshair.
                                return;
                            }
                        }
                        // No block targeted: tell the player what to do
                        try { Minecraft mc2 = Minecraft.getInstance(); if (mc2 != null && mc2.player != null) mc2.player.displayClientMessage(Component.literal("Schaue einen Block an und dr\u00fccke Apply to All, um die Welt-Konvertierung zu setzen."), true); } catch (Throwable ignored5) {}
                    }
                } catch (Throwable ignored3) {}
            }
        }, 0xFF6FE7FF));

        // Save My Model button - stores player-specific config using UUID
        playerButton = new VrrwButton(applyPlayerX, applyY, applyPlayerW, controlsHeight, Component.literal("Save My Model"), b -> {
            // Get the current player's UUID
            String playerUuid = "";
            if (this.minecraft != null && this.minecraft.player != null) {
                playerUuid = this.minecraft.player.getUUID().toString();
                // Display the UUID in the playerUuidBox for user reference
                if (playerUuidBox != null) playerUuidBox.setValue(playerUuid);
            }

            String modelPath = objPathBox.getValue();

            // An empty UUID means no player was available, so nothing is saved.
            if (playerUuid.isEmpty()) {
                try {
                    if (this.minecraft != null && this.minecraft.player != null) {
                        this.minecraft.player.displayClientMessage(Component.literal("\u00a7cCould not get player UUID"), true);
                    }
                } catch (Throwable ignored) {}
                return;
            }
            
            // Ensure config directories exist
            try {
                MultiConfigLoader.ensureDirectoriesExist();
            } catch (Exception e) {
                LOGGER.warning("Failed to create config directories: " + e.getMessage());
            }
            
            // Create comprehensive player model config
            try {
                // buildModelConfig can throw IllegalStateException when the animation payload
                // cannot be collected; the outer catch then reports the failure to the player.
                com.google.gson.JsonObject configData = buildModelConfig();
                configData.addProperty("modelPath", modelPath);
                configData.addProperty("scope", "single");
                configData.addProperty("playerUUID", playerUuid.trim());

                com.draritix.objanim.common.ConfigManager.getInstance().applyModelConfig(playerUuid.trim(), UnifiedModelConfig.ModelType.STEVE, configData, false);

                // Sync to server for multiplayer support
                try {
                    PlayerModelSyncManager.getInstance().sendPlayerModelToServer(playerUuid, modelPath, configData);
                    LOGGER.info("\u2705 Player model sent to server for sync: " + playerUuid);
                } catch (Exception syncEx) {
                    LOGGER.warning("\u26a0\ufe0f Failed to sync player model to server: " + syncEx.getMessage());
                }

                try {
                    if (this.minecraft != null && this.minecraft.player != null) {
                        this.minecraft.player.displayClientMessage(Component.literal("\u00a7aPlayer model saved & synced! UUID: \u00a7b" + playerUuid), true);
                    }
                } catch (Throwable ignored) {}
            } catch (Exception e) {
                LOGGER.warning("Failed to apply player model: " + e.getMessage());
                try {
                    if (this.minecraft != null && this.minecraft.player != null) {
                        this.minecraft.player.displayClientMessage(Component.literal("\u00a7cFailed to apply player model"), true);
                    }
                } catch (Throwable ignored2) {}
            }
        }, 0xFF6FE7FF);
        // Ensure the player button reflects current mode at construction time
        playerButton.visible = EditorModeManager.get() == EditorModeManager.Mode.STEVE;
        this.addRenderableWidget(playerButton);

        // Exit button at the bottom right, with a safe width so it isn't crammed
    int exitW = Math.max(60, font.width("Exit") + 20);
    // Placed 6 pixels from the bottom-right corner but never left of px.
    int exitX = Math.max(px, this.width - exitW - 6);
    int exitY = Math.max(6, this.height - controlsHeight - 6);
    this.addRenderableWidget(new VrrwButton(exitX, exitY, exitW, controlsHeight, Component.literal("Exit"), b -> this.onClose(), 0xFF6FE7FF));

        // Optional: coffee button
        if (VrrwCoffeeButton.shouldShow()) {
            this.addRenderableWidget(new VrrwCoffeeButton(this.width - 158, this.height - 26, 150, 20));
        }

    // Gives render a model to draw when nothing has loaded one yet.
    if (previewModel == null) previewModel = OBJLoader.debugCube();
    // This discovery and rebuild run after the saved preview was restored; with any models found,
    // the first listed model is loaded and its path replaces the restored one.
    foundObjs = discoverModelsForCurrentMode();
        rebuildModelList();
        // Each keystroke stores the search text and rebuilds the list, which also loads the first
        // match into the preview.
        searchBox.setResponder(txt -> {
            try { EditorModeManager.setLastSearch(txt); } catch (Throwable ignored) {}
            rebuildModelList();
        });
    // Allow subclasses to adjust positions after base layout
    try { afterBaseInitSetup(); } catch (Throwable ignored) {}
    registerTooltips();
    }

    /**
     * Register tooltips for all UI elements.
     */
    private void registerTooltips() {
        tooltipHelper.clear();
        // Register hover regions for buttons/edit boxes using their Component labels
        for (net.minecraft.client.gui.components.events.GuiEventListener child : this.children()) {
            if (child instanceof net.minecraft.client.gui.components.Button btn) {
                String msg = btn.getMessage().getString();
                String tip = switch (msg) {
                    case "Model Editor" -> "Open detailed model editor.\nEdit parts, pivots & transforms.";
                    case "Behaviors" -> "Configure AI behaviors.\nSet activities & triggers for entities.";
                    case "animator" -> "Open animation editor.\nCreate keyframes & animations.";
                    case "Load texture" -> "Select a texture file.\nApplies to current model preview.";
                    case "Toggle mode" -> "Switch render mode.\nCycles between solid/translucent.";
                    case "apply" -> "Apply changes to entity.\nSaves current model & animations.";
                    case "Apply to All" -> "Apply model to all entities.\nSets model for entire entity type.";
                    case "Save My Model" -> "Save as player model.\nApplies to Steve mode animations.";
                    case "Exit" -> "Close editor and return.\nUnsaved changes may be lost.";
                    case "? Hilfe" -> "Hilfe & Dokumentation oeffnen.\nTutorials und Erklaerungen zum Mod.";
                    default -> {
                        if (msg.contains("Search")) yield "Filter model list.\nType to search by name.";
                        yield null;
                    }
                };
                if (tip != null) {
                    tooltipHelper.register(btn, tip);
                }
            } else if (child instanceof net.minecraft.client.gui.components.EditBox box) {
                if (box == objPathBox) {
                    tooltipHelper.register(box, "Model path: Current OBJ file.\nEdit or select from list.");
                } else if (box == searchBox) {
                    tooltipHelper.register(box, "Search: Filter models by name.\nType to narrow down list.");
                } else if (box == playerUuidBox) {
                    tooltipHelper.register(box, "Player UUID: Target player.\nLeave empty for yourself.");
                }
            }
        }
        // The preview region tooltip is registered in render()
    }

    /**
     * Returns the entity from the client's last hit result, or null for a block hit, a miss or no
     * hit result.
     */
    private Entity getLookedAtEntity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult instanceof EntityHitResult ehr) return ehr.getEntity();
        return null;
    }

    /**
     * Guards the one-time reset at the start of render.
     */
    private boolean didInitialCenter = false;

    /**
     * Draws the widgets through super.render, then the preview backdrop, mode labels, the animated
     * model, the zoom slider, the activity text and tooltips. The model is drawn with depth
     * testing and culling disabled, and both are re-enabled in finally blocks even when rendering
     * throws.
     */
    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // super.render draws the vanilla background before the widgets
        super.render(gg, mouseX, mouseY, partialTicks);

        // One-time centering on first render: ensure no model offsets for entity/block
        if (!didInitialCenter) {
            // Outside ITEM mode the first frame zeroes rotation and offset on the preview model,
            // or on the buffer's model when previewModel is null.
            try {
                if (EditorModeManager.get() != EditorModeManager.Mode.ITEM) {
                    OBJModel m = (previewModel != null) ? previewModel : OBJEntityManager.GUI_BUFFER.getCurrentModel();
                    if (m != null) {
                        m.setRotation(0f, 0f, 0f);
                        m.setOffset(0f, 0f, 0f);
                    }
                }
            } catch (Throwable ignored) {}
            didInitialCenter = true;
        }

    // semi-transparent background behind preview area so labels are readable
    gg.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, 0x88000000);

    // mode indicator
        try {
        gg.drawString(this.font, "Mode: " + EditorModeManager.getLabel(), px + 4, py + 4, 0xFFFFFF, false);
        } catch (Throwable ignored) {}

        // show current item context when in ITEM mode
        try {
            if (EditorModeManager.get() == EditorModeManager.Mode.ITEM) {
                String ctx = "Item Context: " + this.currentItemContext;
                gg.drawString(this.font, ctx, px + 4, py + 18, 0xA0FFA0, false);
            }
        } catch (Throwable ignored) {}

    // preview pose (no auto-rotation) with allowed zoom, rotate & pan
    PoseStack pose = gg.pose();
    pose.pushPose();

    // center the preview region
    float cx = px + pw / 2f;
    float cy = py + ph / 2f;
    pose.translate(cx, cy, 0f);

    // apply pan offsets relative to center
    pose.translate(previewState.panX, previewState.panY, 0f);

    // base auto-fit scale (after axis swap) based on width (X) and height (Y)
    float scale = 40f;
    float spanZForBias = 0f;
    if (previewModel != null) {
        OBJModel.Bounds b = previewModel.getOverallBounds();
        if (b != null && b.isValid()) {
            float spanX = Math.max(0.0001f, b.maxX - b.minX);
            float spanY = Math.max(0.0001f, b.maxY - b.minY);
            float spanZ = Math.max(0.0001f, b.maxZ - b.minZ);
            spanZForBias = spanZ;
            // After swapping axes: horizontal = hypot(spanX, spanZ), vertical = hypot(spanY, spanZ)
            float projW = (float) Math.hypot(spanX, spanZ);
            float projH = (float) Math.hypot(spanY, spanZ);
            float fitX = (pw * 0.85f) / projW;
            float fitY = (ph * 0.85f) / projH;
            scale = Math.max(10f, Math.min(120f, Math.min(fitX, fitY)));
        } else {
            scale = Math.max(20f, Math.min(60f, Math.min(pw, ph) * 0.12f));
        }
    }
    // Zoom is clamped to previewState's limits and modelScale floored at 0.01 before multiplying,
    // so a zero or negative modelScale cannot collapse or mirror the model.
    float finalScale = scale * Math.max(previewState.minZoom, Math.min(previewState.maxZoom, previewState.zoom)) * Math.max(0.01f, modelScale); // apply scaling
    pose.scale(finalScale, finalScale, finalScale);

    if (previewModel != null) {
            // translate so model center is at origin
            OBJModel.Bounds b = previewModel.getOverallBounds();
            float cx0 = 0, cy0 = 0;
            // Bring model noticeably closer to camera using stronger Z bias from Z-depth
            float zBias = spanZForBias > 0 ? spanZForBias * 2.0f : 2f;
            if (b != null && b.isValid()) {
                cx0 = (b.minX + b.maxX) * 0.5f;
                cy0 = (b.minY + b.maxY) * 0.5f;
            }
            // Moves the bounds centre in X and Y to the origin so rotation orbits the model's
            // middle; Z is shifted by zBias instead of being centred.
            pose.translate(-cx0, -cy0, zBias);

            // apply viewing rotation from the embedded previewState (mouse-drag / mouse-wheel)
            try {
                // Pitch is multiplied before yaw, so the model turns about its own vertical axis
                // first and the result is then tilted.
                pose.mulPose(Axis.XP.rotationDegrees(previewState.viewPitch));
                pose.mulPose(Axis.YP.rotationDegrees(previewState.viewYaw));
            } catch (Throwable ignored) {}

            // tick the GUI buffer and apply its animations to the preview model
            OBJEntityManager.GUI_BUFFER.tick();
            OBJEntityAnimator.applyAnimation(OBJEntityManager.GUI_BUFFER, previewModel, partialTicks);

            // Re-center after animation - NO Z-depth bias for entity/block (centered)
            try {
                if (EditorModeManager.get() != EditorModeManager.Mode.ITEM) {
                    // Outside ITEM mode the model's offset is subtracted again so entity and block
                    // previews stay centred; item previews keep their offset to show the display
                    // transform.
                    pose.translate(-previewModel.getOffsetX(), -previewModel.getOffsetY(), 0f);
                }
            } catch (Throwable ignored) {}

            // draw model
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            try {
                com.mojang.blaze3d.systems.RenderSystem.disableCull();
                // Y flip
                pose.scale(1f, -1f, 1f);

                // Special handling for imported models
                String modelPath = (objPathBox != null) ? objPathBox.getValue() : "";
                // Combined with the Y flip above, scale(-1, -1, 1) leaves imported models with Y
                // as stored and X mirrored.
                if (modelPath != null && modelPath.startsWith("objanim:import/")) {
                    // Flip X and Y for imported models
                    pose.scale(-1f, -1f, 1f);
                }

                try {
                    MultiBufferSource.BufferSource buffers = gg.bufferSource();
                    // Full-bright light, so the preview ignores world lighting.
                    previewModel.render(pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                    // endBatch flushes the buffered geometry now, while depth testing and culling
                    // are still off.
                    buffers.endBatch();
                } finally {
                    com.mojang.blaze3d.systems.RenderSystem.enableCull();
                }
            } finally {
                com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            }
        }
        // draw zoom slider on the right side of the preview (small vertical bar)
        int sliderW = 8;
        // ph - 20 clamped to 40..120; a 162-pixel preview gives a 120-pixel track.
        int sliderH = Math.max(40, Math.min(120, ph - 20));
        int sliderX = px + pw - sliderW - 4;
        int sliderY = py + 8;
        int trackColor = 0x66000000;
        int knobColor = 0xFFAAAAAA;
        // track
        gg.fill(sliderX, sliderY, sliderX + sliderW, sliderY + sliderH, trackColor);
        // knob position: clamped zoom mapped to 0..1, maxZoom at the top
        float zNorm = (Math.max(previewState.minZoom, Math.min(previewState.maxZoom, previewState.zoom)) - previewState.minZoom) / (previewState.maxZoom - previewState.minZoom);
        int knobH = 8;
        int knobY = sliderY + (int) ((sliderH - knobH) * (1f - zNorm));
        gg.fill(sliderX, knobY, sliderX + sliderW, knobY + knobH, knobColor);

        pose.popPose();

    // small activity text
    gg.drawString(this.font, "Activity: " + currentActivity, objPathBox.getX(), objPathBox.getY() + 60, 0xA0FFA0, false);
    
    // Draw tooltips for hovered elements
    // Register preview region tooltip
    tooltipHelper.clearRegions();
    tooltipHelper.registerRegion(px, py, pw, ph, "Preview: Middle-mouse drag to orbit.\nScroll to zoom in/out.");
    tooltipHelper.update(mouseX, mouseY);
    tooltipHelper.render(gg, mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the editor is open.
        return false;
    }

    /**
     * Drops list rows, cached thumbnail models and the preview reference, detaches the model from
     * GUI_BUFFER and leaves UI mode before switching to navigationParent. Each step has its own
     * try, so one failure neither skips the others nor blocks the screen change.
     */
    @Override
    public void onClose() {
        // Proactively release large caches and references to reduce memory while UI is closed
        try { if (modelList != null) modelList.clearPublic(); } catch (Throwable ignored) {}
        try { filteredPaths.clear(); } catch (Throwable ignored) {}
        try { foundObjs = Collections.emptyList(); } catch (Throwable ignored) {}
        try { lastClickedModel = null; lastListClickMs = 0L; } catch (Throwable ignored) {}
        try { thumbModelCache.clear(); } catch (Throwable ignored) {}
        try { thumbInFlight.clear(); } catch (Throwable ignored) {}
        try { ThumbnailManager.closeUI(); } catch (Throwable ignored) {}
        try { if (previewModel != null) { previewModel = null; } OBJEntityManager.GUI_BUFFER.setCurrentModel(null); } catch (Throwable ignored) {}
        // Leave UI mode when closing the editor
        try { EditorModeManager.exitUI(); } catch (Throwable ignored) {}
        if (this.minecraft != null) this.minecraft.setScreen(navigationParent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only zoom when pointer is over preview area; use vertical wheel (deltaY) for zoom
        if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            // Example: one notch up multiplies zoom by 1.1 (1.0 to 1.1); two notches down divide
            // by 1.1 squared (1.0 to 0.826); results are clamped to minZoom..maxZoom. Outside the
            // preview the event goes on to the list and other widgets.
            double d = deltaY != 0 ? deltaY : deltaX;
            // Wheel up (positive) should zoom in
            if (d > 0) previewState.zoom = Math.min(previewState.maxZoom, (float) (previewState.zoom * Math.pow(1.1, d)));
            else if (d < 0) previewState.zoom = Math.max(previewState.minZoom, (float) (previewState.zoom / Math.pow(1.1, -d)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Start zoom-slider dragging on left-click when over the slider knob/track
        if (button == 0) {
            // Same slider geometry as render; the two must change together or the hit area will
            // not match the drawn track.
            int sliderW = 8;
            int sliderH = Math.max(40, Math.min(120, ph - 20));
            int sliderX = px + pw - sliderW - 4;
            int sliderY = py + 8;
            if (mouseX >= sliderX && mouseX <= sliderX + sliderW && mouseY >= sliderY && mouseY <= sliderY + sliderH) {
                zoomDragging = true;
                zoomDragStartY = (int) mouseY;
                zoomDragStartValue = previewState.zoom;
                return true;
            }
        }
        // start rotation on middle-mouse when over preview area
        if (button == 2 && mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            previewState.startRotation((int) mouseX, (int) mouseY);
            return true;
        }
        // Allow default processing (buttons etc.)
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // If we're dragging the zoom slider, map vertical movement to zoom.
        if (zoomDragging) {
            // Example: on a 120-pixel track, dragging 30 pixels up adds a quarter of (maxZoom -
            // minZoom) to the zoom at press time, before clamping.
            int sliderH = Math.max(40, Math.min(120, ph - 20));
            // Dragging down should decrease zoom; moving up increases zoom
            float dy = (float) (mouseY - zoomDragStartY);
            float normDelta = -dy / (float) sliderH; // negative because down reduces
            float z = zoomDragStartValue + (previewState.maxZoom - previewState.minZoom) * normDelta;
            previewState.zoom = Math.max(previewState.minZoom, Math.min(previewState.maxZoom, z));
            return true;
        }
        if (previewState.rotating) {
            previewState.updateRotation((int) mouseX, (int) mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a slider drag or an orbit and consumes the event.
        if (zoomDragging) {
            zoomDragging = false;
            return true;
        }
        if (previewState.rotating) {
            previewState.stopRotation();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // If search box focused, pressing Enter should apply first filtered match
        if (searchBox != null && searchBox.isFocused() && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER)) {
            if (!filteredPaths.isEmpty()) {
                String first = filteredPaths.get(0);
                if (first != null && objPathBox != null) objPathBox.setValue(first);
                return true;
            }
        }
        // Item context cycling: PageUp/PageDown while in ITEM mode
        try {
            if (EditorModeManager.get() == EditorModeManager.Mode.ITEM) {
                if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN) { // PageUp / PageDown
                    java.util.List<String> ctxs = com.draritix.objanim.common.ItemDisplayConfigManager.getVanillaContexts();
                    // An unknown current context counts as index 0. PageUp steps back with
                    // wrap-around, for example from index 0 of 5 contexts to 4; PageDown steps
                    // forward. The new context's saved transform, if any, is then applied to the
                    // preview.
                    int idx = ctxs.indexOf(this.currentItemContext);
                    if (idx < 0) idx = 0;
                    if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP) idx = (idx - 1 + ctxs.size()) % ctxs.size();
                    else idx = (idx + 1) % ctxs.size();
                    this.currentItemContext = ctxs.get(idx);
                    try {
                        String modelPath = (objPathBox != null) ? objPathBox.getValue() : null;
                        if (modelPath != null && !modelPath.isEmpty() && previewModel != null) {
                            com.draritix.objanim.common.ItemDisplayConfigManager.Transform t = com.draritix.objanim.common.ItemDisplayConfigManager.get(modelPath, this.currentItemContext);
                            if (t != null) {
                                previewModel.setRotation(t.rotationX, t.rotationY, t.rotationZ);
                                previewModel.setOffset(t.offsetX, t.offsetY, t.offsetZ);
                            }
                        }
                    } catch (Throwable ignored) {}
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ---- Vertical scrolling model list widget ----
    protected void rebuildModelList() {
        if (modelList == null) return;
        modelList.clearPublic();
        filteredPaths.clear();
        String filter = searchBox.getValue() == null ? "" : searchBox.getValue().toLowerCase();
        List<ResourceLocation> source = foundObjs == null ? Collections.emptyList() : foundObjs;
        for (ResourceLocation rl : source) {
            String s = rl.toString();
            if (!filter.isEmpty() && !s.toLowerCase().contains(filter)) continue;
            modelList.addString(s);
            filteredPaths.add(s);
        }
        // If filtered empty but we have any found results, fall back to showing all found models
        if (filteredPaths.isEmpty() && source != null && !source.isEmpty()) {
            for (ResourceLocation rl : source) {
                String s = rl.toString();
                modelList.addString(s);
                filteredPaths.add(s);
            }
        }
        if (!filteredPaths.isEmpty()) {
            String first = filteredPaths.get(0);
            modelList.selectByString(first); // Select the first item
            if (objPathBox != null) {
                objPathBox.setValue(first);
            }
            // Auto-load the first model into the preview to avoid showing debug cube
            setObjPathAndLoad(first);
        }
    }

    /**
     * Scrollable list of model path strings; the public wrappers expose ObjectSelectionList's
     * protected entry methods to the screen.
     */
    class ModelList extends net.minecraft.client.gui.components.ObjectSelectionList<ModelList.Entry> {
        private final int rowH;
        /**
         * Selects and scrolls to the first entry equal to value; nothing happens for null or when
         * no entry matches.
         */
        public void selectByString(String value) {
            if (value == null) return;
            for (ModelList.Entry e : this.children()) {
                if (value.equals(e.value)) {
                    this.setSelected(e);
                    this.ensureVisible(e);
                    break;
                }
            }
        }

        public void clearPublic() { super.clearEntries(); }
        public void addPublic(ModelList.Entry e) { super.addEntry(e); }
        public void addString(String value) { super.addEntry(new ModelList.Entry(value)); }
        public void replaceAll(List<String> values) { super.clearEntries(); for (String v : values) super.addEntry(new ModelList.Entry(v)); }
        public ModelList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, itemHeight);
            this.rowH = itemHeight;
        }

        /**
         * Rows are 8 pixels narrower than the list.
         */
        @Override
        public int getRowWidth() { return this.width - 8; }

        protected int itemHeight() { return rowH; }

        public int getItemHeight() { return rowH; }

        /**
         * One row holding a model path; it draws a thumbnail and the file name, and handles
         * selection and double-click loading.
         */
        class Entry extends net.minecraft.client.gui.components.ObjectSelectionList.Entry<ModelList.Entry> {
            private final String value;
            @Override
            public net.minecraft.network.chat.Component getNarration() { return net.minecraft.network.chat.Component.literal(String.valueOf(value)); }
            Entry(String value) { this.value = value; }

            @Override
            public void render(net.minecraft.client.gui.GuiGraphics gg, int index, int top, int left, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
                int color = hovered ? 0xFFFFFF : 0xA0A0A0;

                // Thumbnail square sized to row height
                int thumbSize = rowHeight;
                int thumbX = left + 4;
                int thumbY = top + (rowHeight - thumbSize) / 2;

                // Derive a clean file name without colon prefix for display
                String fileName = value;
                try {
                    // strip leading namespace/scheme portion before colon if present
                    String s = value;
                    int colon = s.lastIndexOf(':');
                    if (colon >= 0 && colon < s.length() - 1) s = s.substring(colon + 1);
                    // then take last path segment
                    int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
                    if (slash >= 0 && slash < s.length() - 1) s = s.substring(slash + 1);
                    fileName = s;
                } catch (Throwable ignored) {}

                // Text to the right of thumbnail, truncated to fit
                int textX = thumbX + thumbSize + 6;
                int maxTextW = Math.max(16, rowWidth - (textX - left) - 6);
                String caption = fileName;
                // Characters are removed from the end until the text plus '...' fits maxTextW; the
                // loop stops at an empty string, so a very narrow row shows just '...'.
                if (OBJEntityEditorScreen.this.font.width(caption) > maxTextW) {
                    // simple manual ellipsis
                    while (!caption.isEmpty() && OBJEntityEditorScreen.this.font.width(caption + "...") > maxTextW) {
                        caption = caption.substring(0, caption.length() - 1);
                    }
                    caption = caption + "...";
                }
                // (rowHeight - 9) / 2 centres a 9-pixel text line vertically in the row.
                gg.drawString(OBJEntityEditorScreen.this.font, caption, textX, top + (rowHeight - 9) / 2, color, false);

                // Thumbnail drawing: try to show generated/loaded texture if available;
                // fallback to dark soft-square placeholder for all entries
                net.minecraft.resources.ResourceLocation tex = null;
                // ThumbnailManager supplies a texture once one is ready; until then a grey square
                // with a lighter bottom strip is drawn, the strip being thumbSize / 16 pixels, 3
                // for a 48-pixel row.
                try { tex = com.draritix.objanim.client.ThumbnailManager.getTextureForModel(value, thumbSize); } catch (Throwable ignored) {}
                if (tex != null) {
                    gg.blit(tex, thumbX, thumbY, 0f, 0f, thumbSize, thumbSize, thumbSize, thumbSize);
                } else {
                    // Draw a uniform dark soft-square thumbnail for all entries
                    gg.fill(thumbX, thumbY, thumbX + thumbSize, thumbY + thumbSize, 0xFF3C3C3C);
                    // Bottom highlight strip to give it a soft bevel look
                    int diag = Math.max(1, thumbSize / 16);
                    gg.fill(thumbX, thumbY + thumbSize - diag, thumbX + thumbSize, thumbY + thumbSize, 0xFF6C6C6C);
                }
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Always select on click
                ModelList.this.setSelected(this);
                // If it's a placeholder row (no real entry), do not update the path box
                if (!value.startsWith("<")) {
                    objPathBox.setValue(value);
                }
                // Double-click loads the model into the preview
                if (button == 0) {
                    long now = System.currentTimeMillis();
                    if (value.equals(lastClickedModel) && now - lastListClickMs < 350) {
                        setObjPathAndLoad(value);
                    }
                    lastClickedModel = value;
                    lastListClickMs = now;
                }
                return true;
            }

            @Override
            public void setFocused(boolean focused) { }

            // Entries ignore key input
            @Override
            public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
        }
    }

    /**
     * Extract textures from the preview model for all parts.
     */
    private Map<String, String> extractTexturesFromPreviewModel(OBJModel model) {
        Map<String, String> textures = new HashMap<>();
        if (model == null) return textures;

        try {
            // Get model path
            String modelPath = objPathBox != null ? objPathBox.getValue() : null;
            if (modelPath == null || modelPath.isEmpty()) return textures;

            // Get all parts from model
            Set<String> parts = model.getParts();
            if (parts == null || parts.isEmpty()) return textures;

            LOGGER.info("\ud83d\udd0d [TextureExtraction] Extracting textures for model: " + modelPath);
            LOGGER.info("\ud83d\udd0d [TextureExtraction] Model has " + parts.size() + " parts");

            // Try to get textures from OBJModelIndex (JSON)
            Map<String, String> jsonTextures = new HashMap<>();
            try {
                com.draritix.objanim.common.OBJModelIndex.Data index = com.draritix.objanim.common.OBJModelIndex.getIndex();
                if (index != null && index.entries != null) {
                    LOGGER.info("\ud83d\udd0d [TextureExtraction] OBJModelIndex has " + index.entries.size() + " entries");

                    for (com.draritix.objanim.common.OBJModelIndex.Entry entry : index.entries) {
                        if (entry != null && entry.textures != null) {
                            // Build full model path: namespace:objPath
                            String entryModelPath = entry.namespace + ":" + entry.objPath;
                            if (modelPath.equals(entryModelPath)) {
                            // Copy all textures from JSON
                            jsonTextures.putAll(entry.textures);
                            LOGGER.info("\u2705 [TextureExtraction] Found " + entry.textures.size() + " textures in OBJModelIndex for " + modelPath);
                            LOGGER.info("\ud83d\udd0d [TextureExtraction] JSON Textures: " + entry.textures);
                            break;
                        }
                        }
                    }
                } else {
                    LOGGER.warning("\u26a0\ufe0f [TextureExtraction] OBJModelIndex is null or has no entries!");
                }
            } catch (Exception e) {
                LOGGER.warning("\u274c [TextureExtraction] Failed to extract textures from OBJModelIndex: " + e.getMessage());
                e.printStackTrace();
            }

            // Always try to load MTL file as backup
            Map<String, String> mtlTextures = new HashMap<>();
            try {
                ResourceLocation modelRl = ResourceLocation.parse(modelPath);
                // The MTL location swaps '.obj' for '.mtl' in the path:
                // 'objanim:models/obj/cube.obj' becomes 'objanim:models/obj/cube.mtl'. A failed
                // parse leaves mtlTextures empty.
                String mtlPath = modelRl.getPath().replace(".obj", ".mtl");
                ResourceLocation mtlRl = ResourceLocation.parse(modelRl.getNamespace() + ":" + mtlPath);

                Map<String, ResourceLocation> mtlMap = com.draritix.objanim.common.OBJLoader.parseMTLPublic(mtlRl);
                if (mtlMap != null && !mtlMap.isEmpty()) {
                    for (Map.Entry<String, ResourceLocation> entry : mtlMap.entrySet()) {
                        mtlTextures.put(entry.getKey(), entry.getValue().toString());
                    }
                    LOGGER.info("\u2705 [TextureExtraction] Found " + mtlTextures.size() + " textures in MTL file for " + modelPath);
                    LOGGER.info("\ud83d\udd0d [TextureExtraction] MTL Textures: " + mtlTextures);
                }
            } catch (Exception e) {
                LOGGER.warning("\u26a0\ufe0f [TextureExtraction] Failed to extract textures from MTL: " + e.getMessage());
            }

            int successCount = 0;
            for (String partName : parts) {
                if (partName != null && !partName.isEmpty()) {
                    String texturePath = null;

                    // Extract material from part name
                    String materialName = extractMaterialFromPartName(partName);
                    LOGGER.fine("\ud83d\udd0d [TextureExtraction] Part: " + partName + " \u2192 Material: " + materialName);

                    // 1. Check JSON textures for material
                    if (materialName != null && jsonTextures.containsKey(materialName)) {
                        texturePath = jsonTextures.get(materialName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in JSON for material '" + materialName + "': " + texturePath);
                    }

                    // 2. Check MTL textures for material
                    if (texturePath == null && materialName != null && mtlTextures.containsKey(materialName)) {
                        texturePath = mtlTextures.get(materialName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in MTL for material '" + materialName + "': " + texturePath);
                    }

                    // 3. Check TextureBindingManager for material
                    if (texturePath == null) {
                        texturePath = com.draritix.objanim.common.TextureBindingManager.getForMaterial(modelPath, materialName != null ? materialName : partName);
                        if (texturePath != null) {
                            LOGGER.fine("\u2705 [TextureExtraction] Found texture in TextureBindingManager: " + texturePath);
                        }
                    }

                    // 4. Check JSON textures for part name directly
                    if (texturePath == null && jsonTextures.containsKey(partName)) {
                        texturePath = jsonTextures.get(partName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in JSON for part name '" + partName + "': " + texturePath);
                    }

                    // 5. Check MTL textures for part name directly
                    if (texturePath == null && mtlTextures.containsKey(partName)) {
                        texturePath = mtlTextures.get(partName);
                        LOGGER.fine("\u2705 [TextureExtraction] Found texture in MTL for part name '" + partName + "': " + texturePath);
                    }

                    if (texturePath != null && !texturePath.isEmpty()) {
                        textures.put(partName, texturePath);
                        successCount++;
                    } else {
                        LOGGER.warning("\u26a0\ufe0f [TextureExtraction] No texture found for part: " + partName + " (material: " + materialName + ")");
                    }
                }
            }
            LOGGER.info("\u2705 [TextureExtraction] Extracted " + successCount + "/" + parts.size() + " part textures (JSON: " + jsonTextures.size() + ", MTL: " + mtlTextures.size() + ")");
        } catch (Exception e) {
            LOGGER.fine("Failed to extract textures from preview model: " + e.getMessage());
        }
        return textures;
    }

    /**
     * Extract the actual material texture path for a specific part from OBJModel
     */
    private String extractTextureForPart(OBJModel model, String partName) {
        try {
            // Try override texture first
            if (model.getOverrideTexture() != null && !model.hasMultipleTextures()) {
                return model.getOverrideTexture().toString();
            }
            
            // Extract material from part name (e.g. "Cube|mtl:Material" -> "Material")
            String materialName = extractMaterialFromPartName(partName);
            if (materialName != null) {
                // Try to get texture for this specific material
                String modelPath = objPathBox != null ? objPathBox.getValue() : null;
                if (modelPath != null) {
                    String materialTexture = com.draritix.objanim.common.TextureBindingManager.getForMaterial(modelPath, materialName);
                    if (materialTexture != null && !materialTexture.isEmpty()) {
                        return materialTexture;
                    }
                }
            }
            
            // Try to get texture for the part itself
            String modelPath = objPathBox != null ? objPathBox.getValue() : null;
            if (modelPath != null) {
                String partTexture = com.draritix.objanim.common.TextureBindingManager.getForMaterial(modelPath, partName);
                if (partTexture != null && !partTexture.isEmpty()) {
                    return partTexture;
                }
            }
            
            // Try default texture path from model
            if (model.getTexturePath() != null && !model.getTexturePath().isEmpty()) {
                return model.getTexturePath();
            }
            
            return null;
        } catch (Exception e) {
            LOGGER.fine("Failed to extract texture for part '" + partName + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Extract material name from part name format: "PartName|mtl:MaterialName|..."
     */
    private String extractMaterialFromPartName(String partName) {
        if (partName != null && partName.contains("|mtl:")) {
            try {
                // 5 is the length of '|mtl:', so mtlStart points at the material's first
                // character.
                int mtlStart = partName.indexOf("|mtl:") + 5;
                int mtlEnd = partName.indexOf("|", mtlStart);
                if (mtlEnd > mtlStart) {
                    return partName.substring(mtlStart, mtlEnd);
                } else {
                    return partName.substring(mtlStart);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

}
