package com.draritix.objanim.common.steve;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.Keyframe;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Maps animation keyframes to vanilla Minecraft player model parts.
 *
 * Handles:
 * - Mapping animations to HEAD, BODY, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG
 * - Providing transforms for each body part during animation frames
 * - Supporting all vanilla player activities: idle, walk, run, sprint, jump, attack, swim
 * - Keyframe interpolation for smooth animation playback
 * - Integration with AnimationSetManager for saved animations
 */
public class SteveAnimationMapper {

    private static final Logger LOGGER = Logger.getLogger(SteveAnimationMapper.class.getName());

    /** Player activities supported by vanilla Minecraft */
    public enum Activity {
        /**
         * The value is frames per cycle and is used as a modulo divisor, so it must stay positive.
         */
        IDLE(20),            // Standing still
        WALK(20),            // Walking animation
        RUN(15),             // Running animation
        SPRINT(12),          // Sprinting animation
        JUMP(10),            // Jump arc
        ATTACK(8),           // Swing/punch
        SWIM(25);            // Swimming

        public final int frameDuration;

        Activity(int frameDuration) {
            this.frameDuration = frameDuration;
        }
    }

    /** Body part identifiers */
    private static final String[] BODY_PARTS = {
        "head", "body", "leftArm", "rightArm", "leftLeg", "rightLeg"
    };

    /** Cache of animation keyframes mapped to body parts */
    private final Map<String, AnimationMapping> cachedAnimations;

    /**
     * Transform for a body part at a specific frame.
     * Simplified to work with Minecraft's PoseStack system.
     */
    public static class BoneTransform {
        public float rotationX = 0;
        public float rotationY = 0;
        public float rotationZ = 0;
        public float offsetX = 0;
        public float offsetY = 0;
        public float offsetZ = 0;

        public BoneTransform() {}

        public BoneTransform(float rotX, float rotY, float rotZ, float offX, float offY, float offZ) {
            this.rotationX = rotX;
            this.rotationY = rotY;
            this.rotationZ = rotZ;
            this.offsetX = offX;
            this.offsetY = offY;
            this.offsetZ = offZ;
        }

        /**
         * Apply this transformation to a PoseStack.
         * Order: Translate -> Rotate (X, Y, Z)
         */
        public void applyToPoseStack(PoseStack poseStack) {
            // Translate first
            poseStack.translate(offsetX, offsetY, offsetZ);

            // Then rotate
            poseStack.mulPose(Axis.XP.rotationDegrees(rotationX));
            poseStack.mulPose(Axis.YP.rotationDegrees(rotationY));
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotationZ));
        }

        @Override
        public String toString() {
            return String.format("BoneTransform{rot:[%.2f,%.2f,%.2f] off:[%.2f,%.2f,%.2f]}",
                               rotationX, rotationY, rotationZ, offsetX, offsetY, offsetZ);
        }
    }

    /** Animation mapping for all body parts */
    private static class AnimationMapping {
        public Map<String, List<Keyframe>> partKeyframes = new HashMap<>();
        /**
         * Used for activity names that match no Activity value.
         */
        public int duration = 20;  // frames per cycle
    }

    /**
     * Creates a new SteveAnimationMapper with transformation cache.
     */
    public SteveAnimationMapper() {
        this.cachedAnimations = new HashMap<>();
        loadExistingAnimations();
    }

    /**
     * Load animations from AnimationSetManager configuration.
     */
    private void loadExistingAnimations() {
        try {
            // Try to load from AnimationSetManager
            AnimationSetManager.load();

            Set<String> animationNames = AnimationSetManager.listNames();

            // This only covers an empty config. If names exist but none match an Activity, the
            // cache stays empty and no defaults are created.
            if (animationNames.isEmpty()) {
                LOGGER.info("No animations found in config - using defaults");
                // Create default empty mappings for all vanilla activities
                createDefaultAnimationMappings();
                return;
            }

            // Map loaded animations to body parts
            for (String setName : animationNames) {
                AnimationSetManager.SetData setData = AnimationSetManager.get(setName);

                if (setData != null && setData.partAnimations != null && !setData.partAnimations.isEmpty()) {
                    mapAnimationSet(setName, setData);
                }
            }

            LOGGER.info("Loaded " + cachedAnimations.size() + " animation mappings from config");

        } catch (Exception e) {
            LOGGER.warning("Failed to load animations from config: " + e.getMessage());
            createDefaultAnimationMappings();
        }
    }

    /**
     * Map a loaded animation set to vanilla activities.
     */
    private void mapAnimationSet(String setName, AnimationSetManager.SetData setData) {
        try {
            // Try to match animation set to vanilla activity
            Activity activity = Activity.valueOf(setName.toUpperCase());

            AnimationMapping mapping = new AnimationMapping();
            mapping.partKeyframes = new HashMap<>();
            mapping.duration = activity.frameDuration;

            // All lookups use the lowercase enum name as the key. Keep this consistent with
            // setPartKeyframes and getAnimationFrame.
            cachedAnimations.put(activity.name().toLowerCase(), mapping);

            LOGGER.info("Mapped animation '" + setName + "' to activity " + activity);

        } catch (IllegalArgumentException e) {
            LOGGER.fine("Animation set '" + setName + "' not mapped to vanilla activity");
        }
    }

    /**
     * Create default animation mappings for all vanilla activities.
     */
    private void createDefaultAnimationMappings() {
        for (Activity activity : Activity.values()) {
            AnimationMapping mapping = new AnimationMapping();
            mapping.duration = activity.frameDuration;
            mapping.partKeyframes = new HashMap<>();

            // Create empty keyframe list for each body part
            for (String part : BODY_PARTS) {
                mapping.partKeyframes.put(part, new ArrayList<>());
            }

            cachedAnimations.put(activity.name().toLowerCase(), mapping);
        }

        LOGGER.info("Created default animation mappings for all vanilla activities");
    }

    /**
     * Get animation frame transforms for a specific activity at a specific frame.
     *
     * @param activity Player activity (idle, walk, run, etc.)
     * @param tick Frame tick count
     * @return Map of body part names to their transforms
     */
    public Map<String, BoneTransform> getAnimationFrame(Activity activity, int tick) {
        Map<String, BoneTransform> transforms = new HashMap<>();

        String activityKey = activity.name().toLowerCase();
        // An activity with no cache entry gets a throwaway empty mapping, which is not stored. It
        // falls through to identity transforms.
        AnimationMapping mapping = cachedAnimations.getOrDefault(activityKey, new AnimationMapping());

        // Sets mapped by mapAnimationSet start with an empty part map. They land here until
        // setPartKeyframes adds keyframes.
        if (mapping.partKeyframes.isEmpty()) {
            // No animations for this activity - return identity transforms
            for (String part : BODY_PARTS) {
                transforms.put(part, new BoneTransform());
            }
            return transforms;
        }

        // Process each body part
        for (Map.Entry<String, List<Keyframe>> entry : mapping.partKeyframes.entrySet()) {
            String partName = entry.getKey();
            List<Keyframe> keyframes = entry.getValue();

            if (keyframes.isEmpty()) {
                transforms.put(partName, new BoneTransform());
                continue;
            }

            // Calculate frame within duration
            int cycleLength = mapping.duration;
            // The duration is the modulo divisor and must be above zero. Every value set here
            // comes from Activity or the default 20.
            int currentFrameIndex = tick % cycleLength;

            // If only one keyframe, use it
            if (keyframes.size() == 1) {
                Keyframe kf = keyframes.get(0);
                BoneTransform transform = new BoneTransform(
                    kf.rotationX, kf.rotationY, kf.rotationZ,
                    kf.offsetX, kf.offsetY, kf.offsetZ
                );
                transforms.put(partName, transform);
                continue;
            }

            // Find between keyframes for interpolation
            float keyframePosition = (float) currentFrameIndex / (float) cycleLength * keyframes.size();
            int keyframeIndex = (int) keyframePosition % keyframes.size();
            // Wraps to 0, so the last keyframe blends back into the first and the cycle loops
            // without a jump.
            int nextKeyframeIndex = (keyframeIndex + 1) % keyframes.size();

            Keyframe currentKeyframe = keyframes.get(keyframeIndex);
            Keyframe nextKeyframe = keyframes.get(nextKeyframeIndex);

            // Interpolate between keyframes (fractional part of the keyframe position)
            float interpolation = keyframePosition - (int) keyframePosition;
            // A negative tick gives a negative fraction. The clamp keeps t within 0..1 before it
            // reaches interpolate.
            interpolation = Math.max(0, Math.min(1, interpolation));

            BoneTransform transform = interpolate(currentKeyframe, nextKeyframe, interpolation);
            transforms.put(partName, transform);
        }

        return transforms;
    }

    /**
     * Linear interpolation between two keyframes.
     *
     * @param from Starting keyframe
     * @param to Ending keyframe
     * @param t Interpolation factor (0.0 to 1.0)
     * @return Interpolated bone transform
     */
    private BoneTransform interpolate(Keyframe from, Keyframe to, float t) {
        BoneTransform result = new BoneTransform();

        result.rotationX = from.rotationX + (to.rotationX - from.rotationX) * t;
        result.rotationY = from.rotationY + (to.rotationY - from.rotationY) * t;
        result.rotationZ = from.rotationZ + (to.rotationZ - from.rotationZ) * t;

        result.offsetX = from.offsetX + (to.offsetX - from.offsetX) * t;
        result.offsetY = from.offsetY + (to.offsetY - from.offsetY) * t;
        result.offsetZ = from.offsetZ + (to.offsetZ - from.offsetZ) * t;

        return result;
    }

    /**
     * Set keyframes for a specific body part and activity.
     *
     * @param activity Activity name (idle, walk, run, etc.)
     * @param partName Body part name (head, body, leftArm, etc.)
     * @param keyframes List of keyframes to apply
     */
    public void setPartKeyframes(String activity, String partName, List<Keyframe> keyframes) {
        String activityKey = activity.toLowerCase();

        // Names that are not an Activity still get an entry, with duration 20.
        AnimationMapping mapping = cachedAnimations.computeIfAbsent(activityKey, k -> {
            AnimationMapping m = new AnimationMapping();
            try {
                m.duration = Activity.valueOf(activity.toUpperCase()).frameDuration;
            } catch (IllegalArgumentException e) {
                m.duration = 20;
            }
            return m;
        });

        // Copies the list, so later changes to the caller's list do not affect playback.
        mapping.partKeyframes.put(partName, new ArrayList<>(keyframes));

        LOGGER.fine("Updated keyframes for " + activity + "/" + partName + ": " + keyframes.size() + " frames");
    }

    /**
     * Get keyframes for a specific body part and activity.
     *
     * @param activity Activity name
     * @param partName Body part name
     * @return List of keyframes for this part/activity combination
     */
    public List<Keyframe> getPartKeyframes(String activity, String partName) {
        String activityKey = activity.toLowerCase();
        AnimationMapping mapping = cachedAnimations.getOrDefault(activityKey, new AnimationMapping());
        // The stored list is returned directly, so changing it changes playback. The empty
        // fallback list is not stored.
        return mapping.partKeyframes.getOrDefault(partName, new ArrayList<>());
    }

    /**
     * Get duration for an activity (frames per cycle).
     *
     * @param activity Activity enum
     * @return Frame duration for this activity
     */
    public int getActivityDuration(Activity activity) {
        String activityKey = activity.name().toLowerCase();
        AnimationMapping mapping = cachedAnimations.getOrDefault(activityKey, new AnimationMapping());
        return mapping.duration;
    }

    @Override
    public String toString() {
        return "SteveAnimationMapper{" +
               "cachedAnimations=" + cachedAnimations.size() +
               ", activities=" + String.join(",", cachedAnimations.keySet()) +
               '}';
    }
}
