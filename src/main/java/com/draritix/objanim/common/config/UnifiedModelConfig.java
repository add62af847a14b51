/*
 * Holds one model's settings as a tree of plain objects that Gson maps to and from JSON, with each
 * field bound to a snake_case key by @SerializedName. The top level carries identity, file paths
 * and flags, and nests part, texture, animation, sound, behavior, render, skeleton and
 * bone-animation sections, each as its own static class. Collections and most numeric and flag
 * fields start with initializer values, so a key missing from the JSON keeps that value, while
 * nested sections and strings without initializers stay null. Getters hand back the stored maps,
 * lists and objects themselves, so callers edit the config in place; the texture path, collision
 * profile, a few collection setters and hasModBehavior add logic beyond plain get and set.
 */
package com.draritix.objanim.common.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root object bound to the top-level JSON object; every nested section is a separate object
 * referenced from a field here and is null whenever its key is absent and no initializer supplies
 * one.
 */
public class UnifiedModelConfig {
    
    @SerializedName("model_id")
    private String modelId;
    
    /**
     * Enum-typed, unlike the plain string type field below; see ModelType for how Gson matches the
     * JSON text.
     */
    @SerializedName("model_type")
    private ModelType modelType;
    
    @SerializedName("registry_path")
    private String registryPath;
    
    @SerializedName("player_uuid")
    private String playerUuid;
    
    /**
     * Stored under its own key, independent of model_id and model_type; no method in this class
     * copies between these pairs or keeps them equal.
     */
    @SerializedName("id")
    private String id;
    
    @SerializedName("type")
    private String type;

    /**
     * Public with no getter or setter, so callers read and write it directly; it stays null when
     * the JSON has no transform key, and its own components can be null too.
     */
    @SerializedName("transform")
    public Transform transform;
    
    @SerializedName("model_path")
    private String modelPath;

    @SerializedName("absolute_file_path")
    private String absoluteFilePath;

    @SerializedName("mtl_path")
    private String mtlPath;

    /**
     * Primitive boolean, so an absent key reads as false and there is no null state to check.
     */
    @SerializedName("imported_model")
    private boolean importedModel = false;

    /**
     * This default covers an absent key; an explicit null or blank value from JSON is caught later
     * by getCollisionProfile, which falls back to the same string.
     */
    @SerializedName("collision_profile")
    private String collisionProfile = "full_static";
    
    /**
     * Keyed by a string that is separate from each entry's own partName; nothing in this class
     * keeps the two equal.
     */
    @SerializedName("model_parts")
    private Map<String, ModelPartConfig> modelParts = new HashMap<>();
    
    @SerializedName("texture_config")
    private TextureConfig textureConfig;
    
    /**
     * Map key and each entry's animationName are stored independently; nothing here keeps them
     * equal or unique.
     */
    @SerializedName("animations")
    private Map<String, AnimationData> animations = new HashMap<>();
    
    /**
     * Plain string; nothing in this class checks that it matches a key of animations.
     */
    @SerializedName("default_animation")
    private String defaultAnimation;
    
    @SerializedName("sound_config")
    private SoundConfig soundConfig;
    
    @SerializedName("behavior_config")
    private BehaviorConfig behaviorConfig;

    @SerializedName("skeleton_config")
    private SkeletonConfig skeletonConfig;

    @SerializedName("bone_animations")
    private Map<String, BoneAnimationConfig> boneAnimations = new HashMap<>();
    
    @SerializedName("thumbnail_path")
    private String thumbnailPath;
    
    @SerializedName("render_settings")
    private RenderSettings renderSettings;
    
    /**
     * Primitive with a true default, so omitting the key turns syncing on rather than off.
     */
    @SerializedName("network_sync")
    private boolean networkSync = true;
    
    /**
     * Starts at 2 for configs built in code or read from JSON without a version key; JSON that
     * carries the key overrides it.
     */
    @SerializedName("version")
    private int version = 2;

    @SerializedName("animation_set_id")
    private String animationSetId;

    @SerializedName("source_model_category")
    private String sourceModelCategory;

    @SerializedName("source_model_id")
    private String sourceModelId;

    @SerializedName("template_id")
    private String templateId;

    // Base transform for the whole model
    @SerializedName("global_base_transform")
    private Transform globalBaseTransform;

    // Per-part base transforms for group-assigned bones
    @SerializedName("part_global_transforms")
    private Map<String, Transform> partGlobalTransforms = new HashMap<>();

    // Per-material texture overrides (MTL name → texture file path)
    @SerializedName("material_textures")
    private Map<String, String> materialTextures = new HashMap<>();

    /**
     * Mutable three-float value whose public fields and accessors read and write the same storage.
     * Setters across this file store the instance they are given, so one Vector3f passed to two
     * setters is shared, and changing it changes both.
     */
    public static class Vector3f {
        public float x;
        public float y;
        public float z;

        /**
         * Leaves all components at 0, giving the origin; Gson also uses this constructor when it
         * builds instances from JSON.
         */
        public Vector3f() {}

        public Vector3f(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float getX() { return x; }
        public float getY() { return y; }
        public float getZ() { return z; }
        public void setX(float x) { this.x = x; }
        public void setY(float y) { this.y = y; }
        public void setZ(float z) { this.z = z; }
    }

    /**
     * Has no initializers, so any of translation, rotation or scale missing from the JSON stays
     * null and readers have to check each one before use.
     */
    public static class Transform {
        @SerializedName("translation") public Vector3f translation;
        @SerializedName("rotation") public Vector3f rotation;
        @SerializedName("scale") public Vector3f scale;
    }
    
    public enum ModelType {
        BLOCK("block"),
        ITEM("item"),
        ENTITY("entity"),
        STEVE("steve");
        
        private final String key;
        
        ModelType(String key) {
            this.key = key;
        }
        
        /**
         * Returns the lower-case string given to the constructor, e.g. ENTITY gives entity; no
         * method here maps a key back to a constant.
         */
        public String getKey() {
            return key;
        }
    }
    
    /**
     * Settings for one named part: pivot, string-keyed keyframe lists, visibility and draw order,
     * all defaulting to a visible part with order 0 and no keyframes.
     */
    public static class ModelPartConfig {
        @SerializedName("part_name")
        private String partName;
        
        @SerializedName("pivot_point")
        private PivotPoint pivotPoint;
        
        @SerializedName("keyframe_animations")
        private Map<String, List<KeyframeData>> keyframeAnimations = new HashMap<>();
        
        /**
         * The JSON key is visibility while the field and accessors use visible; a part stays shown
         * unless the key is present and false.
         */
        @SerializedName("visibility")
        private boolean visible = true;
        
        /**
         * Defaults to 0, so parts with no render_order all share the same order value.
         */
        @SerializedName("render_order")
        private int renderOrder = 0;
        
        public String getPartName() { return partName; }
        public void setPartName(String partName) { this.partName = partName; }
        
        public PivotPoint getPivotPoint() { return pivotPoint; }
        public void setPivotPoint(PivotPoint pivotPoint) { this.pivotPoint = pivotPoint; }
        
        public Map<String, List<KeyframeData>> getKeyframeAnimations() { return keyframeAnimations; }
        /**
         * Stores the given map as is, null included, unlike AnimationData.setKeyframes, which
         * substitutes an empty list.
         */
        public void setKeyframeAnimations(Map<String, List<KeyframeData>> keyframeAnimations) { 
            this.keyframeAnimations = keyframeAnimations; 
        }
        
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        
        public int getRenderOrder() { return renderOrder; }
        public void setRenderOrder(int renderOrder) { this.renderOrder = renderOrder; }
    }
    
    /**
     * Same shape as Vector3f but a separate type with public fields only and no accessors; the
     * no-arg constructor leaves it at the origin.
     */
    public static class PivotPoint {
        public float x;
        public float y;
        public float z;
        
        public PivotPoint() {}
        public PivotPoint(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
    
    /**
     * One keyframe of part animation: a frame number, optional rotation, position and scale,
     * optional sound and behavior hooks, and an interpolation mode. None of the vectors has an
     * initializer, so absent components stay null, unlike BoneKeyframeConfig whose vectors start
     * at identity values.
     */
    public static class KeyframeData {
        @SerializedName("frame")
        private int frame;
        
        @SerializedName("rotation")
        private Vector3f rotation;
        
        @SerializedName("position")
        private Vector3f position;
        
        @SerializedName("scale")
        private Vector3f scale;
        
        @SerializedName("sound_trigger")
        private String soundTrigger;
        
        @SerializedName("sound_path")
        private String soundPath;
        
        /**
         * Boxed Float rather than float, so an absent key gives null, distinguishable from an
         * explicit 0.0.
         */
        @SerializedName("sound_chance")
        private Float soundChance;
        
        @SerializedName("sound_mode")
        private String soundMode;
        
        @SerializedName("behavior_trigger")
        private String behaviorTrigger;
        
        /**
         * Defaults to LINEAR; Gson matches the JSON text against constant names such as SMOOTH.
         */
        @SerializedName("interpolation")
        private InterpolationType interpolation = InterpolationType.LINEAR;
        
        public int getFrame() { return frame; }
        public void setFrame(int frame) { this.frame = frame; }
        
        public Vector3f getRotation() { return rotation; }
        public void setRotation(Vector3f rotation) { this.rotation = rotation; }
        
        public Vector3f getPosition() { return position; }
        public void setPosition(Vector3f position) { this.position = position; }
        
        public Vector3f getScale() { return scale; }
        public void setScale(Vector3f scale) { this.scale = scale; }
        
        public String getSoundTrigger() { return soundTrigger; }
        public void setSoundTrigger(String soundTrigger) { this.soundTrigger = soundTrigger; }
        
        public String getSoundPath() { return soundPath; }
        public void setSoundPath(String soundPath) { this.soundPath = soundPath; }
        
        public Float getSoundChance() { return soundChance; }
        public void setSoundChance(Float soundChance) { this.soundChance = soundChance; }
        
        public String getSoundMode() { return soundMode; }
        public void setSoundMode(String soundMode) { this.soundMode = soundMode; }
        
        public String getBehaviorTrigger() { return behaviorTrigger; }
        public void setBehaviorTrigger(String behaviorTrigger) { this.behaviorTrigger = behaviorTrigger; }
        
        public InterpolationType getInterpolation() { return interpolation; }
        public void setInterpolation(InterpolationType interpolation) { 
            this.interpolation = interpolation; 
        }
    }
    
    /**
     * Constant names also match the plain string stored by BoneKeyframeConfig, so
     * InterpolationType.valueOf of its default LINEAR yields LINEAR.
     */
    public enum InterpolationType {
        LINEAR, SMOOTH, BEZIER, STEP
    }
    
    /**
     * A named clip with a keyframe list plus playback settings; defaults are duration 0, looping,
     * speed 1.0, priority 0 and blend time 0.2.
     */
    public static class AnimationData {
        @SerializedName("animation_name")
        private String animationName;
        
        /**
         * Primitive int that stays 0 when the key is absent; nothing here derives it from the
         * keyframes.
         */
        @SerializedName("duration")
        private int duration;
        
        @SerializedName("loop_type")
        private LoopType loopType = LoopType.LOOP;
        
        @SerializedName("speed")
        private float speed = 1.0f;
        
        @SerializedName("priority")
        private int priority = 0;
        
        @SerializedName("blend_time")
        private float blendTime = 0.2f;
        
        @SerializedName("keyframes")
        private List<KeyframeData> keyframes = new ArrayList<>();
        
        public String getAnimationName() { return animationName; }
        public void setAnimationName(String animationName) { this.animationName = animationName; }
        
        public int getDuration() { return duration; }
        public void setDuration(int duration) { this.duration = duration; }
        
        public LoopType getLoopType() { return loopType; }
        public void setLoopType(LoopType loopType) { this.loopType = loopType; }
        
        public float getSpeed() { return speed; }
        public void setSpeed(float speed) { this.speed = speed; }
        
        public int getPriority() { return priority; }
        public void setPriority(int priority) { this.priority = priority; }
        
        public float getBlendTime() { return blendTime; }
        public void setBlendTime(float blendTime) { this.blendTime = blendTime; }
        
        public List<KeyframeData> getKeyframes() { return keyframes; }
        public void setKeyframes(List<KeyframeData> keyframes) { 
            // A null argument is swapped for a fresh empty list, so code going through this setter
            // never leaves the field null; a non-null list is stored by reference, not copied.
            this.keyframes = keyframes != null ? keyframes : new ArrayList<>(); 
        }
    }
    
    /**
     * AnimationData starts at LOOP; Gson matches JSON text such as PING_PONG against these names.
     */
    public enum LoopType {
        ONCE, LOOP, PING_PONG, HOLD
    }
    
    /**
     * Texture paths for a model: mainTexture also backs the root object's texture path accessors,
     * partTextures maps string keys to paths, and textureScale starts at 1.0.
     */
    public static class TextureConfig {
        @SerializedName("main_texture")
        private String mainTexture;
        
        @SerializedName("part_textures")
        private Map<String, String> partTextures = new HashMap<>();
        
        @SerializedName("emission_texture")
        private String emissionTexture;
        
        @SerializedName("normal_map")
        private String normalMap;
        
        @SerializedName("specular_map")
        private String specularMap;
        
        @SerializedName("texture_scale")
        private float textureScale = 1.0f;
        
        public String getMainTexture() { return mainTexture; }
        public void setMainTexture(String mainTexture) { this.mainTexture = mainTexture; }
        
        public Map<String, String> getPartTextures() { return partTextures; }
        public void setPartTextures(Map<String, String> partTextures) { this.partTextures = partTextures; }
        
        public String getEmissionTexture() { return emissionTexture; }
        public void setEmissionTexture(String emissionTexture) { this.emissionTexture = emissionTexture; }
        
        public String getNormalMap() { return normalMap; }
        public void setNormalMap(String normalMap) { this.normalMap = normalMap; }
        
        public String getSpecularMap() { return specularMap; }
        public void setSpecularMap(String specularMap) { this.specularMap = specularMap; }
        
        public float getTextureScale() { return textureScale; }
        public void setTextureScale(float textureScale) { this.textureScale = textureScale; }
    }
    
    /**
     * Ambient, per-animation and per-interaction sound references with volume 1.0, pitch 1.0 and
     * range 16.0 as defaults when their keys are absent.
     */
    public static class SoundConfig {
        @SerializedName("ambient_sound")
        private String ambientSound;
        
        @SerializedName("animation_sounds")
        private Map<String, String> animationSounds = new HashMap<>();
        
        @SerializedName("interaction_sounds")
        private Map<String, String> interactionSounds = new HashMap<>();
        
        @SerializedName("volume")
        private float volume = 1.0f;
        
        @SerializedName("pitch")
        private float pitch = 1.0f;
        
        @SerializedName("range")
        private float range = 16.0f;
        
        public String getAmbientSound() { return ambientSound; }
        public void setAmbientSound(String ambientSound) { this.ambientSound = ambientSound; }
        
        public Map<String, String> getAnimationSounds() { return animationSounds; }
        public void setAnimationSounds(Map<String, String> animationSounds) { 
            this.animationSounds = animationSounds; 
        }
        
        public Map<String, String> getInteractionSounds() { return interactionSounds; }
        public void setInteractionSounds(Map<String, String> interactionSounds) { 
            this.interactionSounds = interactionSounds; 
        }
        
        public float getVolume() { return volume; }
        public void setVolume(float volume) { this.volume = volume; }
        
        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        
        public float getRange() { return range; }
        public void setRange(float range) { this.range = range; }
    }
    
    /**
     * Every field is a boxed type, so an explicit JSON null can leave a getter returning null even
     * where an initializer exists; readers need null checks such as those in hasModBehavior. With
     * no keys set, the defaults keep vanilla behavior and turn every added behavior off.
     */
    public static class BehaviorConfig {
        // Whether vanilla behaviors are kept
        @SerializedName("preserve_vanilla_behaviors")
        private Boolean preserveVanillaBehaviors = true;

        // Drinking behavior
        @SerializedName("can_drink")
        private Boolean canDrink = false;

        @SerializedName("drink_activity")
        private String drinkActivity = "drinking";

        @SerializedName("drink_priority")
        private Float drinkPriority = 0.5f;

        /**
         * Defaults to 20, the same as the sleep interval.
         */
        @SerializedName("drink_tick_interval")
        private Integer drinkTickInterval = 20;

        // Sleep behavior
        @SerializedName("sleep_at_night")
        private Boolean sleepAtNight = false;

        @SerializedName("sleep_activity")
        private String sleepActivity = "sleeping";

        @SerializedName("sleep_priority")
        private Float sleepPriority = 0.8f;

        @SerializedName("sleep_tick_interval")
        private Integer sleepTickInterval = 20;

        // Eating behavior
        @SerializedName("can_eat")
        private Boolean canEat = false;

        @SerializedName("eat_activity")
        private String eatActivity = "eating";

        // Lying behavior
        @SerializedName("can_lie")
        private Boolean canLie = false;

        @SerializedName("lie_activity")
        private String lieActivity = "lying";

        // Emotion behavior
        @SerializedName("emotion_behavior_enabled")
        private Boolean emotionBehaviorEnabled = false;

        /**
         * Starts empty; the setter stores whatever list it is given, null included.
         */
        @SerializedName("emotion_activities")
        private List<String> emotionActivities = new ArrayList<>();

        @SerializedName("emotion_priority")
        private Float emotionPriority = 0.3f;

        /**
         * Defaults to 1, well below the 20 used by drink and sleep.
         */
        @SerializedName("emotion_tick_interval")
        private Integer emotionTickInterval = 1;

        // Shared survival needs
        @SerializedName("hunger_enabled")
        private Boolean hungerEnabled = false;

        /**
         * Defaults to 600, the same as thirst_deplete_seconds.
         */
        @SerializedName("hunger_deplete_seconds")
        private Integer hungerDepleteSeconds = 600;

        @SerializedName("thirst_enabled")
        private Boolean thirstEnabled = false;

        @SerializedName("thirst_deplete_seconds")
        private Integer thirstDepleteSeconds = 600;

        /**
         * Off by default, so running out of hunger or thirst does not kill unless this key is
         * true.
         */
        @SerializedName("kill_on_deplete")
        private Boolean killOnDeplete = false;

        // Search radius
        @SerializedName("search_radius")
        private Float searchRadius = 8.0f;

        public Boolean getPreserveVanillaBehaviors() { return preserveVanillaBehaviors; }
        public void setPreserveVanillaBehaviors(Boolean preserveVanillaBehaviors) { this.preserveVanillaBehaviors = preserveVanillaBehaviors; }

        public Boolean getCanDrink() { return canDrink; }
        public void setCanDrink(Boolean canDrink) { this.canDrink = canDrink; }

        public String getDrinkActivity() { return drinkActivity; }
        public void setDrinkActivity(String drinkActivity) { this.drinkActivity = drinkActivity; }

        public Float getDrinkPriority() { return drinkPriority; }
        public void setDrinkPriority(Float drinkPriority) { this.drinkPriority = drinkPriority; }

        public Integer getDrinkTickInterval() { return drinkTickInterval; }
        public void setDrinkTickInterval(Integer drinkTickInterval) { this.drinkTickInterval = drinkTickInterval; }

        public Boolean getSleepAtNight() { return sleepAtNight; }
        public void setSleepAtNight(Boolean sleepAtNight) { this.sleepAtNight = sleepAtNight; }

        public String getSleepActivity() { return sleepActivity; }
        public void setSleepActivity(String sleepActivity) { this.sleepActivity = sleepActivity; }

        public Float getSleepPriority() { return sleepPriority; }
        public void setSleepPriority(Float sleepPriority) { this.sleepPriority = sleepPriority; }

        public Integer getSleepTickInterval() { return sleepTickInterval; }
        public void setSleepTickInterval(Integer sleepTickInterval) { this.sleepTickInterval = sleepTickInterval; }

        public Boolean getCanEat() { return canEat; }
        public void setCanEat(Boolean canEat) { this.canEat = canEat; }

        public String getEatActivity() { return eatActivity; }
        public void setEatActivity(String eatActivity) { this.eatActivity = eatActivity; }

        public Boolean getCanLie() { return canLie; }
        public void setCanLie(Boolean canLie) { this.canLie = canLie; }

        public String getLieActivity() { return lieActivity; }
        public void setLieActivity(String lieActivity) { this.lieActivity = lieActivity; }

        public Boolean getEmotionBehaviorEnabled() { return emotionBehaviorEnabled; }
        public void setEmotionBehaviorEnabled(Boolean emotionBehaviorEnabled) { this.emotionBehaviorEnabled = emotionBehaviorEnabled; }

        public List<String> getEmotionActivities() { return emotionActivities; }
        public void setEmotionActivities(List<String> emotionActivities) { this.emotionActivities = emotionActivities; }

        public Float getEmotionPriority() { return emotionPriority; }
        public void setEmotionPriority(Float emotionPriority) { this.emotionPriority = emotionPriority; }

        public Integer getEmotionTickInterval() { return emotionTickInterval; }
        public void setEmotionTickInterval(Integer emotionTickInterval) { this.emotionTickInterval = emotionTickInterval; }

        public Boolean getHungerEnabled() { return hungerEnabled; }
        public void setHungerEnabled(Boolean hungerEnabled) { this.hungerEnabled = hungerEnabled; }

        public Integer getHungerDepleteSeconds() { return hungerDepleteSeconds; }
        public void setHungerDepleteSeconds(Integer hungerDepleteSeconds) { this.hungerDepleteSeconds = hungerDepleteSeconds; }

        public Boolean getThirstEnabled() { return thirstEnabled; }
        public void setThirstEnabled(Boolean thirstEnabled) { this.thirstEnabled = thirstEnabled; }

        public Integer getThirstDepleteSeconds() { return thirstDepleteSeconds; }
        public void setThirstDepleteSeconds(Integer thirstDepleteSeconds) { this.thirstDepleteSeconds = thirstDepleteSeconds; }

        public Boolean getKillOnDeplete() { return killOnDeplete; }
        public void setKillOnDeplete(Boolean killOnDeplete) { this.killOnDeplete = killOnDeplete; }

        public Float getSearchRadius() { return searchRadius; }
        public void setSearchRadius(Float searchRadius) { this.searchRadius = searchRadius; }

        // True if any mod-specific behavior is enabled
        public boolean hasModBehavior() {
            // Counts only the five flags drink, sleep, eat, lie and emotion;
            // preserve_vanilla_behaviors, hunger, thirst and kill_on_deplete never affect the
            // result. Each check guards against null before unboxing, so e.g. canDrink null with
            // canEat true gives true, while all five null gives false without throwing.
            return (canDrink != null && canDrink) ||
                    (sleepAtNight != null && sleepAtNight) ||
                    (canEat != null && canEat) ||
                    (canLie != null && canLie) ||
                    (emotionBehaviorEnabled != null && emotionBehaviorEnabled);
        }
    }
    
    /**
     * Defaults describe an unchanged model: scale (1,1,1), offset and rotation at the origin,
     * shadows and lighting on, transparency 1.0 and the solid layer. Each new instance gets its
     * own default Vector3f objects, but the setters store the caller's instances.
     */
    public static class RenderSettings {
        @SerializedName("scale")
        private Vector3f scale = new Vector3f(1.0f, 1.0f, 1.0f);
        
        @SerializedName("offset")
        private Vector3f offset = new Vector3f(0.0f, 0.0f, 0.0f);
        
        @SerializedName("rotation")
        private Vector3f rotation = new Vector3f(0.0f, 0.0f, 0.0f);
        
        /**
         * JSON key shadow binds to castShadow, and lighting to affectedByLighting, so field names
         * differ from the keys.
         */
        @SerializedName("shadow")
        private boolean castShadow = true;
        
        @SerializedName("lighting")
        private boolean affectedByLighting = true;
        
        @SerializedName("transparency")
        private float transparency = 1.0f;
        
        @SerializedName("render_layer")
        private String renderLayer = "solid";
        
        public Vector3f getScale() { return scale; }
        public void setScale(Vector3f scale) { this.scale = scale; }
        
        public Vector3f getOffset() { return offset; }
        public void setOffset(Vector3f offset) { this.offset = offset; }
        
        public Vector3f getRotation() { return rotation; }
        public void setRotation(Vector3f rotation) { this.rotation = rotation; }
        
        public boolean isCastShadow() { return castShadow; }
        public void setCastShadow(boolean castShadow) { this.castShadow = castShadow; }
        
        public boolean isAffectedByLighting() { return affectedByLighting; }
        public void setAffectedByLighting(boolean affectedByLighting) { 
            this.affectedByLighting = affectedByLighting; 
        }
        
        public float getTransparency() { return transparency; }
        public void setTransparency(float transparency) { this.transparency = transparency; }
        
        public String getRenderLayer() { return renderLayer; }
        public void setRenderLayer(String renderLayer) { this.renderLayer = renderLayer; }
    }

    /**
     * Named skeleton holding an ordered bone list that starts empty; the setter stores the given
     * list as is, null included.
     */
    public static class SkeletonConfig {
        @SerializedName("name")
        private String name;

        @SerializedName("bones")
        private List<BoneConfig> bones = new ArrayList<>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public List<BoneConfig> getBones() { return bones; }
        public void setBones(List<BoneConfig> bones) { this.bones = bones; }
    }

    /**
     * One bone with a head and tail point, a parent named by string and a string-keyed weight map.
     * The head (0,0,0) and tail (0,1,0) defaults give a bone of length 1 along y; nothing here
     * checks that parent names an existing bone.
     */
    public static class BoneConfig {
        @SerializedName("name")
        private String name;

        @SerializedName("parent")
        private String parent;

        @SerializedName("head")
        private Vector3f head = new Vector3f(0, 0, 0);

        @SerializedName("tail")
        private Vector3f tail = new Vector3f(0, 1, 0);

        @SerializedName("vertex_weights")
        private Map<String, Float> vertexWeights = new HashMap<>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getParent() { return parent; }
        public void setParent(String parent) { this.parent = parent; }

        public Vector3f getHead() { return head; }
        public void setHead(Vector3f head) { this.head = head; }

        public Vector3f getTail() { return tail; }
        public void setTail(Vector3f tail) { this.tail = tail; }

        public Map<String, Float> getVertexWeights() { return vertexWeights; }
        public void setVertexWeights(Map<String, Float> vertexWeights) { this.vertexWeights = vertexWeights; }
    }

    /**
     * A bone animation with frame count, frame rate, loop flag and string-keyed keyframe lists;
     * the defaults of 20 frames and 20.0 fps give a frames-to-fps ratio of 1.0.
     */
    public static class BoneAnimationConfig {
        @SerializedName("name")
        private String name;

        @SerializedName("total_frames")
        private int totalFrames = 20;

        @SerializedName("fps")
        private float fps = 20.0f;

        @SerializedName("loop")
        private boolean loop = true;

        @SerializedName("bone_keyframes")
        private Map<String, List<BoneKeyframeConfig>> boneKeyframes = new HashMap<>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public int getTotalFrames() { return totalFrames; }
        public void setTotalFrames(int totalFrames) { this.totalFrames = totalFrames; }

        public float getFps() { return fps; }
        public void setFps(float fps) { this.fps = fps; }

        public boolean isLoop() { return loop; }
        public void setLoop(boolean loop) { this.loop = loop; }

        public Map<String, List<BoneKeyframeConfig>> getBoneKeyframes() { return boneKeyframes; }
        public void setBoneKeyframes(Map<String, List<BoneKeyframeConfig>> boneKeyframes) { this.boneKeyframes = boneKeyframes; }
    }

    /**
     * Bone keyframe whose vectors default to rotation (0,0,0), scale (1,1,1) and position (0,0,0),
     * so absent components are identity values rather than null. Interpolation is a plain string
     * defaulting to LINEAR and is stored without checking it against InterpolationType.
     */
    public static class BoneKeyframeConfig {
        @SerializedName("frame")
        private int frame;

        @SerializedName("rotation")
        private Vector3f rotation = new Vector3f(0, 0, 0);

        @SerializedName("scale")
        private Vector3f scale = new Vector3f(1, 1, 1);

        @SerializedName("position")
        private Vector3f position = new Vector3f(0, 0, 0);

        @SerializedName("interpolation")
        private String interpolation = "LINEAR";

        public int getFrame() { return frame; }
        public void setFrame(int frame) { this.frame = frame; }

        public Vector3f getRotation() { return rotation; }
        public void setRotation(Vector3f rotation) { this.rotation = rotation; }

        public Vector3f getScale() { return scale; }
        public void setScale(Vector3f scale) { this.scale = scale; }

        public Vector3f getPosition() { return position; }
        public void setPosition(Vector3f position) { this.position = position; }

        public String getInterpolation() { return interpolation; }
        public void setInterpolation(String interpolation) { this.interpolation = interpolation; }
    }

    /**
     * Getters from here down return the stored objects, so changing a returned map, list or
     * section edits this config directly.
     */
    public String getModelId() { return modelId; }
    public void setModelId(String modelId) { this.modelId = modelId; }
    
    public ModelType getModelType() { return modelType; }
    public void setModelType(ModelType modelType) { this.modelType = modelType; }
    
    public String getRegistryPath() { return registryPath; }
    public void setRegistryPath(String registryPath) { this.registryPath = registryPath; }
    
    public String getPlayerUuid() { return playerUuid; }
    public void setPlayerUuid(String playerUuid) { this.playerUuid = playerUuid; }
    
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    // Texture path is an alias for textureConfig.mainTexture — read/write goes through textureConfig
    public String getTexturePath() {
        // Returns null when texture_config was absent rather than creating the section, so reading
        // has no side effect.
        return textureConfig != null ? textureConfig.getMainTexture() : null;
    }
    public void setTexturePath(String texturePath) {
        // Creates the section on first write so a config read without texture_config can still
        // take a path; the new section's other fields keep their defaults, e.g. textureScale 1.0.
        if (textureConfig == null) textureConfig = new TextureConfig();
        textureConfig.setMainTexture(texturePath);
    }

    public String getModelPath() { return modelPath; }
    public void setModelPath(String modelPath) { this.modelPath = modelPath; }

    public String getCollisionProfile() {
        // Falls back despite the field initializer because Gson can still store null or a blank
        // string from JSON; e.g. a value of three spaces returns full_static.
        return collisionProfile != null && !collisionProfile.isBlank() ? collisionProfile : "full_static";
    }
    public void setCollisionProfile(String collisionProfile) {
        // Normalizes on write as well, so after this setter the field holds a non-blank string.
        this.collisionProfile = collisionProfile != null && !collisionProfile.isBlank() ? collisionProfile : "full_static";
    }

    public String getAbsoluteFilePath() { return absoluteFilePath; }
    public void setAbsoluteFilePath(String absoluteFilePath) { this.absoluteFilePath = absoluteFilePath; }

    public String getMtlPath() { return mtlPath; }
    public void setMtlPath(String mtlPath) { this.mtlPath = mtlPath; }

    public boolean isImportedModel() { return importedModel; }
    public void setImportedModel(boolean importedModel) { this.importedModel = importedModel; }

    public Map<String, ModelPartConfig> getModelParts() { return modelParts; }
    /**
     * Stores the given map as is, null included; only the part-transform and material-texture
     * setters below substitute an empty map.
     */
    public void setModelParts(Map<String, ModelPartConfig> modelParts) { this.modelParts = modelParts; }
    
    public TextureConfig getTextureConfig() { return textureConfig; }
    public void setTextureConfig(TextureConfig textureConfig) { this.textureConfig = textureConfig; }
    
    public Map<String, AnimationData> getAnimations() { return animations; }
    /**
     * Stores the given map as is, null included, unlike setPartGlobalTransforms and
     * setMaterialTextures.
     */
    public void setAnimations(Map<String, AnimationData> animations) { this.animations = animations; }
    
    public String getDefaultAnimation() { return defaultAnimation; }
    public void setDefaultAnimation(String defaultAnimation) { this.defaultAnimation = defaultAnimation; }
    
    public SoundConfig getSoundConfig() { return soundConfig; }
    public void setSoundConfig(SoundConfig soundConfig) { this.soundConfig = soundConfig; }
    
    public BehaviorConfig getBehaviorConfig() { return behaviorConfig; }
    public void setBehaviorConfig(BehaviorConfig behaviorConfig) { this.behaviorConfig = behaviorConfig; }
    
    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }
    
    public RenderSettings getRenderSettings() { return renderSettings; }
    public void setRenderSettings(RenderSettings renderSettings) { this.renderSettings = renderSettings; }
    
    public boolean isNetworkSync() { return networkSync; }
    public void setNetworkSync(boolean networkSync) { this.networkSync = networkSync; }
    
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getAnimationSetId() { return animationSetId; }
    public void setAnimationSetId(String animationSetId) { this.animationSetId = animationSetId; }

    public String getSourceModelCategory() { return sourceModelCategory; }
    public void setSourceModelCategory(String sourceModelCategory) { this.sourceModelCategory = sourceModelCategory; }

    public String getSourceModelId() { return sourceModelId; }
    public void setSourceModelId(String sourceModelId) { this.sourceModelId = sourceModelId; }

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }

    public Transform getGlobalBaseTransform() { return globalBaseTransform; }
    public void setGlobalBaseTransform(Transform globalBaseTransform) { this.globalBaseTransform = globalBaseTransform; }

    public Map<String, Transform> getPartGlobalTransforms() { return partGlobalTransforms; }
    /**
     * A null argument becomes a fresh empty map, so code going through this setter can iterate the
     * result without a null check.
     */
    public void setPartGlobalTransforms(Map<String, Transform> partGlobalTransforms) { this.partGlobalTransforms = partGlobalTransforms != null ? partGlobalTransforms : new HashMap<>(); }

    public Map<String, String> getMaterialTextures() { return materialTextures; }
    /**
     * Same null-to-empty-map rule as setPartGlobalTransforms; a non-null map is stored by
     * reference, not copied.
     */
    public void setMaterialTextures(Map<String, String> materialTextures) { this.materialTextures = materialTextures != null ? materialTextures : new HashMap<>(); }

    public SkeletonConfig getSkeletonConfig() { return skeletonConfig; }
    public void setSkeletonConfig(SkeletonConfig skeletonConfig) { this.skeletonConfig = skeletonConfig; }

    public Map<String, BoneAnimationConfig> getBoneAnimations() { return boneAnimations; }
    /**
     * Stores the given map as is, null included, with no substitution.
     */
    public void setBoneAnimations(Map<String, BoneAnimationConfig> boneAnimations) { this.boneAnimations = boneAnimations; }
}
