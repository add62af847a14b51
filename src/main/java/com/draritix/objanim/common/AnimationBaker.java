/*
 * Turns animation definitions from the model configs into frame data that renderers can apply, and
 * keeps the results in static registries for entities, items, blocks, players and bone rigs.
 * bakeAllAnimations walks each config category and regroups per-part keyframes by animation name.
 * Each animation then becomes either a compiled sparse clip or a dense list with one sampled frame
 * per integer frame index. Bone animations keep a copied skeleton and are sampled lazily when a
 * frame is first asked for. Lookups use keys built from the model name with colons turned into
 * underscores, an underscore, then the animation name. Runtime player batches are compiled without
 * the lock and then published or withdrawn as a unit, while reset and rebuild clear every
 * registry, counter and dependent cache and bump a generation number.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.animation.runtime.SparsePartAnimation;
import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AnimationBaker {
    private static final Logger LOGGER = LogManager.getLogger("AnimationBaker");

    /**
     * One sampled pose of an animation: an optional whole-model transform plus per-part
     * transforms, ready for applyBakedFrame to copy onto a model.
     */
    public static class BakedFrame {
        public String animationName;
        public int frameIndex;
        
        /**
         * Holds at most the single key "__global__", which applyBakedFrame reads for the
         * whole-model rotation, offset and scale.
         */
        public Map<String, OBJModel.Transform> globalTransform = new HashMap<>();
        
        /**
         * Outer key is the animation's own name and inner key is the part name; the dense baker
         * and the sparse sampler both file every part under one outer entry, and applyBakedFrame
         * visits every entry regardless of its key.
         */
        public Map<String, Map<String, OBJModel.Transform>> partTransforms = new HashMap<>();
        
        /**
         * Wall-clock milliseconds at construction, so frames built on demand by
         * getFrameForInterpolation carry the time of the lookup, not of the bake.
         */
        public long bakingTimestamp;
        
        public BakedFrame(String animName, int frameIdx) {
            this.animationName = animName;
            this.frameIndex = frameIdx;
            this.bakingTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * A baked clip in one of two forms: dense, where frames holds a real BakedFrame per index, or
     * sparse, where frames is a list of nulls whose size equals the sparse frame count and every
     * value is sampled from the sparse field. Code that reads frames directly must check sparse
     * first.
     */
    public static class BakedAnimation {
        public String name;
        public List<BakedFrame> frames = new ArrayList<>();
        public int totalFrames = 0;
        public List<Keyframe> globalKeyframes;
        public Map<String, List<Keyframe>> partKeyframes;
        /**
         * Game ticks per frame for frameAt; the dense baker sets 1 and the sparse path copies the
         * compiled clip's value.
         */
        public float frameDurationTicks = 20.0f;
        /**
         * Non-null only for clips compiled by SparsePartAnimation; when set, the entries of frames
         * are null placeholders.
         */
        public SparsePartAnimation sparse;
        
        public BakedAnimation(String name, int numFrames) {
            this.name = name;
            this.totalFrames = numFrames;
        }
        
        /**
         * The frame shown at a game time on a looping clip with at least one frame. A non-positive
         * frame duration counts as one tick. The time is reduced in double precision so large world
         * times and fractional totals loop evenly. Example: 10 frames of 2 ticks give 20 ticks;
         * game time 45 with partial tick 0.5 gives 5.5, which is frame 2.
         */
        public int frameAt(long gameTime, float partialTicks) {
            int count = frames.size();
            float frameDuration = frameDurationTicks > 0 ? frameDurationTicks : 1.0f;
            // The sum is formed in double before the modulo so that very large game times keep
            // their fractional part; for sparse clips count equals the sparse frame count because
            // frames is sized from it.
            float time = (float) ((gameTime + (double) partialTicks) % (double) (count * frameDuration));
            // The modulo catches float rounding that would make the index equal the frame count.
            return (int) (time / frameDuration) % count;
        }

        /**
         * Returns a pose for a frame index, which may be negative or past the end and is wrapped
         * with floorMod. Dense clips ignore the interpolation value and return the stored frame
         * itself, so callers must not modify it. Sparse clips build a fresh frame on each call,
         * sampled at the fractional position index plus interpolation. Returns null for an empty
         * clip.
         */
        public BakedFrame getFrameForInterpolation(int frameIndex, float interpolation) {
            if (frames.isEmpty()) return null;

            if (sparse != null) {
                // Interpolation is clamped to 0..1 so the sample never leaves the segment after
                // the wrapped index. Example: index -1 on a 10-frame clip wraps to 9, and 0.5
                // gives a sample at 9.5.
                float frame = Math.floorMod(frameIndex, sparse.frameCount())
                    + Math.max(0.0f, Math.min(1.0f, interpolation));
                BakedFrame result = new BakedFrame(name, frameIndex);
                float[] values = new float[9];
                if (sparse.writeGlobal(frame, values)) {
                    // The same "__global__" key the dense path and applyBakedFrame use, so
                    // consumers need not know which form produced the frame.
                    result.globalTransform.put("__global__", transform(values));
                }
                Map<String, OBJModel.Transform> parts = new HashMap<>();
                for (int i = 0; i < sparse.partCount(); i++) {
                    String part = sparse.partName(i);
                    if (sparse.writePart(part, frame, values)) {
                        parts.put(part, transform(values));
                    }
                }
                // Parts are grouped under the clip's own name to match the layout the dense baker
                // writes; parts the sparse clip reports nothing for are left out rather than
                // reset.
                if (!parts.isEmpty()) result.partTransforms.put(name, parts);
                return result;
            }

            // Dense frames are shared with every caller, not copied.
            return frames.get(Math.floorMod(frameIndex, frames.size()));
        }

        /**
         * Unpacks the nine-slot buffer filled by the sparse writers: slots 0-2 rotation, 3-5
         * offset, 6-8 scale. applyBakedFrame reads the buffer in the same order.
         */
        private static OBJModel.Transform transform(float[] values) {
            OBJModel.Transform result = new OBJModel.Transform();
            result.rx = values[0]; result.ry = values[1]; result.rz = values[2];
            result.ox = values[3]; result.oy = values[4]; result.oz = values[5];
            result.sx = values[6]; result.sy = values[7]; result.sz = values[8];
            return result;
        }
    }
    
    /**
     * Baked registries per category, keyed by normalized model name plus "_" plus animation name;
     * concurrent maps so render threads can read while a bake or reset runs under the class lock.
     */
    private static final Map<String, BakedAnimation> ENTITY_ANIMATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, BakedAnimation> ITEM_ANIMATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, BakedAnimation> BLOCK_ANIMATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Filled both by the config bake and by published transient batches; entries from batches are
     * removed only through TRANSIENT_PLAYER_ANIMATIONS bookkeeping.
     */
    private static final Map<String, BakedAnimation> PLAYER_ANIMATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps a runtime model key to the exact batch map it published, so a later publish or removal
     * can withdraw just those entries from PLAYER_ANIMATIONS.
     */
    private static final Map<String, Map<String, BakedAnimation>> TRANSIENT_PLAYER_ANIMATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * One sampled bone pose: per bone name, nine floats in the order rotation XYZ, scale XYZ, head
     * position XYZ, which differs from the rotation, offset, scale order used for part transforms.
     */
    public static class BakedBoneFrame {
        public String animationName;
        public int frameIndex;
        public Map<String, float[]> boneTransforms = new HashMap<>();
        public long bakingTimestamp;
        
        public BakedBoneFrame(String animName, int frameIdx) {
            this.animationName = animName;
            this.frameIndex = frameIdx;
            this.bakingTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * A bone clip whose frames list is a placeholder of nulls; real poses are produced by getFrame
     * from the stored skeleton copy and source animation and kept in a small per-clip cache.
     */
    public static class BakedBoneAnimation {
        /**
         * Upper bound on cached computed poses per clip; the least recently used one is dropped
         * when a seventeenth is added.
         */
        private static final int MAX_COMPATIBILITY_FRAMES = 16;

        public String modelPath;
        public String name;
        public List<BakedBoneFrame> frames = new ArrayList<>();
        public int totalFrames = 0;
        public float fps = 20.0f;
        public boolean loop = true;
        private Skeleton sourceSkeleton;
        private BoneAnimationData sourceAnimation;
        /**
         * The third constructor argument enables access order, so each get moves an entry to the
         * end and the iterator's first key is the least recently used. Because gets mutate the
         * order, every access happens inside synchronized blocks on this map.
         */
        private final LinkedHashMap<Integer, BakedBoneFrame> compatibilityFrames =
            new LinkedHashMap<>(17, 0.75f, true);

        public BakedBoneAnimation(String modelPath, String name, int numFrames) {
            this.modelPath = modelPath;
            this.name = name;
            this.totalFrames = numFrames;
        }
        
        /**
         * Picks a frame index by wrapping for looping clips and clamping otherwise; with 10
         * frames, index 12 becomes 2 when looping and 9 when not, and -3 becomes 7 or 0. A stored
         * frame is returned directly. Otherwise, when the source data is present, the pose is
         * computed, cached and returned. Returns null for an empty list, or for a null frame
         * without source data.
         */
        public BakedBoneFrame getFrame(int frameIndex) {
            if (frames.isEmpty()) return null;
            int idx = loop ? Math.floorMod(frameIndex, frames.size()) :
                Math.max(0, Math.min(frameIndex, frames.size() - 1));
            BakedBoneFrame dense = frames.get(idx);
            if (dense != null || sourceSkeleton == null || sourceAnimation == null) return dense;
            synchronized (compatibilityFrames) {
                BakedBoneFrame cached = compatibilityFrames.get(idx);
                if (cached != null) return cached;
                // The animation is applied to a fresh copy so the stored skeleton stays in its
                // rest pose for every later frame computation.
                Skeleton work = sourceSkeleton.copy();
                sourceAnimation.applyToSkeleton(work, idx);
                cached = new BakedBoneFrame(name, idx);
                for (Bone bone : work.getAllBones()) {
                    cached.boneTransforms.put(bone.getName(), new float[] {
                        bone.getRotationX(), bone.getRotationY(), bone.getRotationZ(),
                        bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(),
                        bone.getHeadX(), bone.getHeadY(), bone.getHeadZ()
                    });
                }
                compatibilityFrames.put(idx, cached);
                // Eviction runs after insertion, so the map briefly holds seventeen entries and
                // then drops the eldest by access order, never the one just added.
                if (compatibilityFrames.size() > MAX_COMPATIBILITY_FRAMES) {
                    Integer eldest = compatibilityFrames.keySet().iterator().next();
                    compatibilityFrames.remove(eldest);
                }
                return cached;
            }
        }

    }
    
    /**
     * Bone clip registry, keyed by normalized model path plus "_" plus animation name.
     */
    private static final Map<String, BakedBoneAnimation> BONE_ANIMATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Counts placeholder slots of baked bone clips, which is at least one per clip even when its
     * frame total is zero.
     */
    private static int TOTAL_BAKED_BONE_FRAMES = 0;
    /**
     * Volatile so readers outside the lock see completion only after the registries it describes
     * have been filled.
     */
    private static volatile boolean BAKING_COMPLETE = false;
    /**
     * Tracks the VBO bake separately; it is set only by bakeWithVBO and cleared only by resetNow.
     */
    private static volatile boolean VBO_BAKING_COMPLETE = false;
    private static long BAKING_START_TIME = 0;
    /**
     * Running sum of frame-list sizes across the four keyframe categories, kept with saturatingAdd
     * so it never wraps negative.
     */
    private static int TOTAL_BAKED_FRAMES = 0;

    // Bumped whenever the baked registry is rebuilt, cleared or fails to rebuild.
    private static volatile int BAKE_GENERATION = 0;
    /**
     * Every increment happens inside a static synchronized method, so the non-atomic increment on
     * this volatile field cannot lose updates. Readers can cache the value and treat a change as a
     * sign that any cached clips are stale.
     */
    public static int getBakeGeneration() { return BAKE_GENERATION; }

    /**
     * Bakes every category once; later calls return at once until resetNow clears the flag, which
     * is why a rebuild goes through invalidateAndRebuildNow. The maps are not cleared here, so a
     * bake that follows a reset starts from empty registries.
     */
    public static synchronized void bakeAllAnimations() {
        if (BAKING_COMPLETE) return;
        BAKING_START_TIME = System.currentTimeMillis();
        LOGGER.info("🍰 [AnimationBaker] Starting animation baking process...");

        try {
            // Each category method catches its own exceptions and logs them, so a category that
            // fails midway keeps whatever it already stored and the sequence moves on to the next
            // one.
            bakeEntityAnimations();
            LOGGER.info("✅ Entity animations baked");

            bakeItemAnimations();
            LOGGER.info("✅ Item animations baked");

            bakeBlockAnimations();
            LOGGER.info("✅ Block animations baked");

            bakePlayerAnimations();
            LOGGER.info("✅ Player animations baked");

            bakeBoneAnimations();
            LOGGER.info("✅ Bone animations baked");

            long elapsed = System.currentTimeMillis() - BAKING_START_TIME;
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ COMPLETE - %d frames baked in %dms (Entity: %d, Item: %d, Block: %d, Player: %d)",
                TOTAL_BAKED_FRAMES, elapsed, ENTITY_ANIMATIONS.size(), ITEM_ANIMATIONS.size(),
                BLOCK_ANIMATIONS.size(), PLAYER_ANIMATIONS.size()));

            // Publish completion only after every category has been baked.
            BAKING_COMPLETE = true;
            // Bumped after the flag so a reader that sees the new generation also sees the
            // completed bake.
            BAKE_GENERATION++;
        } catch (Exception e) {
            // A failed rebuild must not advertise a complete or partially baked snapshot.
            ENTITY_ANIMATIONS.clear();
            // Transient player batches are not touched here, and PLAYER_ANIMATIONS is cleared
            // along with the rest, so batch entries must be republished to become visible again.
            ITEM_ANIMATIONS.clear();
            BLOCK_ANIMATIONS.clear();
            PLAYER_ANIMATIONS.clear();
            BONE_ANIMATIONS.clear();
            BAKING_COMPLETE = false;
            BAKE_GENERATION++;
            // Runtime caches and the client VBO cache are cleared too, so nothing keeps drawing
            // from the discarded clips.
            AnimationRuntime.clearCaches();
            requestClientVboClear();
            LOGGER.error("❌ Animation baking failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Bakes every entity config that has keyframe animations. Each animation name found by
     * extractAnimationsFromModelParts becomes one clip keyed by the normalized entity name, "_"
     * and the animation name; for example entity "demo:fox" with "walk" gives "demo_fox_walk". The
     * config's own AnimationData of the same name, if any, is passed as metadata for the sparse
     * compiler. Failures are caught per animation and for the whole pass.
     */
    private static void bakeEntityAnimations() {
        try {
            LOGGER.info("🍰 [AnimationBaker] Loading entity animations from ConfigManager...");
            
            Map<String, UnifiedModelConfig> entityConfigs = ConfigManager.getInstance().getEntityConfigs();
            LOGGER.info(String.format("🍰 [AnimationBaker] Found %d entity configurations", entityConfigs.size()));
            
            int bakedCount = 0;
            
            for (Map.Entry<String, UnifiedModelConfig> entry : entityConfigs.entrySet()) {
                String entityName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                
                if (config == null) continue;
                
                Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animationsByName = 
                    extractAnimationsFromModelParts(config);
                
                if (animationsByName.isEmpty()) {
                    LOGGER.debug(String.format("Entity '%s' has no keyframe animations in model_parts", entityName));
                    continue;
                }
                
                LOGGER.info(String.format("🍰 [AnimationBaker] Baking animations for entity: %s (animation sets: %d)", 
                    entityName, animationsByName.size()));
                
                for (Map.Entry<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animEntry : animationsByName.entrySet()) {
                    String animName = animEntry.getKey();
                    Map<String, List<UnifiedModelConfig.KeyframeData>> partKeyframes = animEntry.getValue();
                    
                    try {
                        String normalizedEntityName = normalizeAnimationKey(entityName);
                        // Built the same way getBakedAnimation builds its first lookup key, so
                        // both sides must change together.
                        String animKey = normalizedEntityName + "_" + animName;
                        
                        BakedAnimation bakedAnim = bakeFromPartKeyframes(animKey, partKeyframes, config.getAnimations() == null ? null : config.getAnimations().get(animName));
                        
                        // Null or empty results are dropped without a log line, leaving any
                        // previous clip under the same key in place.
                        if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                            ENTITY_ANIMATIONS.put(animKey, bakedAnim);
                            TOTAL_BAKED_FRAMES = saturatingAdd(TOTAL_BAKED_FRAMES, bakedAnim.frames.size());
                            bakedCount++;
                            
                            LOGGER.info(String.format("✅ [AnimationBaker] Baked entity animation: %s -> %s (key: %s, %d frames, %d parts)",
                                entityName, animName, animKey, bakedAnim.frames.size(), partKeyframes.size()));
                        }
                        
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Failed to bake entity animation '%s' for '%s': %s", 
                            animName, entityName, e.getMessage()));
                    }
                }
            }
            
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ Entity animations complete: %d animations baked from %d configs", 
                bakedCount, entityConfigs.size()));
            
        } catch (Exception e) {
            LOGGER.warn(String.format("Entity animation baking error: %s", e.getMessage()));
            e.printStackTrace();
        }
    }
    
    /**
     * Regroups part-first keyframe data (part, then animation, then keyframes) into
     * animation-first data (animation, then part, then keyframes), which is the shape
     * bakeFromPartKeyframes takes. Null parts, null lists and empty lists are skipped, so every
     * list in the result has at least one keyframe. Since part names are map keys, each part
     * appears at most once per animation.
     */
    private static Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> extractAnimationsFromModelParts(
            UnifiedModelConfig config) {
        
        Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> result = new HashMap<>();
        
        Map<String, UnifiedModelConfig.ModelPartConfig> modelParts = config.getModelParts();
        // A config without model parts can still yield animations through its global animations
        // below.
        if (modelParts == null) modelParts = Collections.emptyMap();

        for (Map.Entry<String, UnifiedModelConfig.ModelPartConfig> partEntry : modelParts.entrySet()) {
            String partName = partEntry.getKey();
            UnifiedModelConfig.ModelPartConfig partConfig = partEntry.getValue();

            if (partConfig == null) continue;

            Map<String, List<UnifiedModelConfig.KeyframeData>> keyframeAnims =
                partConfig.getKeyframeAnimations();

            if (keyframeAnims == null || keyframeAnims.isEmpty()) continue;

            for (Map.Entry<String, List<UnifiedModelConfig.KeyframeData>> animEntry : keyframeAnims.entrySet()) {
                String animName = animEntry.getKey();
                List<UnifiedModelConfig.KeyframeData> keyframes = animEntry.getValue();

                if (keyframes == null || keyframes.isEmpty()) continue;

                Map<String, List<UnifiedModelConfig.KeyframeData>> animSet =
                    result.computeIfAbsent(animName, k -> new HashMap<>());
                animSet.put(partName, keyframes);
            }
        }

        Map<String, UnifiedModelConfig.AnimationData> globalAnimations = config.getAnimations();
        if (globalAnimations != null) {
            for (Map.Entry<String, UnifiedModelConfig.AnimationData> entry : globalAnimations.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) continue;
                List<UnifiedModelConfig.KeyframeData> global = entry.getValue().getKeyframes();
                if (global != null && !global.isEmpty()) {
                    // Adds the animation name with no parts when only a global keyframe list
                    // exists, so the name still reaches bakeFromPartKeyframes and its sparse
                    // compiler, which gets the AnimationData as metadata. An existing part map for
                    // the same name is kept as is.
                    result.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>());
                }
            }
        }

        return result;
    }

    /**
     * Builds a player animation batch for one runtime model without touching any registry of this
     * class, so it can run outside the class lock; publishTransientPlayerAnimations then installs
     * the result. Storage keys follow the config-bake scheme, for example runtime key "a:b" and
     * activity "idle" give "a_b_idle". Clips with no frames are left out, and each kept clip is
     * handed to AnimationRuntime.compiledPartClip before staging.
     */
    public static TransientPlayerAnimationBatch compileTransientPlayerAnimations(
            String runtimeModelKey, UnifiedModelConfig config) {
        if (runtimeModelKey == null || runtimeModelKey.isBlank()) {
            throw new IllegalArgumentException("runtime model key is blank");
        }
        if (config == null) throw new IllegalArgumentException("player config is null");

        Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> byActivity =
                extractAnimationsFromModelParts(config);
        Map<String, BakedAnimation> staged = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> entry : byActivity.entrySet()) {
            String activity = entry.getKey();
            if (activity == null || activity.isBlank()) continue;
            String storageKey = normalizeAnimationKey(runtimeModelKey) + "_" + activity;
            UnifiedModelConfig.AnimationData metadata = config.getAnimations() == null
                    ? null : config.getAnimations().get(activity);
            BakedAnimation animation = bakeFromPartKeyframes(storageKey, entry.getValue(), metadata);
            if (animation == null || animation.frames == null || animation.frames.isEmpty()) continue;
            AnimationRuntime.compiledPartClip(animation);
            staged.put(storageKey, animation);
        }
        // Map.copyOf yields an unmodifiable map, so the published batch cannot change after this
        // point.
        return new TransientPlayerAnimationBatch(runtimeModelKey, Map.copyOf(staged));
    }

    /**
     * Installs a batch as the single live set for its runtime key. The previous batch for that key
     * is withdrawn first, with the two-argument remove deleting a key only while it still maps to
     * that exact clip, so entries since overwritten by a newer bake or batch survive. The new
     * clips are then added, and runtime caches for the key and the withdrawn clips are
     * invalidated. Calling it twice with batches for the same key leaves only the second one's
     * clips.
     */
    public static synchronized void publishTransientPlayerAnimations(TransientPlayerAnimationBatch batch) {
        if (batch == null) throw new IllegalArgumentException("animation batch is null");
        Map<String, BakedAnimation> replacement = batch.animations();
        Map<String, BakedAnimation> previous = TRANSIENT_PLAYER_ANIMATIONS.put(batch.runtimeModelKey(), replacement);
        if (previous != null) {
            previous.forEach((key, value) -> PLAYER_ANIMATIONS.remove(key, value));
        }
        PLAYER_ANIMATIONS.putAll(replacement);
        AnimationRuntime.invalidatePartAnimations(
                batch.runtimeModelKey(), previous == null ? List.of() : previous.values());
    }

    /**
     * Withdraws a published batch using the same identity-checked removal as publish; blank keys
     * and keys with no batch are ignored.
     */
    public static synchronized void removeTransientPlayerAnimations(String runtimeModelKey) {
        if (runtimeModelKey == null || runtimeModelKey.isBlank()) return;
        Map<String, BakedAnimation> removed = TRANSIENT_PLAYER_ANIMATIONS.remove(runtimeModelKey);
        if (removed == null) return;
        removed.forEach((key, value) -> PLAYER_ANIMATIONS.remove(key, value));
        AnimationRuntime.invalidatePartAnimations(runtimeModelKey, removed.values());
    }

    /**
     * An immutable result of compileTransientPlayerAnimations, passed unchanged to
     * publishTransientPlayerAnimations.
     */
    public record TransientPlayerAnimationBatch(
            String runtimeModelKey,
            Map<String, BakedAnimation> animations
    ) {}

    /**
     * Produces one clip from per-part keyframes and optional metadata. A sparse compile is tried
     * first; if it returns a clip, frames becomes a list of nulls of its length and no dense
     * sampling happens. Otherwise each integer frame from 0 to the highest keyframe index is
     * sampled per part, at one tick per frame. Returns null when there is no sparse clip and no
     * part data.
     */
    private static BakedAnimation bakeFromPartKeyframes(String animationName,
            Map<String, List<UnifiedModelConfig.KeyframeData>> partKeyframes,
            UnifiedModelConfig.AnimationData metadata) {
        SparsePartAnimation sparse =
            SparsePartAnimation.compile(animationName, metadata, partKeyframes);
        if (sparse != null) {
            BakedAnimation animation = new BakedAnimation(animationName, sparse.frameCount());
            animation.sparse = sparse;
            animation.frameDurationTicks = sparse.frameDurationTicks();
            // Collections.nCopies returns an immutable list, so nothing may add to frames of a
            // sparse clip; its size still drives frameAt, getFrameForInterpolation and
            // applyBakedFrame.
            animation.frames = Collections.nCopies(sparse.frameCount(), null);
            LOGGER.info("Compiled sparse animation '{}' ({} frames, {} parts, {} events)",
                animationName, sparse.frameCount(), sparse.partCount(), sparse.eventCount());
            return animation;
        }
        // With the empty part map passed by bakeFromAnimationData, this is where a clip that did
        // not compile sparse yields null.
        if (partKeyframes == null || partKeyframes.isEmpty()) return null;
        int maxFrame = 0;
        for (List<UnifiedModelConfig.KeyframeData> keyframes : partKeyframes.values()) {
            for (UnifiedModelConfig.KeyframeData kf : keyframes) {
                maxFrame = Math.max(maxFrame, kf.getFrame());
            }
        }
        // One frame per index including the last keyframe; keyframes at 0, 10 and 20 give 21
        // frames. Keyframes at negative indices do not lower the count, and the result is at least
        // one frame.
        int totalFrames = Math.max(1, maxFrame + 1);
        BakedAnimation animation = new BakedAnimation(animationName, totalFrames);
        animation.frameDurationTicks = 1.0f;
        
        Set<Integer> keyframePositions = new TreeSet<>();
        for (List<UnifiedModelConfig.KeyframeData> keyframes : partKeyframes.values()) {
            for (UnifiedModelConfig.KeyframeData kf : keyframes) {
                keyframePositions.add(kf.getFrame());
            }
        }
        
        LOGGER.info(String.format("🍰 Baking animation '%s' with %d keyframe positions: %s", 
            animationName, keyframePositions.size(), keyframePositions));
        
        // The density value appears only in the closing log line; the frame loop below always
        // samples every integer index.
        int interpolationDensity = calculateInterpolationDensity(keyframePositions);
        
        for (int frameIdx = 0; frameIdx < totalFrames; frameIdx++) {
            BakedFrame bakedFrame = new BakedFrame(animationName, frameIdx);

            Map<String, OBJModel.Transform> partMap = new HashMap<>();
            for (Map.Entry<String, List<UnifiedModelConfig.KeyframeData>> partEntry : partKeyframes.entrySet()) {
                String partName = partEntry.getKey();
                List<UnifiedModelConfig.KeyframeData> keyframes = partEntry.getValue();

                if (keyframes == null || keyframes.isEmpty()) continue;

                // The list is sorted in place, which reorders the config's own keyframe list;
                // interpolateKeyframes needs ascending order to find the surrounding keyframes.
                keyframes.sort((a, b) -> Integer.compare(a.getFrame(), b.getFrame()));

                OBJModel.Transform transform = interpolateKeyframes(keyframes, frameIdx);
                
                if (transform != null) {
                    partMap.put(partName, transform);
                }
            }

            // Frames where no part produced a transform keep an empty part map, but are still
            // added so indices stay aligned with frame numbers.
            if (!partMap.isEmpty()) {
                bakedFrame.partTransforms.put(animationName, partMap);
            }

            animation.frames.add(bakedFrame);
        }
        
        LOGGER.info(String.format("🍰 Baked animation '%s': %d frames, %d parts, interpolation density: %d",
            animationName, totalFrames, partKeyframes.size(), interpolationDensity));
        
        return animation;
    }
    
    /**
     * Returns the average gap between consecutive keyframe indices halved when the average exceeds
     * 10, else 1. The positions come from a TreeSet, so they are ascending and every gap is
     * positive. Example: positions 0, 30, 60 have gaps 30 and 30, an average of 30, and a result
     * of 15; positions 0, 5, 10 average 5 and give 1. Integer division truncates both the average
     * and the half.
     */
    private static int calculateInterpolationDensity(Set<Integer> keyframePositions) {
        if (keyframePositions.size() <= 1) return 1;
        
        List<Integer> positions = new ArrayList<>(keyframePositions);
        int totalSpacing = 0;
        int spacingCount = 0;
        
        for (int i = 1; i < positions.size(); i++) {
            totalSpacing += positions.get(i) - positions.get(i - 1);
            spacingCount++;
        }
        
        int avgSpacing = spacingCount > 0 ? totalSpacing / spacingCount : 20;

        if (avgSpacing > 10) {
            LOGGER.info("🍰 Detected sparse keyframes (avg spacing: " + avgSpacing + "), using finer interpolation");
            return Math.max(1, avgSpacing / 2);
        }
        
        return 1;
    }
    
    /**
     * Samples one part at an integer frame from keyframes sorted by frame. prev is the last
     * keyframe at or before the frame and next is the first at or after it. Before the first
     * keyframe both fall back to the first, and after the last both fall back to the last, so the
     * pose is held at either end rather than extrapolated.
     */
    private static OBJModel.Transform interpolateKeyframes(List<UnifiedModelConfig.KeyframeData> keyframes, 
                                                          int frameIdx) {
        
        if (keyframes == null || keyframes.isEmpty()) return null;

        UnifiedModelConfig.KeyframeData prevKf = null;
        UnifiedModelConfig.KeyframeData nextKf = null;

        for (UnifiedModelConfig.KeyframeData kf : keyframes) {
            if (kf.getFrame() <= frameIdx) prevKf = kf;
            if (kf.getFrame() >= frameIdx && nextKf == null) nextKf = kf;
        }

        if (prevKf == null) prevKf = keyframes.get(0);
        if (nextKf == null) nextKf = keyframes.get(keyframes.size() - 1);

        OBJModel.Transform result = new OBJModel.Transform();

        // An exact hit or an end hold copies one keyframe; a missing scale becomes 1 on each axis,
        // while a missing rotation or position leaves the new Transform's fields at their initial
        // values.
        if (prevKf == nextKf || prevKf.getFrame() == nextKf.getFrame()) {
            if (prevKf.getRotation() != null) {
                result.rx = prevKf.getRotation().x;
                result.ry = prevKf.getRotation().y;
                result.rz = prevKf.getRotation().z;
            }
            if (prevKf.getPosition() != null) {
                result.ox = prevKf.getPosition().x;
                result.oy = prevKf.getPosition().y;
                result.oz = prevKf.getPosition().z;
            }
            if (prevKf.getScale() != null) {
                result.sx = prevKf.getScale().x;
                result.sy = prevKf.getScale().y;
                result.sz = prevKf.getScale().z;
            } else {
                result.sx = 1.0f;
                result.sy = 1.0f;
                result.sz = 1.0f;
            }
        } else {
            // Linear blend by the share of the gap already covered. Example: keyframes at 0 and 10
            // with rotation x 0 and 90 give, at frame 4, t = 0.4 and rx = 36. The two frames
            // differ here, so the divisor is never zero.
            float t = (float)(frameIdx - prevKf.getFrame()) / (nextKf.getFrame() - prevKf.getFrame());
            t = Math.max(0.0f, Math.min(1.0f, t));

            // A keyframe missing rotation or position counts as zero for blending, and one missing
            // scale counts as 1, so a part can ease from its default pose.
            float prevRx = prevKf.getRotation() != null ? prevKf.getRotation().x : 0;
            float prevRy = prevKf.getRotation() != null ? prevKf.getRotation().y : 0;
            float prevRz = prevKf.getRotation() != null ? prevKf.getRotation().z : 0;
            float nextRx = nextKf.getRotation() != null ? nextKf.getRotation().x : 0;
            float nextRy = nextKf.getRotation() != null ? nextKf.getRotation().y : 0;
            float nextRz = nextKf.getRotation() != null ? nextKf.getRotation().z : 0;
            result.rx = prevRx + (nextRx - prevRx) * t;
            result.ry = prevRy + (nextRy - prevRy) * t;
            result.rz = prevRz + (nextRz - prevRz) * t;

            float prevOx = prevKf.getPosition() != null ? prevKf.getPosition().x : 0;
            float prevOy = prevKf.getPosition() != null ? prevKf.getPosition().y : 0;
            float prevOz = prevKf.getPosition() != null ? prevKf.getPosition().z : 0;
            float nextOx = nextKf.getPosition() != null ? nextKf.getPosition().x : 0;
            float nextOy = nextKf.getPosition() != null ? nextKf.getPosition().y : 0;
            float nextOz = nextKf.getPosition() != null ? nextKf.getPosition().z : 0;
            result.ox = prevOx + (nextOx - prevOx) * t;
            result.oy = prevOy + (nextOy - prevOy) * t;
            result.oz = prevOz + (nextOz - prevOz) * t;

            float prevSx = prevKf.getScale() != null ? prevKf.getScale().x : 1.0f;
            float prevSy = prevKf.getScale() != null ? prevKf.getScale().y : 1.0f;
            float prevSz = prevKf.getScale() != null ? prevKf.getScale().z : 1.0f;
            float nextSx = nextKf.getScale() != null ? nextKf.getScale().x : 1.0f;
            float nextSy = nextKf.getScale() != null ? nextKf.getScale().y : 1.0f;
            float nextSz = nextKf.getScale() != null ? nextKf.getScale().z : 1.0f;
            result.sx = prevSx + (nextSx - prevSx) * t;
            result.sy = prevSy + (nextSy - prevSy) * t;
            result.sz = prevSz + (nextSz - prevSz) * t;
        }

        return result;
    }
    
    /**
     * Item bake with the same shape as the entity one: one clip per animation name, keyed by
     * normalized item name, "_" and animation name, stored in ITEM_ANIMATIONS, with failures
     * logged per animation and per pass.
     */
    private static void bakeItemAnimations() {
        try {
            LOGGER.info("🍰 [AnimationBaker] Loading item animations from ConfigManager...");
            Map<String, UnifiedModelConfig> itemConfigs = ConfigManager.getInstance().getItemConfigs();
            LOGGER.info(String.format("🍰 [AnimationBaker] Found %d item configurations", itemConfigs.size()));
            int bakedCount = 0;
            for (Map.Entry<String, UnifiedModelConfig> entry : itemConfigs.entrySet()) {
                String itemName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                if (config == null) continue;
                Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animationsByName = extractAnimationsFromModelParts(config);
                if (animationsByName.isEmpty()) continue;
                for (Map.Entry<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animEntry : animationsByName.entrySet()) {
                    String animName = animEntry.getKey();
                    Map<String, List<UnifiedModelConfig.KeyframeData>> partKeyframes = animEntry.getValue();
                    try {
                        String normalizedItemName = normalizeAnimationKey(itemName);
                        String animKey = normalizedItemName + "_" + animName;
                        BakedAnimation bakedAnim = bakeFromPartKeyframes(animKey, partKeyframes,
                                config.getAnimations() == null ? null : config.getAnimations().get(animName));
                        if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                            ITEM_ANIMATIONS.put(animKey, bakedAnim);
                            TOTAL_BAKED_FRAMES = saturatingAdd(TOTAL_BAKED_FRAMES, bakedAnim.frames.size());
                            bakedCount++;
                            LOGGER.info(String.format("✅ [AnimationBaker] Baked item animation: %s -> %s (key: %s, %d frames)",
                                itemName, animName, animKey, bakedAnim.frames.size()));
                        }
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Failed to bake item animation '%s' for '%s': %s", animName, itemName, e.getMessage()));
                    }
                }
            }
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ Item animations complete: %d animations baked from %d configs",
                bakedCount, itemConfigs.size()));
        } catch (Exception e) {
            LOGGER.warn(String.format("Item animation baking error: %s", e.getMessage()));
        }
    }
    
    /**
     * Block bake with the same shape as the entity one, storing into BLOCK_ANIMATIONS under the
     * normalized block name, "_" and the animation name.
     */
    private static void bakeBlockAnimations() {
        try {
            LOGGER.info("🍰 [AnimationBaker] Loading block animations from ConfigManager...");
            Map<String, UnifiedModelConfig> blockConfigs = ConfigManager.getInstance().getBlockConfigs();
            LOGGER.info(String.format("🍰 [AnimationBaker] Found %d block configurations", blockConfigs.size()));
            int bakedCount = 0;
            for (Map.Entry<String, UnifiedModelConfig> entry : blockConfigs.entrySet()) {
                String blockName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                if (config == null) continue;
                Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animationsByName = extractAnimationsFromModelParts(config);
                if (animationsByName.isEmpty()) continue;
                for (Map.Entry<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animEntry : animationsByName.entrySet()) {
                    String animName = animEntry.getKey();
                    Map<String, List<UnifiedModelConfig.KeyframeData>> partKeyframes = animEntry.getValue();
                    try {
                        String normalizedBlockName = normalizeAnimationKey(blockName);
                        String animKey = normalizedBlockName + "_" + animName;
                        BakedAnimation bakedAnim = bakeFromPartKeyframes(animKey, partKeyframes,
                                config.getAnimations() == null ? null : config.getAnimations().get(animName));
                        if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                            BLOCK_ANIMATIONS.put(animKey, bakedAnim);
                            TOTAL_BAKED_FRAMES = saturatingAdd(TOTAL_BAKED_FRAMES, bakedAnim.frames.size());
                            bakedCount++;
                            LOGGER.info(String.format("✅ [AnimationBaker] Baked block animation: %s -> %s (key: %s, %d frames)",
                                blockName, animName, animKey, bakedAnim.frames.size()));
                        }
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Failed to bake block animation '%s' for '%s': %s", animName, blockName, e.getMessage()));
                    }
                }
            }
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ Block animations complete: %d animations baked from %d configs",
                bakedCount, blockConfigs.size()));
        } catch (Exception e) {
            LOGGER.warn(String.format("Block animation baking error: %s", e.getMessage()));
        }
    }
    
    /**
     * Player bake reading from getSteveConfigs and storing into PLAYER_ANIMATIONS under the
     * normalized config name, "_" and the animation name; transient batches published later use
     * the same map and key scheme.
     */
    private static void bakePlayerAnimations() {
        try {
            LOGGER.info("🍰 [AnimationBaker] Loading player animations from ConfigManager...");
            Map<String, UnifiedModelConfig> playerConfigs = ConfigManager.getInstance().getSteveConfigs();
            LOGGER.info(String.format("🍰 [AnimationBaker] Found %d player configurations", playerConfigs.size()));
            int bakedCount = 0;
            for (Map.Entry<String, UnifiedModelConfig> entry : playerConfigs.entrySet()) {
                String playerName = entry.getKey();
                UnifiedModelConfig config = entry.getValue();
                if (config == null) continue;
                Map<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animationsByName = extractAnimationsFromModelParts(config);
                if (animationsByName.isEmpty()) continue;
                for (Map.Entry<String, Map<String, List<UnifiedModelConfig.KeyframeData>>> animEntry : animationsByName.entrySet()) {
                    String animName = animEntry.getKey();
                    Map<String, List<UnifiedModelConfig.KeyframeData>> partKeyframes = animEntry.getValue();
                    try {
                        String normalizedPlayerName = normalizeAnimationKey(playerName);
                        String animKey = normalizedPlayerName + "_" + animName;
                        BakedAnimation bakedAnim = bakeFromPartKeyframes(animKey, partKeyframes,
                                config.getAnimations() == null ? null : config.getAnimations().get(animName));
                        if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                            PLAYER_ANIMATIONS.put(animKey, bakedAnim);
                            TOTAL_BAKED_FRAMES = saturatingAdd(TOTAL_BAKED_FRAMES, bakedAnim.frames.size());
                            bakedCount++;
                            LOGGER.info(String.format("✅ [AnimationBaker] Baked player animation: %s -> %s (key: %s, %d frames)",
                                playerName, animName, animKey, bakedAnim.frames.size()));
                        }
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Failed to bake player animation '%s' for '%s': %s", animName, playerName, e.getMessage()));
                    }
                }
            }
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ Player animations complete: %d animations baked from %d configs",
                bakedCount, playerConfigs.size()));
        } catch (Exception e) {
            LOGGER.warn(String.format("Player animation baking error: %s", e.getMessage()));
        }
    }

    /**
     * Case-insensitive match against seven fixed activity names; null yields false.
     */
    private static boolean isVanillaActivityName(String name) {
        if (name == null) return false;
        String upper = name.toUpperCase();
        return upper.equals("IDLE") || upper.equals("WALK") || upper.equals("RUN") ||
               upper.equals("SPRINT") || upper.equals("JUMP") || upper.equals("ATTACK") ||
               upper.equals("SWIM");
    }
    
    /**
     * Bakes a clip from AnimationData alone by passing an empty part map, so the result is a
     * sparse clip when the data compiles and null otherwise. Exceptions are logged and turned into
     * null.
     */
    private static BakedAnimation bakeFromAnimationData(String animationName, UnifiedModelConfig.AnimationData animData) {
        if (animData == null) return null;
        try {
            return bakeFromPartKeyframes(animationName, Map.of(), animData);
        } catch (Exception e) {
            LOGGER.warn(String.format("Failed to convert AnimationData to BakedAnimation: %s", e.getMessage()));
            return null;
        }
    }
    
    /**
     * Builds a dense clip with exactly totalFrames frames and no interpolation: frame i takes
     * keyframe i modulo the list length from the global and each part list. Example: a part list
     * of 4 keyframes over 10 frames repeats keyframes 0, 1, 2, 3, 0, 1, 2, 3, 0, 1. Only rotation
     * and offset are copied; scale is left as a new Transform sets it. The source lists are kept
     * on the clip as well.
     */
    private static BakedAnimation bakeAnimationSequence(String animationName,
                                                        List<Keyframe> globalKeyframes,
                                                        Map<String, List<Keyframe>> partKeyframes,
                                                        int totalFrames) {
        BakedAnimation animation = new BakedAnimation(animationName, totalFrames);
        animation.globalKeyframes = globalKeyframes;
        animation.partKeyframes = partKeyframes;
        for (int frameIdx = 0; frameIdx < totalFrames; frameIdx++) {
            BakedFrame bakedFrame = new BakedFrame(animationName, frameIdx);
            if (globalKeyframes != null && !globalKeyframes.isEmpty()) {
                Keyframe kf = globalKeyframes.get(frameIdx % globalKeyframes.size());
                OBJModel.Transform gt = new OBJModel.Transform();
                gt.rx = kf.rotationX; gt.ry = kf.rotationY; gt.rz = kf.rotationZ;
                gt.ox = kf.offsetX; gt.oy = kf.offsetY; gt.oz = kf.offsetZ;
                bakedFrame.globalTransform.put("__global__", gt);
            }
            if (partKeyframes != null && !partKeyframes.isEmpty()) {
                Map<String, OBJModel.Transform> partMap = new HashMap<>();
                for (Map.Entry<String, List<Keyframe>> partEntry : partKeyframes.entrySet()) {
                    String partName = partEntry.getKey();
                    List<Keyframe> keyframes = partEntry.getValue();
                    if (keyframes != null && !keyframes.isEmpty()) {
                        Keyframe kf = keyframes.get(frameIdx % keyframes.size());
                        OBJModel.Transform pt = new OBJModel.Transform();
                        pt.rx = kf.rotationX; pt.ry = kf.rotationY; pt.rz = kf.rotationZ;
                        pt.ox = kf.offsetX; pt.oy = kf.offsetY; pt.oz = kf.offsetZ;
                        partMap.put(partName, pt);
                    }
                }
                if (!partMap.isEmpty()) {
                    bakedFrame.partTransforms.put(animationName, partMap);
                }
            }
            animation.frames.add(bakedFrame);
        }
        return animation;
    }
    
    /**
     * Writes one frame of a clip onto a model. The index is wrapped with floorMod, and the call is
     * skipped when the model already shows that same clip object at that index. Code that changes
     * the model's transforms by other means must therefore alter lastAppliedAnimation or
     * lastAppliedFrame to force a reapply. Parts missing from the frame keep whatever transform
     * they had before.
     */
    public static void applyBakedFrame(OBJModel model, BakedAnimation animation, int frameIndex) {
        if (animation == null || animation.frames.isEmpty() || model == null) return;
        int idx = Math.floorMod(frameIndex, animation.frames.size());
        if (model.lastAppliedAnimation == animation && model.lastAppliedFrame == idx) return;
        // Sparse clips are sampled at the whole frame index through a nine-slot buffer reused for
        // the global pose and every part, in rotation, offset, scale order.
        if (animation.sparse != null) {
            float[] values = new float[9];
            if (animation.sparse.writeGlobal(idx, values)) {
                model.setRotation(values[0], values[1], values[2]);
                model.setOffset(values[3], values[4], values[5]);
                model.setScale(values[6], values[7], values[8]);
            }
            for (int i = 0; i < animation.sparse.partCount(); i++) {
                String part = animation.sparse.partName(i);
                if (animation.sparse.writePart(part, idx, values)) {
                    model.setPartTransform(
                        part, values[0], values[1], values[2], values[3], values[4], values[5]);
                    model.setPartScale(part, values[6], values[7], values[8]);
                }
            }
            model.lastAppliedAnimation = animation;
            model.lastAppliedFrame = idx;
            return;
        }
        BakedFrame frame = animation.frames.get(idx);
        // Returns without recording the frame, so a later call with the same index tries again.
        if (frame == null) return;
        OBJModel.Transform global = frame.globalTransform.get("__global__");
        if (global != null) {
            model.setRotation(global.rx, global.ry, global.rz);
            model.setOffset(global.ox, global.oy, global.oz);
            model.setScale(global.sx, global.sy, global.sz);
        }
        for (Map.Entry<String, Map<String, OBJModel.Transform>> partGroupEntry : frame.partTransforms.entrySet()) {
            Map<String, OBJModel.Transform> partMap = partGroupEntry.getValue();
            if (partMap == null) continue;
            for (Map.Entry<String, OBJModel.Transform> partEntry : partMap.entrySet()) {
                String partName = partEntry.getKey();
                OBJModel.Transform pt = partEntry.getValue();
                if (pt != null && partName != null) {
                    model.setPartTransform(partName, pt.rx, pt.ry, pt.rz, pt.ox, pt.oy, pt.oz);
                    model.setPartScale(partName, pt.sx, pt.sy, pt.sz);
                }
            }
        }
        model.lastAppliedAnimation = animation;
        model.lastAppliedFrame = idx;
    }
    
    /**
     * Bounded pool of reusable transforms: 64 are created up front and at most 256 are held. poll
     * and offer never block, so an empty pool hands out a new object and a full pool simply drops
     * the returned one.
     */
    private static final java.util.concurrent.ArrayBlockingQueue<OBJModel.Transform> TRANSFORM_POOL =
        new java.util.concurrent.ArrayBlockingQueue<>(256);

    static {
        for (int i = 0; i < 64; i++) {
            TRANSFORM_POOL.offer(new OBJModel.Transform());
        }
    }
    
    /**
     * Returns a transform reset to zero rotation and offset and unit scale. Pooled objects are
     * cleared here rather than on release, so whatever a released object held is overwritten
     * before reuse.
     */
    public static OBJModel.Transform acquireTransform() {
        OBJModel.Transform t = TRANSFORM_POOL.poll();
        if (t == null) return new OBJModel.Transform();
        t.rx = t.ry = t.rz = 0;
        t.ox = t.oy = t.oz = 0;
        t.sx = t.sy = t.sz = 1;
        return t;
    }
    
    /**
     * After release the caller must stop using the object, since the next acquire may hand it to
     * someone else and reset it.
     */
    public static void releaseTransform(OBJModel.Transform t) {
        if (t != null) TRANSFORM_POOL.offer(t);
    }
    
    public static BakedAnimation getEntityAnimation(String name) {
        return ENTITY_ANIMATIONS.get(name);
    }
    
    public static BakedAnimation getItemAnimation(String name) {
        return ITEM_ANIMATIONS.get(name);
    }
    
    public static BakedAnimation getBlockAnimation(String name) {
        return BLOCK_ANIMATIONS.get(name);
    }
    
    public static BakedAnimation getPlayerAnimation(String name) {
        return PLAYER_ANIMATIONS.get(name);
    }
    
    /**
     * Tries the normalized key in entity, item, block and player registries in that order, then
     * the raw key in entities, then the bare animation name in entities. Example: "demo:fox" with
     * "walk" checks "demo_fox_walk" in all four, then "demo:fox_walk", then "walk". The first
     * category that holds a key wins when several do.
     */
    public static BakedAnimation getBakedAnimation(String modelPath, String animationName) {
        String key = normalizeAnimationKey(modelPath) + "_" + animationName;
        BakedAnimation anim = ENTITY_ANIMATIONS.get(key);
        if (anim != null) return anim;
        anim = ITEM_ANIMATIONS.get(key);
        if (anim != null) return anim;
        anim = BLOCK_ANIMATIONS.get(key);
        if (anim != null) return anim;
        anim = PLAYER_ANIMATIONS.get(key);
        if (anim != null) return anim;
        anim = ENTITY_ANIMATIONS.get(modelPath + "_" + animationName);
        if (anim != null) return anim;
        anim = ENTITY_ANIMATIONS.get(animationName);
        if (anim != null) return anim;
        return null;
    }
    
    public static Map<String, BakedAnimation> getAllEntityAnimations() {
        // Returns a copy, so later bakes or resets do not change what the caller holds.
        return new HashMap<>(ENTITY_ANIMATIONS);
    }
    
    /**
     * Colons become underscores and null becomes an empty key; "a:b" and "a_b" therefore map to
     * the same registry key.
     */
    private static String normalizeAnimationKey(String key) {
        if (key == null) return "";
        return key.replace(":", "_");
    }
    
    /**
     * Keeps only Keyframe instances and silently drops other elements; a null list gives an empty
     * one.
     */
    private static List<Keyframe> convertToKeyframes(List<?> list) {
        if (list == null) return new ArrayList<>();
        List<Keyframe> result = new ArrayList<>();
        for (Object obj : list) {
            if (obj instanceof Keyframe) {
                result.add((Keyframe) obj);
            }
        }
        return result;
    }

    /**
     * Converts each part's list with convertToKeyframes; parts whose lists hold no Keyframe
     * instances stay present with empty lists.
     */
    private static Map<String, List<Keyframe>> convertPartKeyframes(Map<String, List<?>> map) {
        if (map == null) return new HashMap<>();
        Map<String, List<Keyframe>> result = new HashMap<>();
        for (Map.Entry<String, List<?>> entry : map.entrySet()) {
            result.put(entry.getKey(), convertToKeyframes(entry.getValue()));
        }
        return result;
    }
    
    /**
     * Returns the length of the longest keyframe list, global or per part, which is the frame
     * count bakeAnimationSequence expects because it maps one keyframe per frame; returns 0 when
     * every list is null or empty.
     */
    private static int calculateTotalFrames(List<Keyframe> global, Map<String, List<Keyframe>> parts) {
        int max = 0;
        if (global != null && !global.isEmpty()) max = global.size();
        if (parts != null) {
            for (List<Keyframe> partFrames : parts.values()) {
                if (partFrames != null) max = Math.max(max, partFrames.size());
            }
        }
        return max;
    }
    
    /**
     * Bakes bone clips for models in four fixed config categories. A model is considered only with
     * a non-empty model path and either a skeleton config or at least one bone animation. Its rig
     * is loaded and then read back as a snapshot, and each animation of a non-empty skeleton
     * becomes a placeholder clip. Errors are logged at debug level per model or per category and
     * skipped.
     */
    private static void bakeBoneAnimations() {
        try {
            LOGGER.info("🍰 [AnimationBaker] Loading bone animations from configs...");
            
            BoneAnimationManager manager = BoneAnimationManager.getInstance();
            
            String[] categories = {"entities", "items", "blocks", "players"};
            
            for (String category : categories) {
                try {
                    List<String> models = ConfigManager.listModels(category);
                    
                    for (String modelId : models) {
                        try {
                            UnifiedModelConfig config = ConfigManager.loadConfig(category, modelId);
                            if (config == null) continue;
                            
                            String modelPath = config.getModelPath();
                            if (modelPath == null || modelPath.isEmpty()) continue;
                            if (config.getSkeletonConfig() == null
                                    && (config.getBoneAnimations() == null || config.getBoneAnimations().isEmpty())) continue;
                            
                            // Must run before getModelSnapshot, which reads the rig this call
                            // loads for the path.
                            UnifiedConfigManager.loadBoneAnimationData(modelPath);
                            BoneAnimationManager.ModelRigSnapshot rig = manager.getModelSnapshot(modelPath);
                            Skeleton skeleton = rig == null ? null : rig.skeleton();
                            if (skeleton == null || skeleton.getBoneCount() == 0) continue;
                            
                            for (Map.Entry<String, BoneAnimationData> animEntry : rig.animations().entrySet()) {
                                String animName = animEntry.getKey();
                                BoneAnimationData animData = animEntry.getValue();
                                    
                                // Every animation of the model is paired with the same snapshot
                                // skeleton; bakeBoneAnimation copies it per clip.
                                BakedBoneAnimation bakedAnim = bakeBoneAnimation(modelPath, skeleton, animData);
                                if (bakedAnim != null && !bakedAnim.frames.isEmpty()) {
                                    String key = normalizeAnimationKey(modelPath) + "_" + animName;
                                    BONE_ANIMATIONS.put(key, bakedAnim);
                                    TOTAL_BAKED_BONE_FRAMES = saturatingAdd(TOTAL_BAKED_BONE_FRAMES, bakedAnim.frames.size());
                                    LOGGER.info(String.format("✅ Baked bone animation: %s (%d frames)", key, bakedAnim.frames.size()));
                                }
                            }
                            
                        } catch (Exception e) {
                            LOGGER.debug("Failed to load bone animations for " + modelId + ": " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Failed to list models in " + category + ": " + e.getMessage());
                }
            }
            
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ Bone animations complete: %d animations, %d frames",
                BONE_ANIMATIONS.size(), TOTAL_BAKED_BONE_FRAMES));
            
        } catch (Exception e) {
            LOGGER.warn("Bone animation baking error: " + e.getMessage());
        }
    }
    
    /**
     * Creates a lazily sampled bone clip: no pose is computed here. The skeleton is copied so
     * later changes to the rig do not alter the clip's rest pose. The frames list is an immutable
     * run of nulls of length max(1, total frames), which makes getFrame compute each pose from the
     * stored source on demand.
     */
    private static BakedBoneAnimation bakeBoneAnimation(String modelPath, Skeleton skeleton, BoneAnimationData animData) {
        if (skeleton == null || animData == null) return null;
        
        int totalFrames = animData.getTotalFrames();
        BakedBoneAnimation bakedAnim = new BakedBoneAnimation(modelPath, animData.getName(), totalFrames);
        bakedAnim.fps = animData.getFps();
        bakedAnim.loop = animData.isLoop();
        bakedAnim.sourceSkeleton = skeleton.copy();
        bakedAnim.sourceAnimation = animData;
        bakedAnim.frames = Collections.nCopies(Math.max(1, totalFrames), null);
        return bakedAnim;
    }
    
    public static BakedBoneAnimation getBakedBoneAnimation(String modelPath, String animName) {
        String key = normalizeAnimationKey(modelPath) + "_" + animName;
        return BONE_ANIMATIONS.get(key);
    }
    
    public static Map<String, BakedBoneAnimation> getAllBakedBoneAnimations() {
        // An unmodifiable live view, not a copy: later bakes and resets show through it, and
        // iteration follows the concurrent map's weakly consistent rules.
        return Collections.unmodifiableMap(BONE_ANIMATIONS);
    }
    
    public static String getStatistics() {
        return String.format("Animation Baker: %d entity, %d item, %d block, %d player, %d bone animations. Total frames: %d (keyframe) + %d (bone)",
            ENTITY_ANIMATIONS.size(),
            ITEM_ANIMATIONS.size(),
            BLOCK_ANIMATIONS.size(),
            PLAYER_ANIMATIONS.size(),
            BONE_ANIMATIONS.size(),
            TOTAL_BAKED_FRAMES,
            TOTAL_BAKED_BONE_FRAMES);
    }
    
    public static boolean isBakingComplete() {
        return BAKING_COMPLETE;
    }

    /**
     * Runs the VBO bake once, gated by its own flag and the class lock; on an exception the flag
     * stays false, so the next call tries again.
     */
    public static synchronized void bakeWithVBO() {
        if (VBO_BAKING_COMPLETE) return;
        try {
            LOGGER.info("🍰 [AnimationBaker] Starting VBO baking integration...");
            long startTime = System.currentTimeMillis();
            VBOBaker.bakeAllModels();
            long elapsed = System.currentTimeMillis() - startTime;
            LOGGER.info(String.format("🍰 [AnimationBaker] ✅ VBO baking complete in %dms - Baked %d models",
                elapsed, VBOBaker.getTotalBakedModels()));
            VBO_BAKING_COMPLETE = true;
        } catch (Exception e) {
            LOGGER.warn("⚠️ VBO baking error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static int getTotalBakedFrames() {
        return TOTAL_BAKED_FRAMES;
    }

    /** Adds two counts, clamping the result to the range 0..Integer.MAX_VALUE. */
    private static int saturatingAdd(int left, int right) {
        long sum = (long) left + right;
        // Example: Integer.MAX_VALUE - 5 plus 10 gives Integer.MAX_VALUE instead of wrapping
        // negative.
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, sum);
    }

    public static boolean isVBOBakingComplete() {
        return VBO_BAKING_COMPLETE;
    }

    /**
     * Builds an ordered snapshot of flags and counts; VBO cache figures are merged in only once
     * the VBO bake has completed, and any key they share with the entries above replaces it.
     */
    public static Map<String, Object> getComprehensiveStats() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("animation_baking_complete", BAKING_COMPLETE);
        stats.put("vbo_baking_complete", VBO_BAKING_COMPLETE);
        stats.put("total_baked_frames", TOTAL_BAKED_FRAMES);
        stats.put("entity_animations", ENTITY_ANIMATIONS.size());
        stats.put("item_animations", ITEM_ANIMATIONS.size());
        stats.put("block_animations", BLOCK_ANIMATIONS.size());
        stats.put("player_animations", PLAYER_ANIMATIONS.size());
        if (VBO_BAKING_COMPLETE) {
            stats.putAll(VBOBaker.getCacheStats());
        }
        return stats;
    }

    /**
     * On the client the reset is handed to the client scheduler when it accepts it; otherwise it
     * runs at once on the calling thread. reset behaves the same way.
     */
    public static void invalidate() {
        if (scheduleClientAnimationWork(AnimationBaker::resetNow)) return;
        resetNow();
    }

    /**
     * Queues or runs a reset followed by a full bake as one unit under the class lock, so no other
     * bake or reset can run between the two steps.
     */
    public static void invalidateAndRebuild() {
        if (scheduleClientAnimationWork(AnimationBaker::invalidateAndRebuildNow)) return;
        invalidateAndRebuildNow();
    }

    private static synchronized void invalidateAndRebuildNow() {
        resetNow();
        bakeAllAnimations();
    }

    /**
     * Returns true when the work was taken over and the caller must not run it, false when the
     * caller should run it itself. Off the client, when the scheduler class is absent, or when it
     * does not return TRUE, the result is false. The lookup does not initialize the class; that
     * happens only when its method is invoked.
     */
    private static boolean scheduleClientAnimationWork(Runnable work) {
        if (FMLEnvironment.dist != Dist.CLIENT) return false;
        try {
            Class<?> client = Class.forName(
                "com.draritix.objanim.client.ClientModBus", false,
                AnimationBaker.class.getClassLoader());
            Object queued = client.getMethod("scheduleAnimationWork", Runnable.class)
                .invoke(null, work);
            return Boolean.TRUE.equals(queued);
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Report the work as handled so the caller leaves the current snapshot untouched.
            LOGGER.warn("Unable to schedule animation cache refresh safely; the current animation snapshot remains active", failure);
            return true;
        }
    }

    /**
     * Asks the client VBO cache to clear itself, if that class is present. It is
     * looked up reflectively so this common class never links against client code.
     */
    private static void requestClientVboClear() {
        try {
            Class<?> cache = Class.forName(
                "com.draritix.objanim.client.render.OBJModelVboCache", false,
                AnimationBaker.class.getClassLoader());
            cache.getMethod("requestClear").invoke(null);
        } catch (ClassNotFoundException ignored) {
            // No client cache in this distribution.
        } catch (ReflectiveOperationException | LinkageError failure) {
            LOGGER.debug("Unable to request client VBO invalidation", failure);
        }
    }

    /**
     * Same path as invalidate: queued on the client when the scheduler accepts it, otherwise run
     * at once.
     */
    public static void reset() {
        if (scheduleClientAnimationWork(AnimationBaker::resetNow)) return;
        resetNow();
    }

    /**
     * Clears every registry including transient player batches, both completion flags and both
     * frame counters, then bumps the generation. After the generation bump it clears runtime
     * caches, VBO baker state, the VBO cache manager and the client VBO cache, so all dependent
     * data is dropped with the clips. The next bakeAllAnimations call rebuilds from the configs.
     */
    private static synchronized void resetNow() {
        ENTITY_ANIMATIONS.clear();
        ITEM_ANIMATIONS.clear();
        BLOCK_ANIMATIONS.clear();
        PLAYER_ANIMATIONS.clear();
        TRANSIENT_PLAYER_ANIMATIONS.clear();
        BONE_ANIMATIONS.clear();
        BAKING_COMPLETE = false;
        VBO_BAKING_COMPLETE = false;
        TOTAL_BAKED_FRAMES = 0;
        TOTAL_BAKED_BONE_FRAMES = 0;
        BAKE_GENERATION++;
        AnimationRuntime.clearCaches();
        VBOBaker.cleanup();
        VBOCacheManager.cleanup();
        requestClientVboClear();
        LOGGER.info("🍰 AnimationBaker reset - VBO resources freed");
    }
}
