/*
 * Samples the editor's draft part animation and a model's published or overridden bone animation
 * at an elapsed time, then pushes the part pose onto an OBJModel without writing back into
 * OBJEntityData. profile sizes a shared timeline from both layers, evaluate converts seconds into
 * quantized part and bone poses, and applyPartPose combines a model base transform, the entity's
 * global and per-part values and the sampled pose. The compiled part clip is cached under the
 * activity name alone and reused until invalidatePartData is called. Callers therefore have to
 * invalidate after editing keyframes or switching data. Bone clips are looked up through
 * AnimationRuntime on every evaluation.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.animation.runtime.CompiledBoneClip;
import com.draritix.objanim.common.animation.runtime.CompiledPartClip;
import com.draritix.objanim.common.animation.runtime.PartPose;
import com.draritix.objanim.common.animation.runtime.PlaybackClock;
import com.draritix.objanim.common.animation.runtime.PoseBuffer;
import com.draritix.objanim.common.animation.runtime.SparsePartAnimation;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Evaluator used by the animation editor preview. It samples part and bone animation without writing
 * to the entity data.
 */
public final class EditorAnimationEvaluator {
    /**
     * Activity the cached clip belongs to, after a null or blank name has been replaced by "idle".
     */
    private String compiledActivity;
    /**
     * Can be null when the activity has no keyframes; a null result is cached like any other.
     */
    private CompiledPartClip partClip;
    /**
     * Starts true so the first request compiles.
     */
    private boolean partDirty = true;

    /**
     * Needed after draft keyframes change, because ensurePartClip otherwise returns the stale clip
     * for the same activity name.
     */
    public void invalidatePartData() { partDirty = true; }

    public TimelineProfile profile(OBJEntityData data, String activity, String modelPath,
                                   boolean includeParts, boolean includeBones) {
        CompiledPartClip part = includeParts ? ensurePartClip(data, activity) : null;
        BoneAnimationData bone = includeBones ? resolveBoneAnimation(modelPath, activity) : null;
        // Part rate is 20 times speed over ticks per frame; speed 1 with 2 ticks per frame gives
        // 10 fps, and the 0.0001 floor avoids division by zero.
        float partFps = part == null ? 20.0F
                : 20.0F * part.speed() / Math.max(0.0001F, part.frameDurationTicks());
        int partFrames = part == null ? 0 : part.frameCount();
        // A present bone animation gets at least 1 fps and at least 1 frame, so it always
        // contributes a positive duration.
        float boneFps = bone == null ? 20.0F : Math.max(1.0F, bone.getFps());
        int boneFrames = bone == null ? 0 : Math.max(1, bone.getTotalFrames());
        // Each layer's length in seconds; 40 part frames at 10 fps is 4 s, and 30 bone frames at 5
        // fps is 6 s.
        double partSeconds = partFrames <= 0 ? 0.0D : partFrames / (double) partFps;
        double boneSeconds = boneFrames <= 0 ? 0.0D : boneFrames / (double) boneFps;
        double duration = Math.max(partSeconds, boneSeconds);
        // The timeline spans the longer layer; it is sampled at the part rate whenever parts exist,
        // otherwise at the bone rate.
        double timelineFps = partFrames > 0 ? partFps : boneFps;
        // Continuing that example, 6 s at the part rate of 10 fps gives 60 frames; the tiny
        // epsilon stops an exact product with float error from rounding up one extra frame.
        int timelineFrames = duration <= 0.0D ? 0
                : Math.max(1, (int) Math.ceil((duration * timelineFps) - 1.0e-9D));
        // Whenever a part clip exists its mode drives the timeline; only without one does the bone
        // loop flag choose between LOOP and HOLD.
        PlaybackClock.Mode partMode = part == null ? PlaybackClock.Mode.HOLD : part.mode();
        PlaybackClock.Mode timelineMode = part != null ? partMode
                : bone != null && bone.isLoop() ? PlaybackClock.Mode.LOOP : PlaybackClock.Mode.HOLD;
        // PING_PONG counts as looping just like LOOP.
        boolean timelineLoops = timelineMode == PlaybackClock.Mode.LOOP
                || timelineMode == PlaybackClock.Mode.PING_PONG;
        return new TimelineProfile(timelineFps, timelineFrames, timelineLoops,
                partFrames, partFps, boneFrames, boneFps, bone != null && bone.isLoop(),
                timelineMode, partMode);
    }

    public Evaluation evaluate(OBJEntityData data, String activity, String modelPath,
                               double elapsedSeconds, boolean includeParts, boolean includeBones) {
        // Without overrides the bone layer comes only from the published rig for modelPath.
        return evaluate(data, activity, modelPath, elapsedSeconds, includeParts, includeBones, null, null);
    }

    /** Evaluates with an optional bone animation and skeleton that take precedence over the published rig. */
    public Evaluation evaluate(OBJEntityData data, String activity, String modelPath,
                               double elapsedSeconds, boolean includeParts, boolean includeBones,
                               BoneAnimationData boneOverride, Skeleton skeletonOverride) {
        // This call may recompile the part clip if it was invalidated or the activity changed.
        CompiledPartClip part = includeParts ? ensurePartClip(data, activity) : null;
        PartPose partPose = null;
        float partFrame = 0.0F;
        if (part != null) {
            // Same seconds-to-frames rule as profile; 1.5 s at 10 fps gives raw frame 15.
            double raw = Math.max(0.0D, elapsedSeconds) * 20.0D * part.speed()
                    / Math.max(0.0001F, part.frameDurationTicks());
            double mapped = PlaybackClock.mapFrame(raw, part.frameCount(), part.mode());
            int bucket = PlaybackClock.quantizedBucket(mapped, part.bucketCount(), 2, 1);
            partPose = part.poseForBucket(bucket);
            // Buckets are reported halved, so bucket 31 is frame 15.5.
            partFrame = bucket / 2.0F;
        }

        // The published rig is fetched only for bone evaluation with a non-blank path; it also
        // supplies the fallback skeleton.
        BoneAnimationManager.ModelRigSnapshot publishedRig = includeBones && modelPath != null
                && !modelPath.isBlank()
                ? BoneAnimationManager.getInstance().getModelSnapshot(modelPath) : null;
        // Precedence is the override animation, then the rig's animation for the activity,
        // otherwise no bone layer.
        BoneAnimationData bone = includeBones
                ? boneOverride != null ? boneOverride
                : publishedRig == null ? null : publishedRig.resolveAnimation(activity) : null;
        PoseBuffer bonePose = null;
        float boneFrame = 0.0F;
        if (bone != null) {
            Skeleton skeleton = skeletonOverride != null ? skeletonOverride
                    : publishedRig == null ? null : publishedRig.skeleton();
            // A missing or empty skeleton leaves bonePose null even when an animation was found.
            if (skeleton != null && skeleton.getBoneCount() > 0) {
                CompiledBoneClip clip = AnimationRuntime.compiledBoneClip(
                        AnimationRuntime.compiledRig(skeleton), bone);
                // Bone time uses the clip's own fps with no speed factor, and its loop flag maps
                // only to LOOP or HOLD, never PING_PONG.
                double raw = Math.max(0.0D, elapsedSeconds) * clip.fps();
                PlaybackClock.Mode mode = clip.loop()
                        ? PlaybackClock.Mode.LOOP : PlaybackClock.Mode.HOLD;
                double mapped = PlaybackClock.mapFrame(raw, clip.totalFrames(), mode);
                int bucket = PlaybackClock.quantizedBucket(mapped, clip.bucketCount(), 2, 1);
                bonePose = clip.poseForBucket(bucket);
                boneFrame = bucket / 2.0F;
            }
        }
        return new Evaluation(partPose, bonePose, partFrame, boneFrame);
    }

    /** Applies the evaluated part pose to the model without writing to the entity data. */
    public void applyPartPose(OBJEntityData data, OBJModel model, Evaluation evaluation) {
        applyPartPose(data, model, evaluation, null);
    }

    /**
     * Applies the evaluated part pose on top of an optional model base transform
     * (rotation, offset, scale; nine values).
     */
    public void applyPartPose(OBJEntityData data, OBJModel model, Evaluation evaluation, float[] modelBase) {
        // Nothing is applied without data or model; a null evaluation or part pose falls back to
        // identity.
        if (data == null || model == null) return;
        // Scratch array reused for the global pose and then each part: rotation xyz, offset xyz,
        // scale xyz.
        float[] values = new float[9];
        PartPose pose = evaluation == null ? null : evaluation.partPose();
        boolean global = pose != null;
        if (global) pose.writeGlobal(values);
        else identity(values);

        // Missing, short or non-finite base entries fall back per index to 0 for rotation and
        // offset and 1 for scale.
        float mrx = component(modelBase, 0, 0.0F);
        float mry = component(modelBase, 1, 0.0F);
        float mrz = component(modelBase, 2, 0.0F);
        float mox = component(modelBase, 3, 0.0F);
        float moy = component(modelBase, 4, 0.0F);
        float moz = component(modelBase, 5, 0.0F);
        float msx = component(modelBase, 6, 1.0F);
        float msy = component(modelBase, 7, 1.0F);
        float msz = component(modelBase, 8, 1.0F);

        // Rotations and offsets add base, entity and animated values, while scales multiply; base
        // 2 times entity 1.5 times animated 0.5 gives 1.5.
        model.setRotation(mrx + data.getGlobalRotationX() + values[0],
                mry + data.getGlobalRotationY() + values[1],
                mrz + data.getGlobalRotationZ() + values[2]);
        model.setOffset(mox + data.getGlobalOffsetX() + values[3],
                moy + data.getGlobalOffsetY() + values[4],
                moz + data.getGlobalOffsetZ() + values[5]);
        model.setScale(msx * data.getGlobalScaleX() * values[6],
                msy * data.getGlobalScaleY() * values[7],
                msz * data.getGlobalScaleZ() * values[8]);

        for (String part : model.getParts()) {
            float[] base = data.getPartGlobalTransform(part);
            boolean animated = pose != null && pose.writePart(part, values);
            // Resetting to identity keeps a part without a track from inheriting the previous
            // part's values.
            if (!animated) identity(values);
            // A per-part base with fewer than nine entries is ignored entirely, unlike the
            // per-index fallback used for the model base.
            float brx = base != null && base.length >= 9 ? base[0] : 0.0F;
            float bry = base != null && base.length >= 9 ? base[1] : 0.0F;
            float brz = base != null && base.length >= 9 ? base[2] : 0.0F;
            float box = base != null && base.length >= 9 ? base[3] : 0.0F;
            float boy = base != null && base.length >= 9 ? base[4] : 0.0F;
            float boz = base != null && base.length >= 9 ? base[5] : 0.0F;
            float bsx = base != null && base.length >= 9 ? base[6] : 1.0F;
            float bsy = base != null && base.length >= 9 ? base[7] : 1.0F;
            float bsz = base != null && base.length >= 9 ? base[8] : 1.0F;
            model.setPartTransform(part,
                    brx + values[0], bry + values[1], brz + values[2],
                    box + values[3], boy + values[4], boz + values[5]);
            model.setPartScale(part, bsx * values[6], bsy * values[7], bsz * values[8]);
        }
    }

    private CompiledPartClip ensurePartClip(OBJEntityData data, String activity) {
        // A cache hit requires both a clean state and the same normalized activity name.
        String selected = activity == null || activity.isBlank() ? "idle" : activity;
        if (!partDirty && Objects.equals(compiledActivity, selected)) return partClip;
        compiledActivity = selected;
        partDirty = false;
        partClip = compilePartClip(data, selected);
        return partClip;
    }

    private static CompiledPartClip compilePartClip(OBJEntityData data, String activity) {
        if (data == null) return null;
        List<Keyframe> global = data.getAnimations().getOrDefault(activity, List.of());
        Map<String, List<Keyframe>> parts = data.getAllPartAnimations().getOrDefault(activity, Map.of());
        // Length is the longest of the global and per-part tracks; zero length yields no part
        // layer at all.
        int duration = SparseKeyframeTrack.durationFrames(global);
        for (List<Keyframe> track : parts.values()) duration = Math.max(duration, SparseKeyframeTrack.durationFrames(track));
        if (duration <= 0) return null;
        UnifiedModelConfig.AnimationData sourceMetadata = data.getAnimationMetadata(activity);
        UnifiedModelConfig.AnimationData metadata =
                AnimationDocumentCodec.copyAnimationMetadata(sourceMetadata, activity);
        // Only draft data without authored metadata takes the computed duration; authored metadata
        // keeps its own.
        if (sourceMetadata == null) metadata.setDuration(duration);
        metadata.setKeyframes(encode(global));
        Map<String, List<UnifiedModelConfig.KeyframeData>> encodedParts = new LinkedHashMap<>();
        // Parts are added in name order so compilation does not depend on the map's iteration
        // order.
        parts.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> encodedParts.put(entry.getKey(), encode(entry.getValue())));
        SparsePartAnimation sparse = SparsePartAnimation.compile(activity, metadata, encodedParts);
        if (sparse == null) return null;
        AnimationBaker.BakedAnimation baked = new AnimationBaker.BakedAnimation(activity, sparse.frameCount());
        baked.sparse = sparse;
        baked.totalFrames = sparse.frameCount();
        baked.frameDurationTicks = sparse.frameDurationTicks();
        // The frames list holds only nulls sized to the frame count; the pose data handed on is
        // the sparse animation.
        baked.frames = Collections.nCopies(sparse.frameCount(), (AnimationBaker.BakedFrame) null);
        return CompiledPartClip.compile(baked);
    }

    private static List<UnifiedModelConfig.KeyframeData> encode(List<Keyframe> source) {
        if (source == null || source.isEmpty()) return List.of();
        ArrayList<UnifiedModelConfig.KeyframeData> encoded = new ArrayList<>(source.size());
        for (int index = 0; index < source.size(); index++) {
            Keyframe frame = source.get(index);
            // The list index is passed as the keyframe's position, null slots are skipped, and the
            // result is then sorted by frame.
            if (frame != null) encoded.add(AnimationDocumentCodec.toData(frame, index));
        }
        encoded.sort(Comparator.comparingInt(UnifiedModelConfig.KeyframeData::getFrame));
        return encoded;
    }

    private static BoneAnimationData resolveBoneAnimation(String modelPath, String requested) {
        if (modelPath == null || modelPath.isBlank()) return null;
        BoneAnimationManager.ModelRigSnapshot rig = BoneAnimationManager.getInstance().getModelSnapshot(modelPath);
        return rig == null ? null : rig.resolveAnimation(requested);
    }

    private static void identity(float[] out) {
        Arrays.fill(out, 0.0F);
        // Identity layout: zero rotation and offset in slots 0–5, unit scale in slots 6–8.
        out[8] = out[7] = out[6] = 1.0F;
    }

    private static float component(float[] values, int index, float fallback) {
        return values != null && index >= 0 && index < values.length && Float.isFinite(values[index])
                ? values[index] : fallback;
    }

    public record TimelineProfile(double fps, int totalFrames, boolean loop,
                                  int partFrames, float partFps, int boneFrames, float boneFps,
                                  boolean boneLoop, PlaybackClock.Mode mode,
                                  PlaybackClock.Mode partMode) {
        /**
         * Returns the floored timeline frame, and 0 when the timeline has no frames.
         */
        public int frameAt(double seconds) {
            if (totalFrames <= 0) return 0;
            // Elapsed seconds stay the timing source for the mapped frame.
            double mapped = PlaybackClock.mapFrame(Math.max(0.0D, seconds) * fps, totalFrames,
                    mode == null ? PlaybackClock.Mode.HOLD : mode);
            return Math.max(0, (int) Math.floor(mapped));
        }

        /**
         * Unfloored part frame at the part rate and mode, so it can differ from frameAt when the
         * bone layer is longer.
         */
        public double partFrameAt(double seconds) {
            if (partFrames <= 0) return 0.0D;
            return PlaybackClock.mapFrame(Math.max(0.0D, seconds) * partFps, partFrames,
                    partMode == null ? PlaybackClock.Mode.HOLD : partMode);
        }
    }

    /**
     * Either pose is null when its layer is excluded or unavailable; the frames move in half-frame
     * steps.
     */
    public record Evaluation(PartPose partPose, PoseBuffer bonePose, float partFrame, float boneFrame) {
    }
}
