/*
 * Turns an entity's current activity and the game clock into cached, bucketed part and bone poses
 * for rendering, and fires sound and behavior events whose frames the part clip crosses. prepare
 * is the per-frame entry point: it compiles or reuses part clips, rigs and bone clips through
 * double-checked caches guarded by CACHE_LOCK, then uses a per-entity PlaybackState to restart the
 * clock when the activity or source changes. Part caches, resolved lookups and playback states are
 * dropped whenever the baker's bake generation changes. Where both locks are taken, CACHE_LOCK is
 * held first and the PLAYBACK_STATES monitor inside it. Results go into a reused per-thread
 * PreparedAnimation whose poses are built lazily.
 */
package com.draritix.objanim.common.animation.runtime;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.CustomSoundManager;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.Skeleton;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Prepares part and bone animation poses and dispatches animation events to sounds and behavior triggers. */
public final class AnimationRuntime {
    /**
     * Tiny frame offset used to open the event window just below the current raw frame after a
     * restart or a backward clock jump.
     */
    private static final double EVENT_ENTRY_EPSILON = 1.0e-6D;

    /**
     * Serialises cache rebuilds and invalidation; the maps below are read without it on fast paths
     * and only written under it.
     */
    private static final Object CACHE_LOCK = new Object();
    private static final Map<Skeleton, CompiledRig> RIGS = new ConcurrentHashMap<>();
    private static final Map<BoneAnimationData, BoneClipEntry> BONE_CLIPS = new ConcurrentHashMap<>();
    private static final Map<AnimationBaker.BakedAnimation, CompiledPartClip> PART_CLIPS =
            new ConcurrentHashMap<>();
    /**
     * Weak keys let entries disappear once an entity is no longer reachable; a WeakHashMap is not
     * thread-safe, so every access synchronizes on this map.
     */
    private static final Map<Entity, PlaybackState> PLAYBACK_STATES = new WeakHashMap<>();
    /**
     * One PreparedAnimation per thread, reset and refilled by each prepare call, so a caller must
     * use the result before calling prepare again on the same thread.
     */
    private static final ThreadLocal<PreparedAnimation> PREPARED =
            ThreadLocal.withInitial(PreparedAnimation::new);
    private static final ThreadLocal<EventDispatcher> EVENT_DISPATCHER =
            ThreadLocal.withInitial(EventDispatcher::new);
    /**
     * Stored in place of a missing animation because ConcurrentHashMap cannot hold null values, so
     * failed lookups are cached too.
     */
    private static final Object NO_PART_ANIMATION = new Object();
    /**
     * Maps an entity type id (or model path) to a map from activity name to the resolved part
     * animation or the NO_PART_ANIMATION marker.
     */
    private static final ConcurrentHashMap<String,
            ConcurrentHashMap<String, Object>> PART_RESOLVES = new ConcurrentHashMap<>();
    /**
     * Counters read through stats() and cleared by resetStats().
     */
    private static final AtomicLong RIG_COMPILES = new AtomicLong();
    private static final AtomicLong BONE_CLIP_COMPILES = new AtomicLong();
    private static final AtomicLong PART_CLIP_COMPILES = new AtomicLong();
    private static final AtomicLong POSE_BUILDS = new AtomicLong();
    private static final AtomicLong SOUND_EVENTS = new AtomicLong();
    private static final AtomicLong BEHAVIOR_EVENTS = new AtomicLong();

    /**
     * Starts at -1 so the first generation check clears the part caches and records the baker's
     * generation, unless the baker reports -1.
     */
    private static volatile int partBakeGeneration = -1;
    /**
     * Never null; setBehaviorEventSink swaps null for NOOP, so dispatch needs no null check.
     */
    private static volatile BehaviorEventSink behaviorEventSink = BehaviorEventSink.NOOP;

    private AnimationRuntime() {
    }

    public static PreparedAnimation prepare(Entity entity, String modelPath, String animationName,
                                            AnimationBaker.BakedAnimation partAnimation,
                                            long gameTime, float partialTicks, float distanceSquared) {
        // Reusing the thread-local instance avoids an allocation per rendered entity; reset clears
        // the previous call's buckets and lazily built poses.
        PreparedAnimation prepared = PREPARED.get();
        prepared.reset();
        int quantum = lodQuantum(distanceSquared);
        // Fractional tick time; e.g. gameTime 100 with partialTicks 0.5 gives 100.5, and a NaN
        // partial counts as 0.
        double now = gameTime + finitePartial(partialTicks);
        CompiledPartClip partClip = null;
        if (partAnimation != null && partAnimation.frames != null && !partAnimation.frames.isEmpty()) {
            partClip = compiledPartClip(partAnimation);
        }

        CompiledBoneClip boneClip = null;
        if (modelPath != null && !modelPath.isBlank()) {
            BoneAnimationManager manager = BoneAnimationManager.getInstance();
            BoneAnimationManager.ModelRigSnapshot rig = manager.getModelSnapshot(modelPath);
            Skeleton skeleton = rig == null ? null : rig.skeleton();
            BoneAnimationData animation = rig == null ? null
                    : rig.resolveAnimation(animationName);
            // A bone clip is only built when the model's rig has bones and the requested animation
            // resolves; otherwise the bone bucket stays -1.
            if (skeleton != null && skeleton.getBoneCount() > 0 && animation != null) {
                boneClip = compiledBoneClip(compiledRig(skeleton), animation);
            }
        }

        double partRaw;
        double previousPartRaw;
        double boneRaw;
        // Without an entity there is no per-entity start tick, so clips run off absolute time;
        // e.g. now 100.5 at 24 fps gives boneRaw 100.5 * 24 / 20 = 120.6 frames.
        if (entity == null) {
            partRaw = partClip == null ? 0.0D
                    : now * partClip.speed() / partClip.frameDurationTicks();
            previousPartRaw = partRaw;
            // Dividing by 20 turns frames per second into frames per game tick.
            boneRaw = boneClip == null ? 0.0D : now * boneClip.fps() / 20.0D;
        } else {
            String activity = normalizedActivity(animationName);
            synchronized (PLAYBACK_STATES) {
                PlaybackState state = PLAYBACK_STATES.computeIfAbsent(entity,
                        ignored -> new PlaybackState());
                // The clock restarts when the activity name changes or when either source is a
                // different object by reference, which also happens after a recompile produces a
                // new bone clip.
                boolean changed = !activity.equals(state.activity)
                        || state.partSource != partAnimation
                        || state.boneSource != boneClip;
                if (changed) {
                    state.activity = activity;
                    state.partSource = partAnimation;
                    state.boneSource = boneClip;
                    state.activityStartTick = now;
                }
                if (partClip == null) {
                    partRaw = 0.0D;
                } else {
                    double rate = partClip.speed() / partClip.frameDurationTicks();
                    partRaw = PlaybackClock.rawFrame(now, state.activityStartTick,
                            (float) rate);
                }
                previousPartRaw = state.lastPartRawFrame;
                // After a restart, or if the raw frame moved backward by more than the epsilon,
                // the previous frame is set just below the current one so the event window covers
                // only the present frame instead of spanning back to the old position.
                if (changed || partRaw + EVENT_ENTRY_EPSILON < previousPartRaw) {
                    previousPartRaw = partRaw - EVENT_ENTRY_EPSILON;
                }
                // The last frame is only kept while a part clip exists, so bone-only playback does
                // not disturb the part event history.
                if (partClip != null) {
                    state.lastPartRawFrame = partRaw;
                }
                boneRaw = boneClip == null ? 0.0D
                        : PlaybackClock.rawFrame(now, state.activityStartTick,
                        boneClip.fps() / 20.0F);
            }
        }

        if (partClip != null) {
            double mapped = PlaybackClock.mapFrame(partRaw, partClip.frameCount(),
                    partClip.mode());
            int bucket = PlaybackClock.quantizedBucket(mapped, partClip.bucketCount(),
                    2, quantum);
            // Once a non-repeating part clip has finished, no part pose is offered, so geometry
            // falls back to its unposed form; events below are still checked.
            if (!PlaybackClock.finished(partRaw, partClip.frameCount(), partClip.mode())) {
                prepared.partClip = partClip;
                prepared.partBucket = bucket;
            }
            // Events need an entity for sound conditions and the behavior sink, so entity-less
            // prepares never dispatch.
            if (entity != null && partClip.sparse() != null
                    && partClip.sparse().eventCount() > 0) {
                dispatchCrossedEvents(entity, normalizedActivity(animationName),
                        partClip.sparse(), previousPartRaw, partRaw);
            }
        }
        if (boneClip != null) {
            // Bone clips either loop or hold their last frame; they never stop, so a bone clip
            // always stays attached.
            PlaybackClock.Mode mode = boneClip.loop() ? PlaybackClock.Mode.LOOP
                    : PlaybackClock.Mode.HOLD;
            double mapped = PlaybackClock.mapFrame(boneRaw, boneClip.totalFrames(), mode);
            int bucket = PlaybackClock.quantizedBucket(mapped, boneClip.bucketCount(), 2,
                    quantum);
            prepared.boneClip = boneClip;
            prepared.boneBucket = bucket;
        }
        // Packs both buckets into one key, with +1 so a missing clip (-1) contributes 0; e.g. part
        // bucket 3 and no bone clip give 4L << 32, while no part and bone bucket 5 give 6.
        prepared.poseKey = ((long) (prepared.partBucket + 1) << 32)
                ^ ((prepared.boneBucket + 1) & 0xFFFFFFFFL);
        return prepared;
    }

    /**
     * Entity-less variant: poses follow absolute game time and no events fire.
     */
    public static PreparedAnimation prepare(String modelPath, String animationName,
                                            AnimationBaker.BakedAnimation partAnimation,
                                            long gameTime, float partialTicks,
                                            float distanceSquared) {
        return prepare(null, modelPath, animationName, partAnimation,
                gameTime, partialTicks, distanceSquared);
    }

    /**
     * Finds the baked part animation for an activity, falling back to idle, and caches both hits
     * and misses per entity key and activity.
     */
    public static AnimationBaker.BakedAnimation resolvePartAnimation(
            String modelPath, String entityTypeId, String activity) {
        String selected = normalizedActivity(activity);
        int generation = AnimationBaker.getBakeGeneration();
        // Double-checked against the volatile generation so the common case takes no lock; a new
        // bake drops clips, resolves and playback states that may point at old animations.
        if (generation != partBakeGeneration) {
            synchronized (CACHE_LOCK) {
                if (generation != partBakeGeneration) {
                    PART_CLIPS.clear();
                    PART_RESOLVES.clear();
                    synchronized (PLAYBACK_STATES) {
                        PLAYBACK_STATES.clear();
                    }
                    partBakeGeneration = generation;
                }
            }
        }
        // When an entity type id is given it alone keys the cache, so the model path does not
        // separate entries; with neither, the empty string is the key.
        String entityKey = entityTypeId == null
                ? (modelPath == null ? "" : modelPath) : entityTypeId;
        ConcurrentHashMap<String, Object> byActivity = PART_RESOLVES.computeIfAbsent(
                entityKey, ignored -> new ConcurrentHashMap<>());
        Object cached = byActivity.get(selected);
        if (cached != null) {
            return cached == NO_PART_ANIMATION ? null
                    : (AnimationBaker.BakedAnimation) cached;
        }
        AnimationBaker.BakedAnimation animation = null;
        if (modelPath != null) {
            animation = AnimationBaker.getBakedAnimation(modelPath, selected);
        }
        // Tries the full id with ':' replaced, then the part after ':'; e.g. "mod:deer" with
        // "walk" tries "mod_deer_walk" and then "deer_walk".
        if (animation == null && entityTypeId != null) {
            String normalized = entityTypeId.replace(':', '_');
            animation = AnimationBaker.getEntityAnimation(normalized + "_" + selected);
            int separator = entityTypeId.indexOf(':');
            if (animation == null && separator >= 0) {
                animation = AnimationBaker.getEntityAnimation(
                        entityTypeId.substring(separator + 1) + "_" + selected);
            }
        }
        // Falls back to idle through the same model, full-id and short-id order; an idle request
        // that fails is not retried.
        if (animation == null && !"idle".equals(selected)) {
            if (modelPath != null) {
                animation = AnimationBaker.getBakedAnimation(modelPath, "idle");
            }
            if (animation == null && entityTypeId != null) {
                String normalized = entityTypeId.replace(':', '_');
                int separator = entityTypeId.indexOf(':');
                animation = AnimationBaker.getEntityAnimation(normalized + "_idle");
                if (animation == null && separator >= 0) {
                    animation = AnimationBaker.getEntityAnimation(
                            entityTypeId.substring(separator + 1) + "_idle");
                }
            }
        }
        // The miss marker is cached too, so repeated lookups for absent animations skip the baker
        // until the next generation or invalidation.
        byActivity.put(selected, animation == null ? NO_PART_ANIMATION : animation);
        return animation;
    }

    /**
     * Keeps the requested activity if either a part or a bone animation exists for it; only when
     * both are missing does it use the fallback, with null or blank becoming "idle".
     */
    public static String selectActivity(String requested, String fallback,
                                        boolean hasRequestedPart,
                                        boolean hasRequestedBone) {
        String selected = normalizedActivity(requested);
        if (!hasRequestedPart && !hasRequestedBone) {
            return normalizedActivity(fallback);
        }
        return selected;
    }

    public static void renderGeometry(OBJModel model, PoseStack pose,
                                      MultiBufferSource buffers, int light, int overlay,
                                      PreparedAnimation prepared) {
        // A null PreparedAnimation renders without runtime poses; otherwise the poses are built on
        // first access here.
        model.renderWithRuntimePose(pose, buffers, light, overlay,
                prepared == null ? null : prepared.partPose(),
                prepared == null ? null : prepared.bonePose());
    }

    /**
     * Returns the compiled rig for a skeleton, rebuilding it when the skeleton's rig revision no
     * longer matches the cached one.
     */
    public static CompiledRig compiledRig(Skeleton skeleton) {
        CompiledRig cached = RIGS.get(skeleton);
        // Lock-free fast path; the revision check alone decides whether the cached rig is still
        // usable.
        if (cached != null && cached.sourceRevision() == skeleton.getRigRevision()) {
            return cached;
        }
        synchronized (CACHE_LOCK) {
            // Checked again under the lock so concurrent callers compile each revision only once.
            CompiledRig current = RIGS.get(skeleton);
            if (current == null
                    || current.sourceRevision() != skeleton.getRigRevision()) {
                current = CompiledRig.compile(skeleton);
                RIGS.put(skeleton, current);
                RIG_COMPILES.incrementAndGet();
            }
            return current;
        }
    }

    /**
     * Cached bone clips are valid only for the exact rig object they were compiled against and the
     * animation's current revision, so recompiling a rig forces its clips to recompile too.
     */
    public static CompiledBoneClip compiledBoneClip(CompiledRig rig,
                                                    BoneAnimationData animation) {
        BoneClipEntry cached = BONE_CLIPS.get(animation);
        if (cached != null && cached.rig == rig
                && cached.clip.sourceRevision() == animation.getRevision()) {
            return cached.clip;
        }
        synchronized (CACHE_LOCK) {
            BoneClipEntry entry = BONE_CLIPS.get(animation);
            if (entry == null || entry.rig != rig
                    || entry.clip.sourceRevision() != animation.getRevision()) {
                CompiledBoneClip clip = CompiledBoneClip.compile(rig, animation);
                BONE_CLIPS.put(animation,
                        new BoneClipEntry(rig, clip));
                BONE_CLIP_COMPILES.incrementAndGet();
                return clip;
            }
            return entry.clip;
        }
    }

    /**
     * Part clips are keyed by baked animation and have no revision; they are cleared when the bake
     * generation changes or by invalidatePartAnimations.
     */
    public static CompiledPartClip compiledPartClip(
            AnimationBaker.BakedAnimation animation) {
        // Checks the generation before reading so a clip from an earlier bake is not returned.
        ensurePartBakeGeneration();
        CompiledPartClip cached = PART_CLIPS.get(animation);
        if (cached != null) {
            return cached;
        }
        synchronized (CACHE_LOCK) {
            // Checked again under the lock because another thread may have cleared the caches
            // between the fast check and acquiring it.
            ensurePartBakeGenerationLocked();
            CompiledPartClip current = PART_CLIPS.get(animation);
            if (current == null) {
                current = CompiledPartClip.compile(animation);
                PART_CLIPS.put(animation, current);
                PART_CLIP_COMPILES.incrementAndGet();
            }
            return current;
        }
    }

    /**
     * Unlocked fast check against the volatile field; the lock is only taken when the generation
     * actually differs.
     */
    private static void ensurePartBakeGeneration() {
        int generation = AnimationBaker.getBakeGeneration();
        if (generation == partBakeGeneration) {
            return;
        }
        synchronized (CACHE_LOCK) {
            ensurePartBakeGenerationLocked();
        }
    }

    // Must be called while CACHE_LOCK is held.
    private static void ensurePartBakeGenerationLocked() {
        int generation = AnimationBaker.getBakeGeneration();
        // Re-reading the generation under the lock makes a second thread that waited here skip a
        // redundant clear.
        if (generation == partBakeGeneration) {
            return;
        }
        PART_CLIPS.clear();
        PART_RESOLVES.clear();
        synchronized (PLAYBACK_STATES) {
            PLAYBACK_STATES.clear();
        }
        partBakeGeneration = generation;
    }

    /**
     * Drops every compiled and resolved cache and all playback states, then records the current
     * generation so the next lookup does not clear again.
     */
    public static void clearCaches() {
        synchronized (CACHE_LOCK) {
            RIGS.clear();
            BONE_CLIPS.clear();
            PART_CLIPS.clear();
            PART_RESOLVES.clear();
            synchronized (PLAYBACK_STATES) {
                PLAYBACK_STATES.clear();
            }
            partBakeGeneration = AnimationBaker.getBakeGeneration();
        }
    }

    /**
     * Removes one entity key's resolved activities and the compiled clips of the given baked
     * animations, then resets playback for entities still playing them.
     */
    public static void invalidatePartAnimations(String resolveIdentity,
                                                Collection<AnimationBaker.BakedAnimation> sources) {
        // An identity set so playback states are matched to removed sources by reference.
        Set<AnimationBaker.BakedAnimation> removed =
                Collections.newSetFromMap(new IdentityHashMap<>());
        if (sources != null) {
            removed.addAll(sources);
        }
        synchronized (CACHE_LOCK) {
            if (resolveIdentity != null) {
                PART_RESOLVES.remove(resolveIdentity);
            }
            for (AnimationBaker.BakedAnimation source : removed) {
                PART_CLIPS.remove(source);
            }
            // Dropping these states makes the affected entities restart their clock and event
            // window on their next prepare.
            if (!removed.isEmpty()) {
                synchronized (PLAYBACK_STATES) {
                    PLAYBACK_STATES.entrySet().removeIf(entry ->
                            removed.contains(entry.getValue().partSource));
                }
            }
        }
    }

    /** Drops the cached rig and bone clips for the given skeleton and animations. */
    public static void invalidateBoneAnimations(Skeleton skeleton,
                                                Collection<BoneAnimationData> animations) {
        // Clips are collected by reference, the same way PlaybackState.boneSource records them.
        Set<CompiledBoneClip> removedClips =
                Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (CACHE_LOCK) {
            // Removing the rig makes the next compiledRig call build a new rig object, and the
            // rig-identity check in compiledBoneClip then rebuilds that skeleton's clips.
            if (skeleton != null) {
                RIGS.remove(skeleton);
            }
            if (animations != null) {
                for (BoneAnimationData animation : animations) {
                    BoneClipEntry removed = animation == null
                            ? null : BONE_CLIPS.remove(animation);
                    if (removed != null) {
                        removedClips.add(removed.clip());
                    }
                }
            }
            if (!removedClips.isEmpty()) {
                synchronized (PLAYBACK_STATES) {
                    PLAYBACK_STATES.entrySet().removeIf(entry ->
                            removedClips.contains(entry.getValue().boneSource));
                }
            }
        }
    }

    /**
     * Replaces the global sink used by every dispatcher; null restores the no-op sink.
     */
    public static void setBehaviorEventSink(BehaviorEventSink sink) {
        behaviorEventSink = sink == null ? BehaviorEventSink.NOOP : sink;
    }

    /**
     * Counts pose builds for stats().
     */
    static void recordPoseBuild() {
        POSE_BUILDS.incrementAndGet();
    }

    /**
     * The map size is read under its monitor; the counters are read one by one, so the snapshot is
     * not atomic across them.
     */
    public static RuntimeStats stats() {
        synchronized (PLAYBACK_STATES) {
            return new RuntimeStats(RIG_COMPILES.get(), BONE_CLIP_COMPILES.get(),
                    PART_CLIP_COMPILES.get(), POSE_BUILDS.get(), SOUND_EVENTS.get(),
                    BEHAVIOR_EVENTS.get(), PLAYBACK_STATES.size());
        }
    }

    /**
     * Only the counters are zeroed; caches and playback states are left as they are.
     */
    public static void resetStats() {
        RIG_COMPILES.set(0L);
        BONE_CLIP_COMPILES.set(0L);
        PART_CLIP_COMPILES.set(0L);
        POSE_BUILDS.set(0L);
        SOUND_EVENTS.set(0L);
        BEHAVIOR_EVENTS.set(0L);
    }

    /**
     * Borrows the thread's dispatcher, points it at this entity and activity, and lets the sparse
     * clip report events between the previous and current raw frames.
     */
    private static void dispatchCrossedEvents(Entity entity, String activity,
                                              SparsePartAnimation animation,
                                              double previousRaw, double currentRaw) {
        EventDispatcher dispatcher = EVENT_DISPATCHER.get();
        dispatcher.entity = entity;
        dispatcher.activity = activity;
        try {
            animation.visitEvents(previousRaw, currentRaw, dispatcher);
        } finally {
            dispatcher.entity = null;
            dispatcher.activity = null;
        }
    }

    /**
     * Stateful consumer reused per thread; entity and activity are set only while
     * dispatchCrossedEvents runs.
     */
    private static final class EventDispatcher implements SparsePartAnimation.EventConsumer {
        private Entity entity;
        private String activity;

        @Override
        public void accept(SparsePartAnimation.AnimationEvent event, double occurrence) {
            // A sound plays only with a non-blank path, a passing mode check and a chance roll;
            // nextFloat is in [0, 1), so chance 1 always plays, 0 never does and 0.25 plays about
            // a quarter of the time.
            if (nonBlank(event.soundPath())
                    && soundModeAllows(event.soundMode(), activity, entity)
                    && ThreadLocalRandom.current().nextFloat() < event.soundChance()) {
                try {
                    CustomSoundManager.playFromConfigPath(event.soundPath());
                    SOUND_EVENTS.incrementAndGet();
                } catch (RuntimeException | LinkageError ignored) {
                    // Sound playback failures are ignored so event dispatch continues.
                }
            }
            // Behavior triggers are checked independently of the sound, so a blocked or failed
            // sound does not stop the trigger.
            if (nonBlank(event.behaviorTrigger())) {
                try {
                    behaviorEventSink.onBehaviorEvent(entity, activity,
                            event.behaviorTrigger(), event.frame());
                    BEHAVIOR_EVENTS.incrementAndGet();
                } catch (RuntimeException ignored) {
                    // Failures in the behavior sink are ignored so event dispatch continues.
                }
            }
        }
    }

    /**
     * Decides from the mode string, compared case-insensitively, whether an event's sound may play
     * for the current activity or world time.
     */
    private static boolean soundModeAllows(String requestedMode, String activity, Entity entity) {
        String mode = requestedMode == null ? "ANY" : requestedMode.trim().toUpperCase(Locale.ROOT);
        // Null, empty and these neutral modes always allow playback.
        if (mode.isEmpty() || mode.equals("ANY") || mode.equals("ALWAYS") || mode.equals("RANDOM")) {
            return true;
        }
        if (mode.equals("NIGHT")) {
            try {
                // Night is day-time 13000 up to but not including 23000 within each 24000-tick
                // day; e.g. a day time of 37000 gives 13000, which counts as night.
                long day = entity.level().getDayTime() % 24000L;
                return day >= 13000L && day < 23000L;
            } catch (RuntimeException ignored) {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.level == null) {
                    return false;
                }
                long day = minecraft.level.getDayTime() % 24000L;
                return day >= 13000L && day < 23000L;
            }
        }
        // The remaining modes match substrings of the activity name, case-sensitively, so "Walk"
        // does not match "walk".
        String normalized = normalizedActivity(activity);
        return switch (mode) {
            case "IDLE" -> normalized.contains("idle");
            case "RUNNING" -> normalized.contains("run") || normalized.contains("walk")
                    || normalized.contains("sprint");
            // Attack modes also pass while a living entity is in its hurt animation, whatever the
            // activity.
            case "ATTACK", "ATTACKED" ->
                    normalized.contains("attack")
                            || (entity instanceof LivingEntity living && living.hurtTime > 0);
            case "EATING" -> normalized.contains("eat") || normalized.contains("graze");
            case "DRINKING" -> normalized.contains("drink");
            case "LYING" -> normalized.contains("lie") || normalized.contains("lay");
            case "SLEEPING" -> normalized.contains("sleep");
            // Unrecognised modes allow playback.
            default -> true;
        };
    }

    /**
     * Maps squared camera distance to a bucket-skipping factor: up to 256 (distance 16) gives 1,
     * up to 2304 (48) gives 2, up to 9216 (96) gives 4 and beyond that 8; NaN or infinity gives
     * full detail.
     */
    private static int lodQuantum(float distanceSquared) {
        if (!Float.isFinite(distanceSquared) || distanceSquared <= 256.0F) {
            return 1;
        }
        if (distanceSquared <= 2304.0F) {
            return 2;
        }
        if (distanceSquared <= 9216.0F) {
            return 4;
        }
        return 8;
    }

    /**
     * Null or blank activities become "idle", so the result is never empty.
     */
    private static String normalizedActivity(String value) {
        return value == null || value.isBlank() ? "idle" : value;
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Clamps the render partial tick to [0, 1] and treats NaN or infinity as 0 so the clock never
     * jumps.
     */
    private static float finitePartial(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }

    /**
     * Keeps the rig with its clip so a clip compiled against a replaced rig can be detected by
     * reference.
     */
    private record BoneClipEntry(CompiledRig rig, CompiledBoneClip clip) {}

    /**
     * Per-entity clock: when the current activity began and the last part frame reached, used to
     * find which event frames were crossed.
     */
    private static final class PlaybackState {
        /**
         * Empty to start with, and normalizedActivity never returns an empty string, so an
         * entity's first prepare always counts as a change.
         */
        private String activity = "";
        /**
         * Holds the baked part animation by reference; it is only compared by identity.
         */
        private Object partSource;
        private CompiledBoneClip boneSource;
        private double activityStartTick;
        /**
         * Starts just below zero so an event at frame 0 falls inside the first window.
         */
        private double lastPartRawFrame = -EVENT_ENTRY_EPSILON;
    }

    /**
     * Per-thread result of prepare: chosen clips, their buckets, poses built on first access and a
     * key that combines both buckets.
     */
    public static final class PreparedAnimation {
        private CompiledPartClip partClip;
        private PartPose partPose;
        private int partBucket;
        private CompiledBoneClip boneClip;
        private PoseBuffer bonePose;
        private int boneBucket;
        private long poseKey;

        private PreparedAnimation() {
            reset();
        }

        /**
         * Buckets of -1 mean no clip; with both at -1 the pose key is 0.
         */
        private void reset() {
            partClip = null;
            partPose = null;
            partBucket = -1;
            boneClip = null;
            bonePose = null;
            boneBucket = -1;
            poseKey = 0L;
        }

        /** Part clip to pose from; null when there is none or the clip has finished playing. */
        public CompiledPartClip partClip() {
            return partClip;
        }

        /**
         * Built at most once per prepare call, since reset clears it and later calls return the
         * stored pose.
         */
        public PartPose partPose() {
            if (partPose == null && partClip != null) {
                partPose = partClip.poseForBucket(partBucket);
            }
            return partPose;
        }

        public int partBucket() {
            return partBucket;
        }

        public CompiledBoneClip boneClip() {
            return boneClip;
        }

        public PoseBuffer bonePose() {
            if (bonePose == null && boneClip != null) {
                bonePose = boneClip.poseForBucket(boneBucket);
            }
            return bonePose;
        }

        public int boneBucket() {
            return boneBucket;
        }

        public long poseKey() {
            return poseKey;
        }

        /**
         * False when there is no bone clip and the part clip is missing or has finished.
         */
        public boolean animated() {
            return partClip != null || boneClip != null;
        }
    }

    /**
     * Counters since the last reset plus the number of entities whose playback state is still
     * held.
     */
    public record RuntimeStats(long rigCompiles, long boneClipCompiles, long partClipCompiles,
                               long poseBuilds, long soundEvents, long behaviorEvents,
                               int livePlaybackStates) {}

    /** Receives behavior triggers declared by animation events. */
    @FunctionalInterface
    public interface BehaviorEventSink {
        /**
         * Default sink that ignores every trigger.
         */
        BehaviorEventSink NOOP = (entity, activity, trigger, frame) -> {
        };
        void onBehaviorEvent(Entity entity, String activity, String trigger, int frame);
    }
}
