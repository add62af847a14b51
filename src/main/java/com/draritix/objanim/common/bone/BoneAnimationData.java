/*
 * Stores a skeleton animation as per-bone keyframe lists kept sorted by frame, together with a
 * timeline length, a playback rate and a loop flag. The setters and keyframe edits made through
 * this class bump a revision counter, so callers can tell when the data changed. Sampling
 * binary-searches for the keyframes around a fractional frame and blends them with
 * BoneKeyframe.lerpInto, wrapping or clamping time by the loop flag. applyToSkeleton resets every
 * bone, writes sampled values for each animated bone it finds, then calls updatePose once.
 */
package com.draritix.objanim.common.bone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds keyframe animation data for a skeleton.
 * Contains per-bone keyframes with interpolation support.
 */
public class BoneAnimationData {
    private String name;
    private int totalFrames = 60;
    private float fps = 20.0f;
    private boolean loop = true;
    /**
     * Starts at 1 and is raised by each edit made through this class's methods; copy() does not
     * carry it over.
     */
    private long revision = 1L;
    
    // Bone name -> sorted list of keyframes
    private Map<String, List<BoneKeyframe>> boneKeyframes = new LinkedHashMap<>();

    public BoneAnimationData(String name) {
        this.name = name;
    }

    // Getters and setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; this.revision++; }
    
    public int getTotalFrames() { return totalFrames; }
    /**
     * Clamped to at least 1 so the remainder and division in sampling never use zero, e.g. 0
     * becomes 1.
     */
    public void setTotalFrames(int frames) { this.totalFrames = Math.max(1, frames); this.revision++; }
    
    public float getFps() { return fps; }
    /**
     * NaN or infinite input falls back to 20, anything else is raised to at least 1, keeping
     * getDurationTicks finite.
     */
    public void setFps(float fps) { this.fps = Float.isFinite(fps) ? Math.max(1.0f, fps) : 20.0f; this.revision++; }
    
    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; this.revision++; }

    public long getRevision() { return revision; }

    /**
     * Get duration in Minecraft ticks (20 ticks per second).
     */
    public float getDurationTicks() {
        // For example, 60 frames at 20 fps give 60 ticks, and at 10 fps give 120 ticks.
        return (totalFrames / fps) * 20.0f;
    }

    /**
     * Add or update a keyframe for a bone.
     */
    public void addKeyframe(String boneName, BoneKeyframe keyframe) {
        if (boneName == null || keyframe == null) return;
        
        List<BoneKeyframe> list = this.boneKeyframes.computeIfAbsent(boneName, k -> new ArrayList<>());
        
        // Remove existing keyframe at same frame
        list.removeIf(kf -> kf.frame == keyframe.frame);
        
        // Store an owned copy so later caller-side mutations cannot alter timeline data in place.
        BoneKeyframe owned = keyframe.copy();
        // Appending and then sorting keeps the list in ascending frame order, which both binary
        // searches depend on; the earlier removal keeps each frame unique per bone.
        list.add(owned);
        list.sort(Comparator.comparingInt(k -> k.frame));
        
        // Grows the timeline to cover the new keyframe and never shrinks it; a key at frame 80
        // with 60 frames makes 81, and negative frames count as 0.
        this.totalFrames = Math.max(this.totalFrames, Math.max(0, owned.frame) + 1);
        this.revision++;
    }

    /**
     * Remove a keyframe for a bone.
     */
    public void removeKeyframe(String boneName, int frame) {
        // Nothing changes and the revision is not raised when the bone or frame is absent.
        List<BoneKeyframe> list = this.boneKeyframes.get(boneName);
        if (list != null) {
            int index = findFrameIndex(list, frame);
            if (index < 0) {
                return;
            }
            list.remove(index);
            // Dropping emptied lists keeps getAnimatedBones limited to bones that still have
            // keyframes.
            if (list.isEmpty()) {
                this.boneKeyframes.remove(boneName);
            }
            this.revision++;
        }
    }

    /**
     * Check if a keyframe exists for a bone at a specific frame.
     */
    public boolean hasKeyframeAt(String boneName, int frame) {
        List<BoneKeyframe> list = this.boneKeyframes.get(boneName);
        return list != null && findFrameIndex(list, frame) >= 0;
    }

    /**
     * Exact-match binary search that requires the list sorted by frame; returns -1 when no
     * keyframe sits on that frame.
     */
    private static int findFrameIndex(List<BoneKeyframe> keyframes, int frame) {
        int lo = 0, hi = keyframes.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midFrame = keyframes.get(mid).frame;
            if (midFrame < frame) lo = mid + 1;
            else if (midFrame > frame) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    /**
     * Get keyframes for a bone.
     */
    public List<BoneKeyframe> getKeyframes(String boneName) {
        // Unknown bones get an immutable empty list; known bones get the stored list itself.
        return boneKeyframes.getOrDefault(boneName, Collections.emptyList());
    }

    /**
     * Get all bones with keyframes.
     */
    public Map<String, List<BoneKeyframe>> getAllKeyframes() {
        return boneKeyframes;
    }

    /**
     * Get the set of bones that have keyframes.
     */
    public Set<String> getAnimatedBones() {
        return boneKeyframes.keySet();
    }

    /**
     * Clear all keyframes for a bone.
     */
    public void clearBone(String boneName) {
        this.boneKeyframes.remove(boneName);
        this.revision++;
    }

    /**
     * Clear all keyframes.
     */
    public void clear() {
        this.boneKeyframes.clear();
        // Restores the 60-frame default length while fps and loop keep their values.
        this.totalFrames = 60;
        this.revision++;
    }

    /**
     * Per-thread scratch keyframes let sampling and applyToSkeleton reuse one object per thread
     * instead of allocating each call.
     */
    private static final ThreadLocal<BoneKeyframe> TL_APPLY_KF = ThreadLocal.withInitial(BoneKeyframe::new);
    private static final ThreadLocal<BoneKeyframe> TL_DEFAULT_KF = ThreadLocal.withInitial(BoneKeyframe::new);

    /**
     * Interpolate keyframe values at a given frame.
     * Returns interpolated values for the bone, or null if it has no keyframes.
     */
    public BoneKeyframe interpolate(String boneName, float frameFloat) {
        // Allocates a fresh result the caller owns; sampleInto is the variant that fills an
        // existing object.
        BoneKeyframe result = new BoneKeyframe();
        return sampleInto(boneName, frameFloat, result) ? result : null;
    }

    public boolean sampleInto(String boneName, float frameFloat, BoneKeyframe out) {
        List<BoneKeyframe> keyframes = this.boneKeyframes.get(boneName);
        if (keyframes == null || keyframes.isEmpty() || out == null) {
            return false;
        }

        // Handle loop wrapping
        float sampled = frameFloat;
        // Java's remainder keeps the sign of the dividend, so -5 with 60 frames gives -5 and the
        // next line turns it into 55; without looping, time is clamped to 0 through totalFrames -
        // 1.
        if (this.loop) {
            sampled = sampled % this.totalFrames;
            if (sampled < 0) sampled += this.totalFrames;
        } else {
            sampled = Math.max(0, Math.min(this.totalFrames - 1, sampled));
        }

        // Splits time into whole frame and fraction, e.g. 12.25 gives frame 12 and frac 0.25.
        int frame = (int)Math.floor(sampled);
        float frac = sampled - frame;

        // Binary search for previous keyframe index
        int lo = 0, hi = keyframes.size() - 1, prevIdx = -1;
        // Finds the last keyframe at or before the whole frame; the one after it, if any, becomes
        // next.
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (keyframes.get(mid).frame <= frame) { prevIdx = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        BoneKeyframe prev = (prevIdx >= 0) ? keyframes.get(prevIdx) : null;
        BoneKeyframe next = (prevIdx + 1 < keyframes.size()) ? keyframes.get(prevIdx + 1) : null;
        
        if (prev == null && next == null) {
            next = keyframes.get(0);
        }

        // Before the first keyframe, blends from a rest pose at frame 0 (zero rotation and
        // position, unit scale) toward it; with the first key at frame 10, time 5 gives t = 0.5.
        if (prev == null) {
            BoneKeyframe defaultKf = TL_DEFAULT_KF.get();
            defaultKf.frame = 0;
            defaultKf.rotationX = 0;
            defaultKf.rotationY = 0;
            defaultKf.rotationZ = 0;
            defaultKf.scaleX = 1;
            defaultKf.scaleY = 1;
            defaultKf.scaleZ = 1;
            defaultKf.positionX = 0;
            defaultKf.positionY = 0;
            defaultKf.positionZ = 0;
            float t = next.frame > 0 ? (frame + frac) / next.frame : 0;
            BoneKeyframe.lerpInto(out, defaultKf, next, Math.max(0, Math.min(1, t)));
            return true;
        }

        // Past the last keyframe. When looping, blends across the wrap toward the first key: with
        // 60 frames, last key 50 and first key 10, the gap is 20, so frame 55 gives t = 0.25.
        // Otherwise the last key is held.
        if (next == null) {
            if (this.loop && !keyframes.isEmpty()) {
                next = keyframes.get(0);
                int frameDiff = (this.totalFrames - prev.frame) + next.frame;
                if (frameDiff > 0) {
                    int currentDiff = frame - prev.frame;
                    float t = (currentDiff + frac) / frameDiff;
                    BoneKeyframe.lerpInto(out, prev, next, Math.max(0, Math.min(1, t)));
                    return true;
                }
            }
            out.copyFrom(prev);
            return true;
        }

        // Equal frames are copied directly instead of dividing by a zero gap.
        if (prev.frame == next.frame) {
            out.copyFrom(prev);
            return true;
        }

        // For example, keys at 10 and 20 sampled at 12.5 give t = 2.5 / 10 = 0.25.
        int frameDiff = next.frame - prev.frame;
        float t = frameDiff > 0 ? (frame - prev.frame + frac) / frameDiff : 0;
        BoneKeyframe.lerpInto(out, prev, next, Math.max(0, Math.min(1, t)));
        return true;
    }

    /**
     * Apply interpolated animation to a skeleton at a given time.
     */
    public void applyToSkeleton(Skeleton skeleton, float frameFloat) {
        if (skeleton == null) return;

        // Reset all bones to rest pose first
        for (Bone bone : skeleton.getAllBones()) {
            // Resetting first means bones with no keyframes here end at rest rather than keeping
            // values from an earlier call.
            bone.resetPoseValues();
        }

        BoneKeyframe sample = TL_APPLY_KF.get();
        for (String boneName : this.boneKeyframes.keySet()) {
            Bone bone = skeleton.getBone(boneName);
            // Bone names in the animation that the skeleton lacks are skipped.
            if (bone == null) continue;

            if (sampleInto(boneName, frameFloat, sample)) {
                bone.setPoseValues(sample.rotationX, sample.rotationY, sample.rotationZ,
                        sample.scaleX, sample.scaleY, sample.scaleZ,
                        sample.positionX, sample.positionY, sample.positionZ);
            }
        }

        // Runs once, after every animated bone has its pose values written.
        skeleton.updatePose();
    }

    /**
     * Create a copy of this animation data.
     */
    public BoneAnimationData copy() {
        // Keyframes are copied per entry so edits to the copy leave this animation untouched;
        // revision starts fresh at 1.
        BoneAnimationData c = new BoneAnimationData(this.name);
        c.totalFrames = this.totalFrames;
        c.fps = this.fps;
        c.loop = this.loop;

        for (Map.Entry<String, List<BoneKeyframe>> e : this.boneKeyframes.entrySet()) {
            List<BoneKeyframe> copyList = new ArrayList<>();
            for (BoneKeyframe kf : e.getValue()) {
                copyList.add(kf.copy());
            }
            c.boneKeyframes.put(e.getKey(), copyList);
        }

        return c;
    }

    /**
     * Merge another animation into this one with a frame offset.
     */
    public void merge(BoneAnimationData other, int frameOffset) {
        if (other == null) return;

        for (Map.Entry<String, List<BoneKeyframe>> e : other.boneKeyframes.entrySet()) {
            for (BoneKeyframe kf : e.getValue()) {
                BoneKeyframe shifted = kf.copy();
                // Shifts each copied key by the offset; addKeyframe then replaces any key of this
                // animation already on that frame and extends totalFrames as needed.
                shifted.frame += frameOffset;
                this.addKeyframe(e.getKey(), shifted);
            }
        }
    }
}
